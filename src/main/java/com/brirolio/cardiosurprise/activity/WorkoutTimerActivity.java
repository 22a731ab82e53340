/*
 * Runs a workout on screen, driven by the application-wide WorkoutTimer. It starts that timer or
 * reattaches to one already running, shows a countdown popup, then shows the remaining time. On
 * each circuit warning it shows a dialog with a random circuit and then opens InCircuitActivity.
 * The inner WorkoutListener turns timer callbacks into view changes, posting each through
 * runOnUiThread. onResume attaches a fresh listener and onPause pauses the timer and detaches it,
 * so no callback reaches the views while the screen is hidden. A returned in-circuit result either
 * skips the circuit or runs a ten-second countdown before the timer resumes.
 */
package com.brirolio.cardiosurprise.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.controller.BaseWorkoutTimerListener;
import com.brirolio.cardiosurprise.controller.CircuitController;
import com.brirolio.cardiosurprise.controller.WorkoutTimer;
import com.brirolio.cardiosurprise.dialogs.CircuitWarningDialog;
import com.brirolio.cardiosurprise.dialogs.ConfirmDialog;
import com.brirolio.cardiosurprise.fragments.AudioPanelFragment;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.InCircuitResult;
import com.brirolio.cardiosurprise.model.ListItem;
import com.brirolio.cardiosurprise.model.MusicArtist;
import com.brirolio.cardiosurprise.model.Playlist;
import com.brirolio.cardiosurprise.model.Workout;
import com.brirolio.cardiosurprise.utils.AudioUtils;
import com.brirolio.cardiosurprise.utils.DbUtils;
import com.brirolio.cardiosurprise.utils.FragmentUtils;
import com.brirolio.cardiosurprise.utils.TextUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SimpleDateFormat")
public class WorkoutTimerActivity extends FragmentActivity{
	
	private static final String TAG = WorkoutTimerActivity.class.getSimpleName();
	
	public static final String EXTRA_CIRCUIT = "extra_circuit";
	public static final String EXTRA_WORKOUT = "extra_workout";
	/**
	 * Request code for InCircuitActivity; onActivityResult matches it to read the circuit result.
	 */
	public static final int REQUEST_CIRCUIT = 0;
	private TextView tfHours;
	private TextView tfMinutes;
	private TextView tfSeconds;
	private CircuitWarningDialog circuitWarningDialog;
	private TextView tfCountDownText;
	private Circuit currentCircuit;
	
	/**
	 * Created only when music is enabled in preferences; startMusic checks the same preference
	 * before touching it.
	 */
	AudioPanelFragment audioPanel;
	private static final long ONE_SECOND = 1000;
	
	private Workout workout;
	private WorkoutTimer workoutTimer;
	private View countdownPopup;
	/**
	 * Set when InCircuitActivity is launched so the onPause that follows keeps music playing;
	 * onResume clears it.
	 */
	private boolean preventPauseAudio = false;
	/**
	 * Set when a returned result asks for a new circuit, or when onPause cancels a countdown still
	 * on screen; onResume consumes it.
	 */
	private boolean restartCountdown = false;
	/**
	 * Holds the running restart countdown so onPause can cancel it.
	 */
	private Timer countdownTimer;
	
	/**
	 * Static handle to the last instance passed to setSelf in onCreate, read through getSelf.
	 */
	private static WorkoutTimerActivity self;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setSelf(this);
		setContentView(R.layout.activity_workout_timer);
		
		// setupDetails dereferences this workout, so the extra must be present.
		workout = (Workout) getIntent().getSerializableExtra(EXTRA_WORKOUT);		
		// The timer belongs to the application and outlives this activity, which is why
		// initControls checks whether it is already started.
		workoutTimer = CSApplication.getApp().getWorkoutTimer();
		
