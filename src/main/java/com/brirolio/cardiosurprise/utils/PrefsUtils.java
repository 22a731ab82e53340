/*
 * Wraps one private SharedPreferences file, opened in the constructor, with a getter and setter
 * pair for each stored flag plus a session id string. Every getter supplies a fixed default for a
 * key that has never been written, so the defaults are defined only here. Every setter writes
 * synchronously with commit(), so the new value is readable as soon as the setter returns. No call
 * order is needed beyond building the object with a Context.
 */
package com.brirolio.cardiosurprise.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    /**
     * Name of the preferences file; renaming it leaves values stored under the old name unread.
     */
    private static final String PREFS_NAME = "cardiosurprise";
    /**
     * Stored key strings: changing any of them makes previously saved values unreachable and the
     * getter falls back to its default.
     */
    private static final String MUSIC_ENABLED = "music_enabled";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String SHUFFLE_ENABLED = "shuffle_enabled";
    private static final String HAS_ACCEPTED_TERMS = "accepted_terms";
    private static final String WHISTLE_ENABLED = "whistle_enabled";
    private static final String VIBRATE_ENABLED = "vibrate_enabled";
    private static final String FLASHING_ENABLED = "flashing_enabled";
    private static final String VOICE_ENABLED = "voice_enabled";
    private static final String FACEBOOK_ENABLED = "facebook_enabled";
    private static final String TWITTER_ENABLED = "twitter_enabled";
	private static final String USER_ID = "userId";
	private static final String SESSION_ID = "session_id";
	private static final String TEST_MODE = "test_mode";
	private static final String SOCIAL_LOGIN = "social_login";

    private SharedPreferences prefs;

    public PrefsUtils(Context context) {
        // MODE_PRIVATE limits the file to this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setFirstLaunch(boolean isFirst) {
        // commit() blocks until the value is written to disk; its success result is ignored here
        // and in every other setter.
        prefs.edit().putBoolean(FIRST_LAUNCH, isFirst).commit();
    }

    public boolean isFirstLaunch() {
        // Defaults to true, so the app counts as on its first launch until setFirstLaunch(false)
        // has been stored.
        return prefs.getBoolean(FIRST_LAUNCH, true);
    }

    public boolean isMusicEnabled() {
        // Music, whistle, vibrate, flashing and voice default to on; shuffle, terms, social, test
        // mode and social login flags default to off.
        return prefs.getBoolean(MUSIC_ENABLED, true);
    }

    public void setMusicEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(MUSIC_ENABLED, isEnabled).commit();
    }

    public boolean isShuffleEnabled() {
        return prefs.getBoolean(SHUFFLE_ENABLED, false);
    }

    public void setShuffleEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(SHUFFLE_ENABLED, isEnabled).commit();
    }

    public boolean hasAcceptedTerms() {
        // Terms count as not accepted until setAcceptedTerms(true) has been committed.
        return prefs.getBoolean(HAS_ACCEPTED_TERMS, false);
    }

    public void setAcceptedTerms(boolean hasAccepted) {
        prefs.edit().putBoolean(HAS_ACCEPTED_TERMS, hasAccepted).commit();
    }

    public boolean isWhistleEnabled() {
        return prefs.getBoolean(WHISTLE_ENABLED, true);
    }

    public void setWhistleEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(WHISTLE_ENABLED, isEnabled).commit();
    }

    public boolean isVibrateEnabled() {
        return prefs.getBoolean(VIBRATE_ENABLED, true);
    }

    public void setVibrateEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(VIBRATE_ENABLED, isEnabled).commit();
    }

    public boolean isFlashingEnabled() {
        return prefs.getBoolean(FLASHING_ENABLED, true);
    }

    public void setFlashingEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(FLASHING_ENABLED, isEnabled).commit();
    }

    public boolean isVoiceEnabled() {
        return prefs.getBoolean(VOICE_ENABLED, true);
    }

    public void setVoiceEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(VOICE_ENABLED, isEnabled).commit();
    }

    /** Social Login **/
    
    public boolean isFacebookEnabled() {
        return prefs.getBoolean(FACEBOOK_ENABLED, false);
    }

    public void setFacebookEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(FACEBOOK_ENABLED, isEnabled).commit();
    }

    public boolean isTwitterEnabled() {
        return prefs.getBoolean(TWITTER_ENABLED, false);
    }

    public void setTwitterEnabled(boolean isEnabled) {
        prefs.edit().putBoolean(TWITTER_ENABLED, isEnabled).commit();
    }

	public String getSessionId() {
		// Returns the empty string rather than null while no session id has been stored.
		return prefs.getString(SESSION_ID, "");
	}

	public void setSessionId(String sessionId) {
		prefs.edit().putString(SESSION_ID, sessionId).commit();
	}
	
	public boolean isTestModeEnabled() {
		// Test mode is off unless explicitly stored as true.
		return prefs.getBoolean(TEST_MODE, false);
	}

	public void setTestModeEnabled(boolean isEnabled) {
		prefs.edit().putBoolean(TEST_MODE, isEnabled).commit();
	}

	public boolean isSocialLogin() {
		return prefs.getBoolean(SOCIAL_LOGIN, false);
	}

	public void setSocialLogin(boolean isEnabled) {
		prefs.edit().putBoolean(SOCIAL_LOGIN, isEnabled).commit();
	}

}
