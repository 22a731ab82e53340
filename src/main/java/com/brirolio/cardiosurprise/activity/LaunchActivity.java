/*
 * Shows the splash layout. Two seconds after each resume, it closes itself and opens the welcome
 * screen on first launch, the home screen when a session id is stored, or the registration screen
 * otherwise.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;

public class LaunchActivity extends Activity {

	/**
	 * Delay in milliseconds before moving on.
	 */
	private static final int SPLASH_DELAY = 2000;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
	}

	private void startNext() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Finishing first means the back button never returns to the splash.
				finish();
				Intent iNext;
				// start either home or welcome screen
				if(CSApplication.getApp().getPrefsUtils().isFirstLaunch()) {
					iNext = new Intent(LaunchActivity.this, WelcomeActivity.class);
				} else {
					// check is user logged in
					if(CSApplication.getApp().getPrefsUtils().getSessionId().length() > 0) {
						iNext = new Intent(LaunchActivity.this, HomeActivity.class);
					} else {
						iNext = new Intent(LaunchActivity.this, RegistrationActivity.class);
					}
				}

				startActivity(iNext);
			}
		}, SPLASH_DELAY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		startNext();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pending launch is dropped; onResume schedules it again.
		handler.removeCallbacksAndMessages(null);
	}
}