		initControls();
		setupDetails();
	}
	
	private void setupDetails() {
		
		TextView tfDurationVal = (TextView) findViewById(R.id.tfDurationVal);
		TextView tfFrequencyVal = (TextView) findViewById(R.id.tfFrequencyVal);
		TextView tfTargetVal = (TextView) findViewById(R.id.tfTargetVal);
		TextView tfEquipmentVal = (TextView) findViewById(R.id.tfEquipmentVal);
		TextView tfEvery = (TextView) findViewById(R.id.tfEvery);
		
		String duration = "";
		// A surprise duration replaces the number with an upper-cased label and shrinks the text
		// to 10dp to fit.
		if(!workout.isSurpriseDuration()) {
			duration += workout.getDuration();
		}else{
			duration += getString(R.string.str_surprise).toUpperCase();
			tfDurationVal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		}
		
		String frequency = "";
		if(!workout.isFrequencySurprise()) {
			frequency += workout.getFrequency().getValue();
		}else{
			frequency += getString(R.string.surprise);
			tfFrequencyVal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			// With a surprise frequency there is no interval value, so the "every" label is hidden
			// and the layout refreshed.
			tfEvery.setVisibility(View.GONE);
			tfFrequencyVal.requestLayout();
		}
		
		String equipment = TextUtils.getWorkOutItemsText(workout.getAccessory());
		
		tfDurationVal.setText(duration);
		tfFrequencyVal.setText(frequency);
		
		if(!workout.isSurpriseTargetArea()) {
			String target = TextUtils.getWorkOutItemsText(workout.getTargetArea());
			tfTargetVal.setText(target);
		}else{
			tfTargetVal.setText(R.string.surprise);
		}

		tfEquipmentVal.setText(equipment);
		
		
	}

	/**
	 * Safe to call from the countdown's TimerTask thread: the popup is hidden on the UI thread and
	 * the title swap is posted to the main looper.
	 */
	protected void hideCountdownPopup() {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				countdownPopup.setVisibility(View.GONE);
			}});
		
		Handler handler = new Handler(getMainLooper());
		// After 5000 ms the title and first subtitle are hidden and the second subtitle is shown.
		handler.postDelayed(new Runnable(){
			@Override
			@SuppressLint("NewApi")
			public void run() {
				TextView tfTitle = (TextView)findViewById(R.id.tfTitle);
				TextView tfSubtitle1 = (TextView)findViewById(R.id.tfSubtitle1);
				TextView tfSubtitle2 = (TextView)findViewById(R.id.tfSubtitle2);
				
				tfTitle.setVisibility(View.GONE);
				tfSubtitle1.setVisibility(View.GONE);
				tfSubtitle2.setVisibility(View.VISIBLE);
			}
		}, 5000);
		
	}

	/**
	 * Called from timer threads, so the text update is posted to the UI thread.
	 */
	protected void setCountdownText(final long countdownCounter) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				tfCountDownText.setText(countdownCounter + "");
			}
		});
	}

	private void initControls() {
		
		// Keeps the display on for the whole workout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		CSApplication.getApp().getAudioUtils();
		
		
		if( CSApplication.getApp().getPrefsUtils().isMusicEnabled() ){
			audioPanel = new AudioPanelFragment();
			FragmentUtils.replaceFragment(this, R.id.llAudioPanel, audioPanel);
		} 
		
		tfHours = (TextView) findViewById(R.id.tfHours);
		tfMinutes  = (TextView) findViewById(R.id.tfMinutes);
		tfSeconds  = (TextView) findViewById(R.id.tfSeconds);
		
		countdownPopup = findViewById(R.id.countdownPopup);
		// The popup starts visible and stays up until onWorkoutStarted hides it.
		countdownPopup.setVisibility(View.VISIBLE);
		tfCountDownText = (TextView) findViewById(R.id.tfCountDownText);
		
		// An already running timer means the activity was recreated mid-workout, so the countdown
		// is skipped and music starts at once.
		if(workoutTimer.isStarted()) {
			countdownPopup.setVisibility(View.GONE);
			startMusic();
		} else {
			
			workoutTimer.start(workout);
		}
	}
	
	
	/**
	 * Builds one play list from every stored Playlist and MusicArtist, applies the shuffle
	 * preference and starts playback. A SQLException is printed and leaves music stopped. The
	 * one-second sleep blocks whichever thread calls this, including the UI thread when called
	 * from initControls.
	 */
	private void startMusic() {
		if (CSApplication.getApp().getPrefsUtils().isMusicEnabled()) {

			try {
				DbUtils db = CSApplication.getApp().getDbUtils();
				List<ListItem> music = new ArrayList<ListItem>();
				music.addAll(db.getAll(Playlist.class));
				music.addAll(db.getAll(MusicArtist.class));
				AudioUtils audio = CSApplication.getApp().getAudioUtils();
				audio.setPlayItems(music);
				audio.setShuffle(CSApplication.getApp().getPrefsUtils().isShuffleEnabled());
				
				try{
					Thread.sleep(ONE_SECOND);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				audio.play();
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						audioPanel.updateButtons(true);
					}});
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void btnPauseClick(View view) {
		
		// The button image reflects the state after the toggle: the active drawable means paused.
		workoutTimer.togglePause();
		
		ImageView ivPauseButton = (ImageView) findViewById(R.id.ivPauseButton);
		ivPauseButton.setImageResource((workoutTimer.isPaused()) ? R.drawable.workout_pause_button_active : R.drawable.workout_pause_button);
	}
	
	/**
	 * Builds a circuit holding only a name, "Circuit N" with N from 0 to 9.
	 */
	private Circuit makeRandomCircuit() {
		Circuit circuit = new Circuit();
		int i = new Random().nextInt(10);
		
		circuit.setName("Circuit "+String.valueOf(i));
		return circuit;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// A null result intent is ignored entirely, including the super call.
		if(resultIntent != null) {
			switch (requestCode) {
			case REQUEST_CIRCUIT:
				InCircuitResult res = (InCircuitResult) resultIntent.getSerializableExtra("extra_circuit_result");
				// No new circuit needed means the circuit is skipped. Otherwise the flag is set
				// and the timer resumed, and onResume, which runs after this, starts the countdown
				// that pauses the timer again.
				if(!res.isNeedNewCircuit()) {
					workoutTimer.skipCircuit();
				}else{
					restartCountdown = true;
					workoutTimer.resume();
				}
			break;
	
			default:
			break;
			}
			super.onActivityResult(requestCode, resultCode, resultIntent);
		}
	}
	
	/**
	 * The flag is cleared first so a later onResume does not start a second countdown.
	 */
	private void restartCountdown() {
		restartCountdown = false;
		workoutTimer.pause();
		countdownPopup.setVisibility(View.VISIBLE);
		final Timer cntDwnTimer = new Timer();
		countdownTimer = cntDwnTimer;
		final long startTime = new Date().getTime();
		setCountdownText(10);
		// Runs immediately, then every second. Remaining time comes from the elapsed wall clock,
		// not a tick count: after 3500 ms it shows 10 - 3 = 7, and at 10000 ms it reaches 0, which
		// hides the popup, stops the timer task and resumes the workout.
		cntDwnTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				long nowTime = new Date().getTime();
				int remaining = 10 - (int)((nowTime - startTime)/ONE_SECOND);
				if(remaining > 0) {
					setCountdownText(remaining);
				} else{
					hideCountdownPopup();
					cntDwnTimer.cancel();
					cntDwnTimer.purge();
					
					workoutTimer.resume();
				}
			}
		}, 0, ONE_SECOND);
	}
	
	
	class WorkoutListener extends BaseWorkoutTimerListener{

		public WorkoutListener() {
			// Passes this activity's window to the base listener.
			super(getWindow());
		}
		
		@Override
		public void onPreWorkoutTimerTick(long remainingMillis) {
			super.onPreWorkoutTimerTick(remainingMillis);
			// Integer division truncates, so 4999 ms shows 4.
			setCountdownText(remainingMillis/ONE_SECOND);
		}
		
		@Override
		public void onWorkoutStarted() {
			super.onWorkoutStarted();
			hideCountdownPopup();
			startMusic();
		}
		
		@Override
		public void onWorkoutTimerTick(final long remainingMillis) {
			super.onWorkoutTimerTick(remainingMillis);
			
			// The remaining milliseconds are read as a GMT date so calendar fields give hours,
			// minutes and seconds: 3723000 ms shows 01:02:03. Calendar.HOUR is the 12-hour field,
			// so 13 hours would show 01.
			Date date = new Date(remainingMillis);
			final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
			cal.setTime(date);
			
			Runnable rUpdateTimerText = new Runnable(){
				@Override
				public void run() {
					int hours = cal.get(Calendar.HOUR);
					int sec = cal.get(Calendar.SECOND);
					int min = cal.get(Calendar.MINUTE);
					
					tfHours.setText(String.format("%02d", hours));
					tfMinutes.setText(String.format("%02d", min));
					tfSeconds.setText(String.format("%02d", sec));
				}
			};
			
			runOnUiThread(rUpdateTimerText);
			
			
		}
		
		
		@Override
		public void onWorkoutFinished() {
			super.onWorkoutFinished();
			
			// Stops the timer and audio before leaving, then opens the completion screen with the
			// same workout.
			cleanup();
			finish();
			
			Intent workoutComplete = new Intent(WorkoutTimerActivity.this, WorkoutCompleteActivity.class);
			workoutComplete.putExtra(EXTRA_WORKOUT, workout);
			startActivity(workoutComplete);
		}
		
		@Override
		public void onCircuitWarningTimerTick(final long remainingMillis) {
			super.onCircuitWarningTimerTick(remainingMillis);

			Runnable rUpdate = new Runnable(){
				@Override
				public void run() {
					if(circuitWarningDialog != null && circuitWarningDialog.isShowing()){
						// Only updates a dialog that still exists and is showing; the seconds are
						// truncated.
						circuitWarningDialog.setAlertTime((int)(remainingMillis/ONE_SECOND));
					}
				}};
				
			runOnUiThread(rUpdate);
		}
		
		@Override
		public void onCircuitWarningStarted() {
			super.onCircuitWarningStarted();
			
			Runnable rCircuit = new Runnable(){
				@Override
				public void run() {
					try {
						// Picks a random circuit for the workout's target areas and equipment. A
						// SQLException is rethrown unchecked on the UI thread.
						currentCircuit = new CircuitController().getRandomCircuit(workout.getTargetArea(), workout.getAccessory());
					} catch (SQLException e) {
						Log.e(TAG, e.getMessage());
						throw new RuntimeException(e);
					}
					// With no matching circuit no dialog is shown, but onCircuitWarningFinished
					// still opens the in-circuit screen.
					if(currentCircuit != null) {
						circuitWarningDialog = new CircuitWarningDialog(WorkoutTimerActivity.this);
						circuitWarningDialog.setCircuit(currentCircuit);
						// Next rolls another random circuit and restarts the warning period
						// through resetWarning.
						circuitWarningDialog.setButtonNextClick(new OnClickListener(){
							@Override
							public void onClick(View v) {

								try {
									currentCircuit = new CircuitController().getRandomCircuit(workout.getTargetArea(), workout.getAccessory());
								} catch (SQLException e) {
									Log.e(TAG, e.getMessage());
									throw new RuntimeException(e);
								}
								circuitWarningDialog.setCircuit(currentCircuit);
								workoutTimer.resetWarning();
							}});
						
						// Skip closes the dialog and tells the timer to skip this circuit.
						circuitWarningDialog.setButtonSkipClick(new OnClickListener(){
							@Override
							public void onClick(View v) {
								circuitWarningDialog.dismiss();
								workoutTimer.skipCircuit();
							}});
						
						circuitWarningDialog.show();
					}
				}
			};
			
			// Not posted while the activity is finishing, so no dialog is attached to a closing
			// window.
			if(!isFinishing()){
				runOnUiThread(rCircuit);
			}
		}
		
		@Override
		public void onCircuitWarningFinished() {
			super.onCircuitWarningFinished();
			
			Runnable rAlertFinish = new Runnable(){
				@Override
				public void run() {
					// The dialog may be null here when back was pressed during the warning, since
					// onBackPressed clears the field.
					if(circuitWarningDialog != null) {
						circuitWarningDialog.dismiss();
					}
					Intent iInCircuit = new Intent(WorkoutTimerActivity.this, InCircuitActivity.class);
					iInCircuit.putExtra(EXTRA_CIRCUIT, currentCircuit);
					iInCircuit.putExtra(EXTRA_WORKOUT, workout);
					startActivityForResult(iInCircuit, REQUEST_CIRCUIT);
					
					// The new activity pauses this one next; this flag keeps that onPause from
					// pausing the music.
					preventPauseAudio = true;
				}};
				
			runOnUiThread(rAlertFinish);
		}
	}
	
	public static WorkoutTimerActivity getSelf() {
		return self;
	}

	public static void setSelf(WorkoutTimerActivity self) {
		WorkoutTimerActivity.self = self;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Makes the volume keys control music rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		preventPauseAudio = false;
		
		// Only a started timer is resumed; before the start, initControls has already called
		// start.
		if(workoutTimer.isStarted()) {
			workoutTimer.resume();
		}
		
		if(restartCountdown) {
			restartCountdown();
		}
		// A fresh listener is attached each time; onPause detaches it by passing null.
		workoutTimer.setOnWorkoutTimerListener(new WorkoutListener());
		CSApplication.getApp().getAudioUtils().onResume();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A running restart countdown would resume the workout behind the screen: it is cancelled
		// here, and onResume starts it again.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
			// A popup still visible means the countdown had not finished; once the countdown has
			// hidden it, no restart is requested.
			restartCountdown = countdownPopup.getVisibility() == View.VISIBLE;
		}
		// Pausing and detaching here keeps timer callbacks from touching views while the screen is
		// hidden.
		workoutTimer.pause();
		workoutTimer.setOnWorkoutTimerListener(null);
		
		if(!preventPauseAudio) {
			CSApplication.getApp().getAudioUtils().onPause();
		}
	}
	
	/**
	 * The view argument is unused, so onBackPressed passes null.
	 */
	public void ibCloseClick(View v) {
		
		final ConfirmDialog confirmDialog = new ConfirmDialog(this);
		confirmDialog.setConfirmText(R.string.str_confirm_exit_workout);
		confirmDialog.setCancelClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		
		confirmDialog.setConfirmClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				cleanup();
				Intent iHome = new Intent(WorkoutTimerActivity.this, HomeActivity.class);
				// Clearing the task removes this screen, so confirming exits the workout after
				// cleanup has stopped the timer and audio.
				iHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(iHome);
			}
		});
		confirmDialog.show();
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes the circuit warning; the warning still finishes and
		// opens the in-circuit screen. A later press asks to exit.
		if(circuitWarningDialog != null && circuitWarningDialog.isShowing()) {
			circuitWarningDialog.dismiss();
			circuitWarningDialog = null;
		} else {
			ibCloseClick(null);
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Shared by the finish callback and the confirmed exit: stops the application-wide timer and
	 * the audio.
	 */
	private void cleanup() {
		workoutTimer.stop();
		CSApplication.getApp().getAudioUtils().stop();
	}
	
}
