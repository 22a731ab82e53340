/*
 * Shows toggles for workout cues, the two social networks and a test mode. Each toggle starts from
 * the shared preferences object and is written back by its click handler. Most toggles save their
 * new state directly. Turning Facebook or Twitter on instead unchecks the toggle and runs a social
 * login, and only a completed login sets the toggle and the stored flag to true. The test-mode row
 * is made visible when a debugger is attached, and the registration text is hidden for skipped or
 * social sessions.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.utils.PrefsUtils;
import com.brirolio.cardiosurprise.utils.SocialUtils;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

public class SettingsActivity extends Activity {

	private ToggleButton tbWhistle;
	private ToggleButton tbVibrate;
	private ToggleButton tbVoice;
	private ToggleButton tbFlashing;
	private ToggleButton tbFacebook;
	private ToggleButton tbTwitter;
    private ToggleButton tbTestMode;
	private PrefsUtils prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
        // prefs must be set before initControls, since it reads every saved value from it.
        prefs = CSApplication.getApp().getPrefsUtils();

		initControls();
	}

	private void initControls() {
		tbWhistle = (ToggleButton) findViewById(R.id.tbWhistle);
		tbVibrate = (ToggleButton) findViewById(R.id.tbVibrate);
		tbFlashing = (ToggleButton) findViewById(R.id.tbFlashing);
		tbVoice = (ToggleButton) findViewById(R.id.tbVoice);
		tbFacebook = (ToggleButton) findViewById(R.id.tbFacebook);
        tbTwitter = (ToggleButton) findViewById(R.id.tbTwitter);

		tbWhistle.setChecked(prefs.isWhistleEnabled());
		tbVibrate.setChecked(prefs.isVibrateEnabled());
		tbFlashing.setChecked(prefs.isFlashingEnabled());
		tbVoice.setChecked(prefs.isVoiceEnabled());
		tbFacebook.setChecked(prefs.isFacebookEnabled());
        tbTwitter.setChecked(prefs.isTwitterEnabled());

        tbTestMode = (ToggleButton) findViewById( R.id.tbTestMode );
        tbTestMode.setChecked(prefs.isTestModeEnabled());
        // The test-mode row is made visible only when a debugger is attached at creation time.
        // Otherwise the layout's own visibility stays.
        if ( Debug.isDebuggerConnected() ){
            ( (LinearLayout ) findViewById(R.id.llTestMode) ).setVisibility( View.VISIBLE );
        }

        // A session id of "skipped" or a social login hides the registration/login text.
        if ( prefs.getSessionId().equals( "skipped" ) || prefs.isSocialLogin() ){
            ((TextView) findViewById( R.id.tvRegLogin )).setVisibility(View.GONE);
        }
	}

	/**
	 * A ToggleButton flips its state before its click handler runs, so isChecked already returns
	 * the new value being stored.
	 */
	public void btnWhistleClick(View v) {
		prefs.setWhistleEnabled(tbWhistle.isChecked());
	}

	public void btnVibrateClick(View v) {
		prefs.setVibrateEnabled(tbVibrate.isChecked());
	}

	public void btnFlashClick(View v) {
		prefs.setFlashingEnabled(tbFlashing.isChecked());
	}

	public void btnVoiceClick(View v) {
		prefs.setVoiceEnabled(tbVoice.isChecked());
	}

	public void btnFacebookClick(View v) {
        final boolean enable = tbFacebook.isChecked();
        // Switching off is saved at once with no network call.
        if ( !enable ){
            prefs.setFacebookEnabled(enable);
        } else {
            // The toggle goes back to unchecked until login completes, so an error or an abandoned
            // login leaves it off. onError also stores false.
            tbFacebook.setChecked(false);
            final SocialUtils social = new SocialUtils( this );

            social.setSocialListener(new SocialUtils.SocialListener() {
                @Override
                public void onError(SocialAuthError socialAuthError) {
                    prefs.setFacebookEnabled(false);
                }

                @Override
                public void onComplete() {
                    tbFacebook.setChecked(true);
                    prefs.setFacebookEnabled(true);
                }
            });

            social.login(SocialAuthAdapter.Provider.FACEBOOK);
        }
	}

    /**
     * Works like the Facebook handler, using the Twitter provider and its own preference.
     */
    public void btnTwitterClick( View v ){
        final boolean enable = tbTwitter.isChecked();

        if ( !enable ){
            prefs.setTwitterEnabled( enable );
        } else {
            tbTwitter.setChecked(false);
            final SocialUtils social = new SocialUtils(this);
            social.setSocialListener(new SocialUtils.SocialListener() {
                @Override
                public void onError(SocialAuthError socialAuthError) {
                    prefs.setTwitterEnabled(false);
                }

                @Override
                public void onComplete() {
                    tbTwitter.setChecked(true);
                    prefs.setTwitterEnabled( true );
                }
            });
            social.login(SocialAuthAdapter.Provider.TWITTER);
        }
    }

	public void btnTitleBackClicked(View v) {
		finish();
	}

    public void btnTestModeClick( View v ){
        prefs.setTestModeEnabled(tbTestMode.isChecked());
    }

    /**
     * Opens the profile screen on top of this one, which stays on the back stack.
     */
    public void btnProfileClicked( View v ){
        Intent iProfile = new Intent(this, ProfileActivity.class);
        startActivity(iProfile);
    }
}
