/*
 * Builds its list from every Duration row, then on either back path returns the adapter's selected
 * item under extra_duration and finishes.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.adapter.SurpriseAdapter;
import com.brirolio.cardiosurprise.model.Duration;

import java.sql.SQLException;

/**
 * Lets the user pick one duration from all durations stored in the database, or the surprise entry
 * listed first (the default), and returns the choice to the caller.
 */
public class DurationSelectActivity extends Activity {
	/**
	 * Used as the result code passed to setResult, not as RESULT_OK, so callers must compare
	 * resultCode with this value.
	 */
	public final static int RC_DURATION_SELECT = 100;
	private static final String TAG = DurationSelectActivity.class
			.getSimpleName();
	private ListView lvItems;
	private SurpriseAdapter<Duration> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duration_select);
		initControls();
	}

	private void initControls() {
		lvItems = (ListView) findViewById(R.id.lvItems);
		try {
			adapter = new SurpriseAdapter<Duration>(DurationSelectActivity.this,
					CSApplication.getApp().getDbUtils().getAll(Duration.class)
					,true,null);
			lvItems.setAdapter(adapter);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			throw new RuntimeException(e);
		}
	}

	public void ibBackClick(View view) {
		save();
	}

	/**
	 * The selected item is cast to Serializable to be carried as an extra; the back button and the
	 * system back both come here.
	 */
	private void save() {
		Intent iResult = new Intent();
		iResult.putExtra("extra_duration", (java.io.Serializable) adapter.getSelectedItem());
		setResult(RC_DURATION_SELECT, iResult);
		finish();
	}

	@Override
	public void onBackPressed() {
		save();
		super.onBackPressed();
	}
}
