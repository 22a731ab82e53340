/*
 * Holds a single lazily built instance of each app-wide helper and hands it out through getters
 * reached via the static getApp. getApp returns null until onCreate has stored the instance. A
 * getter creates its helper on first call and then returns that same object. cleanup stops and
 * drops the timer, audio and database helpers, and the next getter call builds them again.
 */
package com.brirolio.cardiosurprise;

import android.app.Application;

import com.brirolio.cardiosurprise.controller.ProgressController;
import com.brirolio.cardiosurprise.controller.WorkoutTimer;
import com.brirolio.cardiosurprise.utils.AudioUtils;
import com.brirolio.cardiosurprise.utils.DbUtils;
import com.brirolio.cardiosurprise.utils.EnvironmentUtils;
import com.brirolio.cardiosurprise.utils.NetworkUtils;
import com.brirolio.cardiosurprise.utils.PrefsUtils;

public class CSApplication extends Application {

    private static CSApplication app;

    /**
     * Guards only dbUtils. DBHelper.onCreate calls getDbUtils from inside the database opening, so
     * this lock is never held while the database is read.
     */
    private final Object dbLock = new Object();

    private PrefsUtils prefsUtils;
    private DbUtils dbUtils;
    private ProgressController progressUtils;
    private AudioUtils audioUtils;
    private WorkoutTimer workoutTimer;
    private EnvironmentUtils environmentUtils;

    public static CSApplication getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    /**
     * The null check and the creation run under the application's monitor, so two threads calling
     * at once get the same instance. cleanup takes the same monitor.
     */
    public synchronized PrefsUtils getPrefsUtils() {
        if (prefsUtils == null) {
            prefsUtils = new PrefsUtils(this);
        }
        return prefsUtils;
    }

    public DbUtils getDbUtils() {
        synchronized (dbLock) {
            if (dbUtils == null) {
                dbUtils = new DbUtils(this);
            }
            return dbUtils;
        }
    }

    public synchronized ProgressController getProgressUtils() {
        if (progressUtils == null) {
            progressUtils = new ProgressController();
        }
        return progressUtils;
    }

    public synchronized AudioUtils getAudioUtils() {
        if (audioUtils == null) {
            audioUtils = new AudioUtils(this);
        }
        return audioUtils;
    }

    public synchronized WorkoutTimer getWorkoutTimer() {
        if (workoutTimer == null) {
            workoutTimer = new WorkoutTimer();
        }
        return workoutTimer;
    }

    public synchronized EnvironmentUtils getEnvironmentUtils() {
        if (environmentUtils == null) {
            environmentUtils = new EnvironmentUtils(this);
        }
        return environmentUtils;
    }

    public boolean isAnonimUser() {
        // Compares the stored session id with NetworkUtils.ANONIM_SESSION_ID. The stored id is
        // only the argument of equals, so a missing session id gives false rather than an
        // exception.
        return NetworkUtils.ANONIM_SESSION_ID.equals(getPrefsUtils().getSessionId());
    }

    /**
     * Stops the workout and the music and releases the audio cues and the database. The getters
     * create them again on next use.
     */
    public synchronized void cleanup() {
        if (workoutTimer != null) {
            workoutTimer.stop();
            // Removes the listener from the stopped timer so it no longer calls back into whatever
            // screen registered it.
            workoutTimer.setOnWorkoutTimerListener(null);
            workoutTimer = null;
        }
        if (audioUtils != null) {
            audioUtils.stop();
            audioUtils.stopAudioCues();
            audioUtils.unloadAudioCues();
            audioUtils = null;
        }
        // The field is read and nulled under dbLock, but the database is closed after the lock is
        // released. A getDbUtils call made after the swap builds a fresh DbUtils. cleanup holds
        // the application monitor while taking dbLock, and getDbUtils never takes that monitor, so
        // the two locks are never taken in the opposite order.
        DbUtils db;
        synchronized (dbLock) {
            db = dbUtils;
            dbUtils = null;
        }
        if (db != null) {
            db.closeDatabase();
        }
    }
}
