/*
 * Runs the screen shown during one circuit of a workout: it shows the circuit's name, its
 * instructions and either a picture or a text view of it, and it displays the countdowns of the
 * workout timer held by the application. The timer drives the screen through a WorkoutListener
 * that is attached in onResume and detached in onPause; its callbacks post their view updates to
 * the UI thread. When the circuit is skipped or its timer runs out, the activity finishes with an
 * InCircuitResult that asks for a new circuit. When the whole workout ends, it opens the
 * completion screen. A static reference to the live instance is kept and can be read through
 * getSelf.
 */
package com.brirolio.cardiosurprise.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.controller.BaseWorkoutTimerListener;
import com.brirolio.cardiosurprise.controller.CircuitController;
import com.brirolio.cardiosurprise.controller.WorkoutTimer;
import com.brirolio.cardiosurprise.dialogs.ConfirmDialog;
import com.brirolio.cardiosurprise.fragments.AudioPanelFragment;
import com.brirolio.cardiosurprise.fragments.CircuitGraphicFragment;
import com.brirolio.cardiosurprise.fragments.TextCircuitFragment;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.InCircuitResult;
import com.brirolio.cardiosurprise.model.Workout;
import com.brirolio.cardiosurprise.utils.FragmentUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class InCircuitActivity extends FragmentActivity {

	private static final String TAG = InCircuitActivity.class.getSimpleName();

	public static final String EXTRA_CIRCUIT = "extra_circuit";
	public static final String EXTRA_CIRCUIT_RESULT = "extra_circuit_result";

	// time formatter. displays only seconds
	private SimpleDateFormat formatterCircuitTime = new SimpleDateFormat("ss");

	// timer object used to count time to the next circuit
	private WorkoutTimer workoutTimer;
	// circuit object held
	private Circuit currentCircuit;

	// view controls
	private TextView tvCircuitTimer;
	private TextView tvCircuitName;

	/**
	 * Hold the hours, minutes and seconds left in the whole workout, each padded to two digits by
	 * onWorkoutTimerTick.
	 */
	private TextView tfHours, tfMinutes, tfSeconds;

	private TextView tvQuickInstructions;
	private TextView tvHint;

	private ImageView ivUpDown;

	/**
	 * True while the picture fragment fills llCircuitInfo. Flings and the info button flip it, and
	 * taps are forwarded only while it is true.
	 */
	private boolean isImagesShowed = true;

	private FrameLayout llCircuitInfo;

	/**
	 * Read from the "extra_workout" extra. It supplies the target area and accessory for a new
	 * random circuit and is passed on to the completion screen.
	 */
	private Workout workout;

	/**
	 * Set just before the activity finishes itself after a skip or a finished circuit, so onPause
	 * leaves audio playing across the switch to the next screen. onResume clears it.
	 */
	private boolean preventPauseAudio = false;

	// instance reference to currently active activity
	private static InCircuitActivity self;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_curcuit);
		// Both extras must be present, because currentCircuit is dereferenced in setUpControlsText
		// during initControls.
		currentCircuit = (Circuit) getIntent().getSerializableExtra(EXTRA_CIRCUIT);
		workout = (Workout) getIntent().getSerializableExtra("extra_workout");
		setSelf(this);
		initControls();
	}

	private void initControls() {
		// to not allow lock screen to appear
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		tvCircuitTimer = (TextView) findViewById(R.id.tvCircuitTimer);

		tvCircuitName = (TextView) findViewById(R.id.tvCircuitName);

		tfHours = (TextView) findViewById(R.id.tfHours);
		tfMinutes = (TextView) findViewById(R.id.tfMinutes);
		tfSeconds = (TextView) findViewById(R.id.tfSeconds);

		tvQuickInstructions = (TextView) findViewById(R.id.tvQuickInstructionsText);
		tvHint = (TextView) findViewById(R.id.tvHint);

		ivUpDown = (ImageView) findViewById(R.id.ivUpDown);

		// Needs the two text views found above and currentCircuit set in onCreate.
		setUpControlsText();

		LinearLayout llCircuitControl = (LinearLayout) findViewById(R.id.llCircuitControl);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llCircuitControl.getLayoutParams();

		// With music on, the audio panel fragment goes into llAudioPanel and the control row gets
		// a 10 dp bottom margin. Without music, the margin is 60 dp.
		if(CSApplication.getApp().getPrefsUtils().isMusicEnabled()) {
			AudioPanelFragment audioPanelFragment = new AudioPanelFragment();
			FragmentUtils.replaceFragment(this, R.id.llAudioPanel, audioPanelFragment);
			params.bottomMargin = (int) CSApplication.getApp().getEnvironmentUtils().getPixelsFromDp(10);
		} else {
			params.bottomMargin = (int) CSApplication.getApp().getEnvironmentUtils().getPixelsFromDp(60);
		}

		// The screen always opens on the picture view, which also registers that fragment as the
		// tap receiver.
		setUpGraphicFragment();

		llCircuitInfo = (FrameLayout) findViewById(R.id.llCircuitInfo);

		// Touches on the info area go to the gesture detector, and its return value tells the view
		// whether the touch was consumed.
		final GestureDetector gestureDetector = new GestureDetector(mOnGestureListener);
		llCircuitInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// The same timer object is reached through the application, so onResume may find it
		// already started and resume it.
		workoutTimer = CSApplication.getApp().getWorkoutTimer();

	}

	GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener(){

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {

			Log.d(TAG, "Fling velocity x = " + String.valueOf(velocityX));

			// Any fling, whatever its direction or speed, swaps between the picture and text
			// views.
			if(isImagesShowed) {
				setUpTextFragment();
			} else {
				setUpGraphicFragment();
			}

			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// circuitTouchListener is assigned only by setUpGraphicFragment, so taps are passed on
			// only while the picture fragment is shown.
			if(isImagesShowed) {
				circuitTouchListener.onCircuitImageTap();
			}
			return super.onSingleTapConfirmed(e);
		}

	};

	/**
	 * Replaces the info area with a new picture fragment for currentCircuit and makes that
	 * fragment the tap receiver.
	 */
	private void setUpGraphicFragment() {
		CircuitGraphicFragment circuitGraphicFragment = CircuitGraphicFragment.getInstance(currentCircuit);
		FragmentUtils.replaceFragment(this, R.id.llCircuitInfo, circuitGraphicFragment);
		circuitTouchListener = circuitGraphicFragment;
		isImagesShowed = true;
	}

	/**
	 * Leaves circuitTouchListener pointing at the previous picture fragment. The isImagesShowed
	 * check in onSingleTapConfirmed keeps it from being called.
	 */
	private void setUpTextFragment() {
		TextCircuitFragment textFragment = TextCircuitFragment.getInstance(currentCircuit);
		FragmentUtils.replaceFragment(this, R.id.llCircuitInfo, textFragment);
		isImagesShowed = false;
	}

	private void setUpControlsText() {

		tvCircuitName.setText(currentCircuit.getName().toLowerCase());

		tvQuickInstructions.setText(currentCircuit.getQuickInstructions());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// While this screen is in front, the hardware volume keys adjust music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		preventPauseAudio = false;
		// Only a timer that was started earlier is resumed. A fresh listener is then attached so
		// that ticks update this instance's views.
		if(workoutTimer.isStarted()) workoutTimer.resume();
		workoutTimer.setOnWorkoutTimerListener(new WorkoutListener());

		CSApplication.getApp().getAudioUtils().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the timer and detaching its listener stops ticks from touching the views of a
		// screen that is not in front.
		workoutTimer.pause();
		workoutTimer.setOnWorkoutTimerListener(null);

		// Audio pauses with the screen unless the activity is finishing itself to hand over to the
		// next circuit.
		if(!preventPauseAudio) CSApplication.getApp().getAudioUtils().onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroyed screen is not kept with its views.
		if(self == this) setSelf(null);
	}

	/**
	 * The same toggle as a fling, fired from the layout's button.
	 */
	public void btnLoadCircuitInfo(View view) {

		if(isImagesShowed) {
			TextCircuitFragment textFragment = TextCircuitFragment.getInstance(currentCircuit);
			FragmentUtils.replaceFragment(this, R.id.llCircuitInfo, textFragment);
			isImagesShowed = false;
		} else {
			setUpGraphicFragment();
			isImagesShowed = true;
		}

	}

	/**
	 * Reports RESULT_CANCELED with needNewCircuit true and circuitCompleted false, tells the timer
	 * to skip, and finishes while keeping audio playing.
	 */
	public void ibSkipClick(View view) {
		Intent iResult = new Intent();
		InCircuitResult res = new InCircuitResult();
		res.setNeedNewCircuit(true);
		res.setCircuitCompleted(false);
		iResult.putExtra(EXTRA_CIRCUIT_RESULT, res);
		setResult(RESULT_CANCELED, iResult);
		preventPauseAudio = true;

		workoutTimer.skipCircuit();

		finish();
	}

	public void ibCloseClick(View view) {
		// Exiting asks for confirmation first; cancel only closes the dialog.
		final ConfirmDialog confirmDialog = new ConfirmDialog(this);
		confirmDialog.setConfirmText(R.string.str_confirm_exit_workout);
		confirmDialog.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		confirmDialog.setConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm stops the timer and audio, then opens HomeActivity with the clear-top
				// and clear-task flags set.
				confirmDialog.dismiss();
				workoutTimer.stop();
				CSApplication.getApp().getAudioUtils().stop();
				Intent iHome = new Intent(InCircuitActivity.this, HomeActivity.class);
				iHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(iHome);
			}
		});
		confirmDialog.show();
	}

	@Override
	public void onBackPressed() {
		// close current workout
		ibCloseClick(null);
	}

	/**
	 * Toggles the timer, then picks the icon from the timer's new state, so the active icon shows
	 * while paused.
	 */
	public void ibPauseClick(View view) {
		if (workoutTimer != null) {
			workoutTimer.togglePause();
			ImageView ivPauseButton= (ImageView) findViewById(R.id.ivPauseButton);
			ivPauseButton.setImageResource(workoutTimer.isPaused() ? R.drawable.workout_pause_button_active : R.drawable.workout_pause_button);
		}
	}

	public void ibNewCircuitClick(View view) {
		// The circuit countdown is reset before the new circuit is loaded. A database failure is
		// logged and rethrown unchecked, and nothing here catches it.
		workoutTimer.resetCircuit();
		// retrieve new random circuit
		try {
			currentCircuit = new CircuitController().getRandomCircuit(workout.getTargetArea(), workout.getAccessory());
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			throw new RuntimeException(e);
		}

		// Refreshes the name and instructions, then shows the new circuit's picture.
		setUpControlsText();
		setUpGraphicFragment();
	}

	// interface that is implemented by sub components of in circuit activity
	// this is implemented this way to allow fragments to handle tapping the
	// image
	public interface CircuitTouchListener {
		public void onCircuitImageTap();
	}

	/**
	 * Returns the instance set in onCreate. It is null after that instance is destroyed, unless a
	 * newer one has replaced it.
	 */
	public static InCircuitActivity getSelf() {
		return self;
	}

	public static void setSelf(InCircuitActivity context) {
		self = context;
	}

	/**
	 * The current tap receiver. It is set only by setUpGraphicFragment, which initControls calls.
	 */
	private CircuitTouchListener circuitTouchListener;

	/**
	 * The tick and circuit-finished callbacks post their view work through runOnUiThread.
	 */
	class WorkoutListener extends BaseWorkoutTimerListener {

		public WorkoutListener() {
			super(getWindow());
		}

		@Override
		public void onCircuitTimerTick(long remainingMillies) {
			super.onCircuitTimerTick(remainingMillies);
			// For example, 45300 ms left formats as "45". Only the seconds field is shown, so
			// 75000 ms shows "15".
			final Date date = new Date(remainingMillies);
			Runnable rUpdate = new Runnable() {

				@Override
				public void run() {
					tvCircuitTimer.setText(formatterCircuitTime.format(date));
				}
			};
			runOnUiThread(rUpdate);
		}

		@Override
		public void onCircuitFinished() {
			super.onCircuitFinished();
			Runnable rFinihed= new Runnable() {
				@Override
				public void run() {
					// notify in circuit activity that circuit timer finished
					// so we can load a new circuit object
					Intent iResult = new Intent();
					// The timer ran out. This gives the same result as a skip, but with
					// circuitCompleted set to true.
					InCircuitResult res = new InCircuitResult();
					res.setNeedNewCircuit(true);
					res.setCircuitCompleted(true);
					iResult.putExtra(EXTRA_CIRCUIT_RESULT, res);
					setResult(RESULT_CANCELED, iResult);
					preventPauseAudio = true;
					finish();
				}
			};
			runOnUiThread(rFinihed);
		}

		@Override
		public void onWorkoutTimerTick(long remainingMillies) {
			super.onWorkoutTimerTick(remainingMillies);
			final Date date = new Date(remainingMillies);
			// GMT+0 keeps the fields as plain elapsed time: 3725000 ms gives 01 hours, 02 minutes
			// and 05 seconds.
			final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
			cal.setTime(date);
			Runnable rUpdate = new Runnable() {

				@Override
				public void run() {
					tfHours.setText(String.format("%02d", cal.get(Calendar.HOUR)));
					tfMinutes.setText(String.format("%02d", cal.get(Calendar.MINUTE)));
					tfSeconds.setText(String.format("%02d", cal.get(Calendar.SECOND)));
				}
			};
			runOnUiThread(rUpdate);
		}

		@Override
		public void onWorkoutFinished() {
			super.onWorkoutFinished();
			// Stops the timer and audio, closes this screen and opens WorkoutCompleteActivity with
			// the workout.
			cleanup();
			finish();
			Intent workoutComplete = new Intent(InCircuitActivity.this, WorkoutCompleteActivity.class);
			workoutComplete.putExtra("extra_workout", workout);
			startActivity(workoutComplete);
		}
	}

	/**
	 * Stops the shared timer and the app's audio when the workout ends.
	 */
	private void cleanup() {
		workoutTimer.stop();
		CSApplication.getApp().getAudioUtils().stop();
	}
}
