/*
 * Reads a duration from the launching intent, lists only the stored frequencies that fit it, and
 * returns the chosen one under extra_frequency with RC_FREQUENCY_SELECT as the result code.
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
import com.brirolio.cardiosurprise.model.Frequency;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a frequency that is shorter than the duration passed in, or the surprise entry
 * listed first (the default), and returns the choice to the caller.
 */
public class FrequencySelectActivity extends Activity {
	public final static int RC_FREQUENCY_SELECT = 101;
	private static final String TAG = DurationSelectActivity.class
			.getSimpleName();
	/**
	 * Extra key for the int duration; the caller must put extras on the intent, because getExtras
	 * is read without a null check.
	 */
	public static final String DURATION = "extra_duration";
	private ListView lvItems;
	private SurpriseAdapter<Frequency> adapter;
	
	private int duration;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frequency_select);
		// If extras exist but lack this key, getInt gives 0, which turns the filter off.
		duration = getIntent().getExtras().getInt(DURATION);
		initControls();
	}

	@SuppressWarnings("unchecked")
	private void initControls() {
		lvItems = (ListView) findViewById(R.id.lvItems);
		try {
			List<Frequency> frequencyList = CSApplication.getApp().getDbUtils().getAll(Frequency.class);
			List<Frequency> resultList = new ArrayList<Frequency>();
			for (int i = 0; i < frequencyList.size(); i++) {
				// Keeps a frequency only when its value is strictly below the duration, and keeps
				// all of them when the duration is zero or less. For example, duration 30 with
				// frequencies 10, 30 and 60 keeps only 10.
				if (frequencyList.get(i).getValue() < duration || duration <= 0) {
					resultList.add(frequencyList.get(i));
				}
			}
			adapter = new SurpriseAdapter<Frequency>(FrequencySelectActivity.this,
					resultList,true,null);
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
	 * The selected item travels back as a Serializable extra, with the request code reused as the
	 * result code.
	 */
	private void save() {
		Intent iResult = new Intent();
		iResult.putExtra("extra_frequency", (java.io.Serializable) adapter.getSelectedItem());
		setResult(RC_FREQUENCY_SELECT, iResult);
		finish();
	}

	@Override
	public void onBackPressed() {
		save();
		super.onBackPressed();
	}
}
