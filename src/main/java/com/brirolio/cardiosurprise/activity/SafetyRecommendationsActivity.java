/*
 * Shows the bundled terms page in a transparent web view and lets the user leave only by dragging
 * a slider while the risk checkbox is ticked. Releasing the slider past 70 with the box checked
 * snaps it to 100 and calls btnSkipClick. That handler clears the first-launch flag and opens the
 * home screen when a session id is stored, or registration otherwise. Any other release shows a
 * toast if needed and snaps the slider back to 0.
 */
package com.brirolio.cardiosurprise.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.utils.PrefsUtils;

public class SafetyRecommendationsActivity extends Activity {

	CheckBox cbUnderstandRisks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safety_recommendations);
		initControls();
	}

	@SuppressLint("NewApi")
	private void initControls() {
		WebView wvContent = (WebView) findViewById(R.id.webView);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setLayerType only exists from API 11, so the call sits behind the version check and
			// NewApi is suppressed on the method.
			wvContent.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		wvContent.loadUrl("file:///android_asset/terms.html");
		wvContent.setBackgroundColor(Color.TRANSPARENT);
		cbUnderstandRisks = (CheckBox) findViewById(R.id.cbUnderstandRisks);
		SeekBar sliderBar = (SeekBar) findViewById(R.id.sliderBar);
		sliderBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The test is strictly greater than 70. Releasing at 71 with the box unchecked
				// shows the toast and resets to 0. Releasing at 71 with it checked jumps to 100
				// and exits. Releasing at 70 just resets.
				if (seekBar.getProgress() > 70) {
					if (!cbUnderstandRisks.isChecked()) {
						Toast.makeText(SafetyRecommendationsActivity.this,
								R.string.str_must_accept_terms, Toast.LENGTH_SHORT).show();
						seekBar.setProgress(0);
					} else {
						seekBar.setProgress(100);
						btnSkipClick(seekBar);
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}

	/**
	 * The first-launch flag is cleared before leaving. The next screen depends only on whether the
	 * stored session id is non-empty.
	 */
	public void btnSkipClick(View view) {
		((CSApplication) getApplication()).getPrefsUtils().setFirstLaunch(
				false);
		// finish only schedules this screen to close, so the code below still runs and starts the
		// next activity without leaving this one on the back stack.
		finish();
        PrefsUtils prefs = CSApplication.getApp().getPrefsUtils();
        Intent iNext;
        if ( prefs.getSessionId().length() > 0 ){
            iNext = new Intent(this, HomeActivity.class);
        } else {
            iNext = new Intent(this, RegistrationActivity.class);
        }
		startActivity(iNext);
	}
}
