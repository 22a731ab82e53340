/*
 * Builds a workout from the user's choices, sends it to the timer, and holds the music settings
 * for the run. Duration and frequency each come from a list with a RandomItem first and the
 * database rows after it. A scroll tap cycles through that list, and a pick from
 * DurationSelectActivity or FrequencySelectActivity sets the current entry in onActivityResult.
 * Target areas and equipment also come back through onActivityResult, keyed on the result code.
 * createWorkout reads the current entries and lists when the workout starts, and the music
 * checkboxes write straight to preferences or the audio utils.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.controller.MusicController;
import com.brirolio.cardiosurprise.model.Accessory;
import com.brirolio.cardiosurprise.model.Duration;
import com.brirolio.cardiosurprise.model.Frequency;
import com.brirolio.cardiosurprise.model.ListItem;
import com.brirolio.cardiosurprise.model.RandomItem;
import com.brirolio.cardiosurprise.model.TargetArea;
import com.brirolio.cardiosurprise.model.Workout;
import com.brirolio.cardiosurprise.utils.PrefsUtils;
import com.brirolio.cardiosurprise.utils.TextUtils;
import com.brirolio.cardiosurprise.view.TypefaceTextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WorkoutBuilderActivity extends Activity {

	private static final String TAG = WorkoutBuilderActivity.class
			.getSimpleName();

	/**
	 * Intent extra keys shared with the picker activities and the timer; EXTRA_TARGET_AREA,
	 * EXTRA_EQUIPMENT and EXTRA_DURATION are used both to send values out and to read results
	 * back.
	 */
	public static final String EXTRA_TARGET_AREA = "extra_target_area";
	public static final String EXTRA_EQUIPMENT = "extra_equipment";
	public static final String EXTRA_DURATION = "extra_duration";
	public static final String EXTRA_FREQUENCY = "extra_frequency";
	public static final String EXTRA_ITEM_TYPE = "extra_item_type";
	public static final String EXTRA_WORKOUT = "extra_workout";

	/**
	 * Every picker is started with this one request code, so onActivityResult tells the results
	 * apart by result code instead.
	 */
	public static final int RC_GET_WORKOUT_ITEM = 0;

	private TypefaceTextView tvDuration;
	/**
	 * Set to true only by a surprise target-area result and cleared by a concrete pick;
	 * createWorkout copies it into the workout.
	 */
	private boolean isAreaSurprise;
	private TypefaceTextView tvTargetArea;
	private TypefaceTextView tvAccessory;
	/**
	 * Starts empty, is filled with every target area in initControls, and afterwards holds the
	 * latest pick from the picker.
	 */
	private ArrayList<TargetArea> areasList = new ArrayList<TargetArea>();
	/**
	 * Stays empty until equipment is picked; an empty list means no equipment, and it is then not
	 * sent to the picker.
	 */
	private ArrayList<Accessory> accessoryList = new ArrayList<Accessory>();
	/**
	 * Index 0 is always a RandomItem for the surprise choice, followed by the Duration rows;
	 * createWorkout relies on this layout when it draws a duration.
	 */
	private List<ListItem> durationList;
	private ListItem currentDuration;
	/**
	 * Position of the scroll button in durationList, starting at 0 to match the RandomItem shown
	 * first; a pick through onActivityResult changes currentDuration without moving this index.
	 */
	private int durationIndex;
	private TypefaceTextView tvFrequency;
	private TypefaceTextView tvEvery;
	/**
	 * Built like durationList, with the RandomItem at index 0 followed by the Frequency rows.
	 */
	private List<ListItem> frequencyList;
	private int frequencyIndex;
	private ListItem currentFrequency;
	private CheckBox cbNoMusic;
	private CheckBox cbShuffle;
	private LinearLayout llSelectMusic;
	private LinearLayout llSelectArtist;
	private LinearLayout llShuffleMusic;
	private LinearLayout llSelectAllPlaylists;
	private LinearLayout llSelectAllArtists;
	private CheckBox cbSelectAllPlaylists;
	private CheckBox cbSelectAllArtists;
	private LinearLayout llNoMusic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout_builder);
		initControls();
	}

	/**
	 * Looks up the views and applies the saved music state. Only then does it attach the
	 * listeners, and last it loads the duration, frequency and target-area lists.
	 */
	private void initControls() {
		tvDuration = (TypefaceTextView) findViewById(R.id.tvDuration);
		tvFrequency = (TypefaceTextView) findViewById(R.id.tvFrequency);
		tvTargetArea = (TypefaceTextView) findViewById(R.id.tvTargetArea);
		tvAccessory = (TypefaceTextView) findViewById(R.id.tvEquipment);
		tvEvery = (TypefaceTextView) findViewById(R.id.tvEvery);
		// Both select-all rows include the same layout with the same cbSelect id, so each box is
		// looked up inside its own include.
		cbSelectAllPlaylists = (CheckBox) findViewById(R.id.incMusicSelectAll)
				.findViewById(R.id.cbSelect);
		cbSelectAllArtists = (CheckBox) findViewById(R.id.incArtistSelectAll)
				.findViewById(R.id.cbSelect);
		cbNoMusic = (CheckBox) findViewById(R.id.incNoMusic).findViewById(
				R.id.cbNoMusic);
		cbShuffle = (CheckBox) findViewById(R.id.cbShuffle);
		llSelectMusic = (LinearLayout) findViewById(R.id.llSelectMusic);
		llSelectArtist = (LinearLayout) findViewById(R.id.llSelectArtist);
		llShuffleMusic = (LinearLayout) findViewById(R.id.llShuffleMusic);
		llSelectAllPlaylists = (LinearLayout) findViewById(R.id.incMusicSelectAll);
		llSelectAllArtists = (LinearLayout) findViewById(R.id.incArtistSelectAll);
		llNoMusic = (LinearLayout) findViewById(R.id.incNoMusic);
		PrefsUtils prefUtils = CSApplication.getApp().getPrefsUtils();
		// The starting states are set before the listeners are attached, so these setChecked calls
		// write nothing back to preferences or the audio utils; shuffle shows as checked only
		// while music is on.
		cbShuffle.setChecked(prefUtils.isMusicEnabled()
				&& prefUtils.isShuffleEnabled());
		cbNoMusic.setChecked(!prefUtils.isMusicEnabled());
		setButonTextColor(llNoMusic, R.id.tvNoMusic, !prefUtils.isMusicEnabled());
		setButonTextColor(null, R.id.tvShuffleSongs, prefUtils.isMusicEnabled()
				&& prefUtils.isShuffleEnabled());
		disableIfNoMusic(!CSApplication.getApp().getPrefsUtils()
				.isMusicEnabled());
		// Checking "no music" stores music as disabled; disableIfNoMusic then unchecks the
		// dependent boxes, which fires their own listeners.
		cbNoMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				CSApplication.getApp().getPrefsUtils()
						.setMusicEnabled(!isChecked);
				disableIfNoMusic(isChecked);
				setButonTextColor(llNoMusic, R.id.tvNoMusic, isChecked);

			}
		});
		// A shuffle change reaches the audio utils here; clickShuffleMusic also saves it to
		// preferences.
		cbShuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				CSApplication.getApp().getAudioUtils().setShuffle(isChecked);
				setButonTextColor(null, R.id.tvShuffleSongs, isChecked);
			}
		});
		cbSelectAllPlaylists
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only checking the box selects everything; unchecking keeps the current
						// selection and just recolors the label.
						if (isChecked) {
							MusicController.selectAllPlaylists();
						}

						setButonTextColor(llSelectAllPlaylists,
								R.id.tvSelectAll, isChecked);
					}
				});
		cbSelectAllArtists
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							MusicController.selectAllArtists();
						}

						setButonTextColor(llSelectAllArtists,
								R.id.tvSelectAll, isChecked);
					}
				});
		// The RandomItem is added before the database rows so it sits at index 0. A database
		// failure here ends the activity with a RuntimeException.
		try {
			frequencyList = new ArrayList<ListItem>();
			frequencyList.add(new RandomItem(this));
			durationList = new ArrayList<ListItem>();
			durationList.add(new RandomItem(this));
			for (Duration duration : CSApplication.getApp().getDbUtils()
					.getAll(Duration.class)) {
				durationList.add(duration);
			}
			for (Frequency freq : CSApplication.getApp().getDbUtils()
					.getAll(Frequency.class)) {
				frequencyList.add(freq);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			throw new RuntimeException(e);
		}
		// Each list holds at least its RandomItem at this point, so the surprise entry is what
		// shows at start.
		if (!durationList.isEmpty()) {
			currentDuration = durationList.get(0);
			tvDuration.setText(String.valueOf(currentDuration.getText())
					.toUpperCase());
		}
		if (!frequencyList.isEmpty()) {
			currentFrequency = frequencyList.get(0);
			tvFrequency.setText(currentFrequency.getText().toUpperCase());
		}
		// A failure here is only logged, which leaves areasList as the empty list from its
		// declaration.
		try {
			areasList = (ArrayList<TargetArea>) CSApplication.getApp()
					.getDbUtils().getAll(TargetArea.class);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Colors a label gray when unchecked, red for the checked no-music label, and blue for any
	 * other checked label. Passing a parent limits the lookup to that row, which matters because
	 * both select-all rows use the same tvSelectAll id.
	 */
	private void setButonTextColor(View parent, int id, boolean isChecked) {
		TextView textView = (TextView) (parent == null ? findViewById(id)
				: parent.findViewById(id));
		int checkedColor = id == R.id.tvNoMusic ? R.color.red : R.color.text_blue;
		textView.setTextColor(getResources().getColor(
				!isChecked ? R.color.text_gray_99 : checkedColor));
	}

	public void btnDurationScrollClick(View view) {
		// The index wraps to 0 after the last entry, e.g. size 4 gives 0,1,2,3,0. The entry shown
		// becomes the workout's duration, as a pick in onActivityResult does.
		if (durationIndex == durationList.size() - 1)
			durationIndex = 0;
		else
			durationIndex++;
		currentDuration = durationList.get(durationIndex);
		tvDuration.setText(durationList.get(durationIndex).getText());
	}

	/**
	 * Cycles like btnDurationScrollClick, wrapping to 0 after the last entry; for example size 3
	 * gives 0, 1, 2, 0. The shown entry becomes currentFrequency.
	 */
	public void btnFrequencyScrollClick(View view) {
		if (frequencyIndex == frequencyList.size() - 1)
			frequencyIndex = 0;
		else
			frequencyIndex++;
		currentFrequency = frequencyList.get(frequencyIndex);
		tvFrequency.setText(frequencyList.get(frequencyIndex).getText());
	}

	/**
	 * The clicked view's id tells the picker which kind of item to show, and the current areas go
	 * along only when there are some.
	 */
	public void ivTargetAreaClick(View view) {
		Intent iTargetArea = new Intent(this, SelectWorkoutItemActivity.class);
		iTargetArea.putExtra(EXTRA_ITEM_TYPE, view.getId());
		if (!areasList.isEmpty()) {
			iTargetArea.putParcelableArrayListExtra(EXTRA_TARGET_AREA,
					areasList);
		}
		startActivityForResult(iTargetArea, RC_GET_WORKOUT_ITEM);
	}

	public void ivEquipmentClick(View view) {
		Intent iEquipment = new Intent(this, SelectWorkoutItemActivity.class);
		iEquipment.putExtra(EXTRA_ITEM_TYPE, view.getId());
		if (!accessoryList.isEmpty()) {
			iEquipment.putParcelableArrayListExtra(EXTRA_EQUIPMENT,
					accessoryList);
		}
		startActivityForResult(iEquipment, RC_GET_WORKOUT_ITEM);
	}

	public void selectDuration(View view) {
		Intent iDuration = new Intent(this, DurationSelectActivity.class);
		startActivityForResult(iDuration, RC_GET_WORKOUT_ITEM);
	}

	/**
	 * A surprise duration is sent as 0, otherwise the chosen Duration's value. The class is
	 * compared exactly, so only a RandomItem itself counts as the surprise entry.
	 */
	public void selectFrequency(View view) {
		Intent iFrequency = new Intent(this, FrequencySelectActivity.class);
		if (currentDuration.getClass() == RandomItem.class)
			iFrequency.putExtra(EXTRA_DURATION, 0);
		else {
			iFrequency.putExtra(EXTRA_DURATION,
					((Duration) currentDuration).getValue());
		}
		startActivityForResult(iFrequency, RC_GET_WORKOUT_ITEM);
	}

	/**
	 * Called on every start, so a surprise duration is drawn again each time a workout is
	 * launched.
	 */
	private Workout createWorkout() {
		Workout workout = new Workout();
		Duration duration;
		if (currentDuration.getClass() == RandomItem.class) {
			// Draws an index from 1 to size - 1 and so skips the RandomItem at 0; with three
			// durations the list has size 4 and the index is 1, 2 or 3. The workout gets the drawn
			// value but is still flagged as a surprise.
			int randomIndex = rndInRange(1, durationList.size() - 1);
			duration = (Duration) durationList.get(randomIndex);
			workout.setSurpriseDuration(true);
		} else {
			duration = (Duration) currentDuration;
			workout.setSurpriseDuration(false);
		}
		workout.setDuration(duration.getValue());
		// For a surprise frequency no Frequency object is set, only the flag.
		if (currentFrequency.getClass() == RandomItem.class) {
			workout.setFrequencySurprise(true);
		} else {
			workout.setFrequency((Frequency) currentFrequency);
		}
		// When the area is a surprise, areasList holds every TargetArea, as loaded for
		// RC_TARGET_AREA_SURPRISE.
		workout.setTargetArea(areasList);
		workout.setAccessory(accessoryList);
		workout.setSurpriseTargetArea(isAreaSurprise);
		return workout;
	}

	/**
	 * Opens the item picker with the clicked view's id and no preselection; the result arrives in
	 * onActivityResult like the other pickers.
	 */
	public void workoutItemClick(View view) {
		Intent iSelectItem = new Intent(this, SelectWorkoutItemActivity.class);
		iSelectItem.putExtra(EXTRA_ITEM_TYPE, view.getId());
		startActivityForResult(iSelectItem, RC_GET_WORKOUT_ITEM);
	}

	public void btnStartWorkoutClick(View view) {
		Workout workout = createWorkout();
		Intent iWorkoutTimer = new Intent(this, WorkoutTimerActivity.class);
		iWorkoutTimer.putExtra(EXTRA_WORKOUT, workout);
		startActivity(iWorkoutTimer);
	}

	public void btnBackClick(View view) {
		finish();
	}

	/**
	 * Returns an int from min to max inclusive: Math.random() lies in [0, 1), so for min 1 and max
	 * 3 the product lies in [0, 3), truncates to 0, 1 or 2, and adding 1 gives 1 to 3.
	 */
	private int rndInRange(int min, int max) {
		return (int) (Math.random() * ((max - min) + 1)) + min;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// All pickers share RC_GET_WORKOUT_ITEM, so the branch is on the result code, which tells
		// which kind of item data carries.
		switch (resultCode) {
		case SelectWorkoutItemActivity.RC_TARGET_AREA:
			// A concrete area list replaces the previous selection and clears the surprise flag.
			areasList = data
					.getParcelableArrayListExtra(WorkoutBuilderActivity.EXTRA_TARGET_AREA);
			isAreaSurprise = false;
			String sAreas = TextUtils.getWorkOutItemsText(areasList);
			tvTargetArea.setText(sAreas.toUpperCase());
			break;
		case SelectWorkoutItemActivity.RC_TARGET_AREA_SURPRISE:
			isAreaSurprise = true;
			// Unlike initControls, a database failure while reloading all areas is rethrown here.
			try {
				areasList = (ArrayList<TargetArea>) CSApplication.getApp()
						.getDbUtils().getAll(TargetArea.class);
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage());
				throw new RuntimeException(e);
			}

			tvTargetArea.setText(getString(R.string.str_surprise).toUpperCase());
			break;
		case SelectWorkoutItemActivity.RC_EQUIPMENT:
			accessoryList = data.getParcelableArrayListExtra(EXTRA_EQUIPMENT);
			String sAccessory = TextUtils.getWorkOutItemsText(accessoryList);
			tvAccessory.setText(sAccessory);
			break;
		case SelectWorkoutItemActivity.RC_EQUIPMENT_NONE:
			// A fresh empty list means no equipment, so ivEquipmentClick then sends no
			// preselection.
			accessoryList = new ArrayList<Accessory>();
			tvAccessory.setText(R.string.str_none);
			break;
		case DurationSelectActivity.RC_DURATION_SELECT:
			// The returned item is either a RandomItem or a Duration, and its exact class decides
			// which label and text size are shown.
			currentDuration = (ListItem) data
					.getSerializableExtra(EXTRA_DURATION);
			if (currentDuration.getClass() == RandomItem.class) {// random case
				// The surprise label is drawn at 10dip and a numeric value at 20dip.
				// RC_FREQUENCY_SELECT uses the same sizes.
				tvDuration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				tvDuration.setText(currentDuration.getText()
						.toUpperCase());
			} else {
				tvDuration.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				tvDuration.setText(String
						.valueOf(((Duration) currentDuration).getValue()));
			}

			break;

		case FrequencySelectActivity.RC_FREQUENCY_SELECT:
			currentFrequency = (ListItem) data
					.getSerializableExtra(EXTRA_FREQUENCY);
			// A concrete frequency shows the "every" label next to its value; for the surprise
			// entry that label is set to GONE and takes no space.
			if (currentFrequency.getClass() != RandomItem.class) {
				tvEvery.setVisibility(View.VISIBLE);
				tvFrequency.setText(String
						.valueOf(((Frequency) currentFrequency).getValue()));
				tvFrequency.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			} else {
				tvEvery.setVisibility(View.GONE);
				tvFrequency.setText(currentFrequency.getText()
						.toUpperCase());
				tvFrequency.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Joins the items' texts with a newline between each pair and none after the last; for example
	 * three items give "A\nB\nC".
	 */
	private String getWorkOutItemsText(ArrayList<ListItem> items) {
		String result = "";
		for (int i = 0; i < items.size(); i++) {
			result += items.get(i).getText();
			if (i != items.size() - 1)
				result += "\n";
		}
		return result;
	}

	/**
	 * The music pickers are started without expecting a result; the "music_source" extra chooses
	 * between playlists and artists.
	 */
	public void choosePlaylist(View view) {
		Intent iMusic = new Intent(this, MusicSelectActivity.class);
		iMusic.putExtra("music_source", MusicSettingsActivity.PLAYLIST_SELECT);
		startActivity(iMusic);
	}

	public void chooseArtist(View view) {
		Intent iMusic = new Intent(this, MusicSelectActivity.class);
		iMusic.putExtra("music_source", MusicSettingsActivity.ARTIST_SELECT);
		startActivity(iMusic);
	}

	/**
	 * Enables or disables the music rows as a group. Turning music off unchecks shuffle and both
	 * select-all boxes, which fires their listeners. Turning it back on restores shuffle from
	 * preferences, which those unchecks left unchanged.
	 */
	private void disableIfNoMusic(boolean isNoMusic) {
		llSelectMusic.setEnabled(!isNoMusic);
		llSelectArtist.setEnabled(!isNoMusic);
		llShuffleMusic.setEnabled(!isNoMusic);
		llSelectAllArtists.setEnabled(!isNoMusic);
		llSelectAllPlaylists.setEnabled(!isNoMusic);
		if (isNoMusic) {
			cbShuffle.setChecked(false);
			cbSelectAllPlaylists.setChecked(false);
			cbSelectAllArtists.setChecked(false);
		} else {
			PrefsUtils prefUtils = CSApplication.getApp().getPrefsUtils();
			cbShuffle.setChecked(prefUtils.isShuffleEnabled());
		}
	}

	/**
	 * The clicked view is the include row, so cbSelect is found inside it; toggling the box fires
	 * its select-all listener.
	 */
	public void clickSelectAllPlaylists(View v) {
		CheckBox checkbox = (CheckBox) v.findViewById(R.id.cbSelect);
		checkbox.setChecked(!checkbox.isChecked());
	}

	/**
	 * Toggling fires the no-music listener, which saves the setting and updates the music rows.
	 */
	public void clickNoMusic(View v) {
		CheckBox checkbox = (CheckBox) v.findViewById(R.id.cbNoMusic);
		checkbox.setChecked(!checkbox.isChecked());
	}

	/**
	 * Toggling fires the shuffle listener, which updates the audio utils and the label; the new
	 * state is then saved to preferences.
	 */
	public void clickShuffleMusic(View v) {
		CheckBox checkbox = (CheckBox) findViewById(R.id.cbShuffle);
		checkbox.setChecked(!checkbox.isChecked());
		CSApplication.getApp().getPrefsUtils()
				.setShuffleEnabled(checkbox.isChecked());
	}
}
