/*
 * Turns workout timer events into feedback and progress records: vibration, a screen flash and
 * whistle or voice cues, chosen by user preferences. A static second counter, shared by every
 * instance, credits one endurance minute per 60 workout ticks, and onWorkoutStarted resets it.
 * Finished circuits and workouts are recorded in ProgressController and then posted to the server
 * on a background task. A finished workout also queues social messages, which run on the main
 * looper: Twitter first, then Facebook.
 */
package com.brirolio.cardiosurprise.controller;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.utils.AudioUtils;
import com.brirolio.cardiosurprise.utils.NetworkUtils;
import com.brirolio.cardiosurprise.utils.PrefsUtils;
import com.brirolio.cardiosurprise.utils.SocialUtils;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

public class BaseWorkoutTimerListener implements WorkoutTimer.WorkoutTimerListener {

	Window window;
	AudioUtils audio;
	PrefsUtils prefs;

	/**
	 * Pulls the audio, preference and progress helpers from the application once, so every
	 * callback uses the same instances.
	 */
	public BaseWorkoutTimerListener(Window window) {
		this.window = window;
		this.audio = CSApplication.getApp().getAudioUtils();
		this.prefs = CSApplication.getApp().getPrefsUtils();
		this.progress = CSApplication.getApp().getProgressUtils();
	}

	/**
	 * Pre-workout countdown ticks give no cue or progress.
	 */
	@Override
	public void onPreWorkoutTimerTick(long seconds_remaining) {

	}

	@Override
	public void onWorkoutStarted() {
		vibrateAndFlash();
		if (prefs.isWhistleEnabled())
			playCue(AudioUtils.AudioCues.START_WHISTLE);

		// The progress record is started before the counter is cleared, so the first tick after
		// this counts toward a fresh minute.
		progress.startWorkout();
		workoutSeconds = 0;
	}

	@Override
	public void onWorkoutTimerTick(long seconds_remaining) {
		// Called once per tick; with one-second ticks, the 60th call credits a minute.
		addSecond();
	}

	// Shared by the listeners that each screen of one workout creates on resume.
	static int workoutSeconds;
	ProgressController progress;

	private void addSecond() {
		workoutSeconds++;
		// A full minute adds one endurance minute and restarts. A partial count left when the
		// workout ends is not credited; onWorkoutStarted clears it.
		if (workoutSeconds == 60) {
			progress.addEnduranceMinute();
			workoutSeconds = 0;
		}
	}

	@Override
	public void onWorkoutFinished() {
		// The finished workout is recorded before postProgress, so the posted snapshot already
		// includes it.
		signal(AudioUtils.AudioCues.STOP_WHISTLE, AudioUtils.AudioCues.WORKOUT_COMPLETED);

		progress.addFinishedWorkout();
		postProgress();
		sendSocialCompleteWorkout();
		// Sent after the workout message, so each benchmark medal gained becomes a separate share.
		sendSocialCompleteBenchmark();
	}

	@Override
	public void onCircuitWarningStarted() {

		signal(AudioUtils.AudioCues.WARNING_WHISTLE, AudioUtils.AudioCues.FORTYFIVE_SECOND_WARNING);
	}

	/**
	 * Signals user with vibration, screen flash and audio cues.
	 */
	private void signal(AudioUtils.AudioCues whistle, AudioUtils.AudioCues voice) {

		vibrateAndFlash();

		// The cue depends on the two preferences: both on plays the whistle chained into the
		// voice, whistle only plays the whistle, voice only plays the voice, and neither plays no
		// audio. Vibration and flash have already run in every case.
		if (prefs.isWhistleEnabled() && prefs.isVoiceEnabled())
			playChainedCue(whistle, voice);
		else if (prefs.isWhistleEnabled())
			playCue(whistle);
		else if (prefs.isVoiceEnabled())
			playCue(voice);
	}

	@Override
	public void onCircuitWarningTimerTick(long seconds_remaining) {

	}

	@Override
	public void onCircuitWarningFinished() {

	}

	@Override
	public void onCircuitStarted() {

		signal(AudioUtils.AudioCues.START_WHISTLE, AudioUtils.AudioCues.BEGIN_CIRCUIT_VOICE);
	}

	@Override
	public void onCircuitTimerTick(long seconds_remaining) {

	}

	/**
	 * Lock timer while sound is playing
	 */
	@Override
	public void onCircuitFinished() {

		// The timer is paused afterwards so the whistle and voice can finish before the next
		// circuit counts down.
		signal(AudioUtils.AudioCues.STOP_WHISTLE, AudioUtils.AudioCues.END_CIRCUIT);

		int delay;
		int stopDuration = audio.getCueDuration(AudioUtils.AudioCues.STOP_WHISTLE);
		int completeDuration = audio.getCueDuration(AudioUtils.AudioCues.END_CIRCUIT);

		// The pause covers both cues plus one second of margin; for example, cues of 800 ms and
		// 1500 ms give 800 + 1500 + 1000 = 3300 ms.
		delay = stopDuration + completeDuration + 1000;

		WorkoutTimer timer = CSApplication.getApp().getWorkoutTimer();
		timer.pause();
		try {
			// Blocks whichever thread delivered this callback for the whole delay. If the sleep is
			// interrupted, the stack trace is printed and the timer resumes early.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		timer.resume();

		// The circuit is credited only after the timer resumes, and then posted like a finished
		// workout.
		progress.addFinishedCircuit();
		postProgress();
	}

	private void postProgress() {
		// Session id and progress are read inside doInBackground, so the server gets whatever the
		// progress holds when the task runs, not when it was queued.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				String session_id = CSApplication.getApp().getPrefsUtils()
						.getSessionId();
				new NetworkUtils().postAchievements(session_id,
						progress.getProgress());
				return null;
			}
		};
		task.execute();
	}

	private void sendSocialCompleteWorkout() {

		String username = getUserName();
		String message = CSApplication
				.getApp()
				.getResources()
				.getString(R.string.str_social_complete_workout,
						new String[] { username });

		sendSocialMessage(message);
	}

	private void sendSocialCompleteBenchmark() {

		String message;

		Resources res = CSApplication.getApp().getResources();
		// Reads the progress helper from the application again; the constructor assigned the same
		// source to the field.
		ProgressController progress = CSApplication.getApp()
				.getProgressUtils();
		String username = getUserName();

		ProgressController.MedalType advanced_medal;
		String medal;
		String category;

		// Endurance
		advanced_medal = progress.getBenchmarkAdvance(ProgressController.Category.ENDURANCE);
		if (advanced_medal != ProgressController.MedalType.NONE) {
			medal = progress.getBenchmarkName(advanced_medal);
			category = res.getString(R.string.str_endurance);
			message = res.getString(R.string.str_social_complete_benchmark,
					new String[] { username, medal, category });

			sendSocialMessage(message);
		}

		// Agility
		advanced_medal = progress.getBenchmarkAdvance(ProgressController.Category.AGILITY);
		if (advanced_medal != ProgressController.MedalType.NONE) {
			medal = progress.getBenchmarkName(advanced_medal);
			category = res.getString(R.string.str_agility);
			message = res.getString(R.string.str_social_complete_benchmark,
					new String[] { username, medal, category });

			sendSocialMessage(message);
		}

		// Commitment
		advanced_medal = progress.getBenchmarkAdvance(ProgressController.Category.COMMITMENT);
		if (advanced_medal != ProgressController.MedalType.NONE) {
			medal = progress.getBenchmarkName(advanced_medal);
			category = res.getString(R.string.str_commitment);
			message = res.getString(R.string.str_social_complete_benchmark,
					new String[] { username, medal, category });

			sendSocialMessage(message);
		}
	}

	private String getUserName() {
		// A new UserController is built on every call, and only the first name of the user it
		// returns is used.
		UserController usrCtrl = new UserController();
		User user = usrCtrl.getUser();
		return user.getFirstname();
	}

	private void sendSocialMessage(final String message) {
		Handler handler = new Handler(CSApplication.getApp()
				.getMainLooper());
		// Sharing runs on the main looper, whatever thread called this.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (CSApplication.getApp().getPrefsUtils()
						.isTwitterEnabled()) {

					SocialUtils social = new SocialUtils(
							CSApplication.getApp());
					// Both outcomes call next, so a Twitter error does not stop the Facebook
					// share.
					social.setSocialListener(new SocialUtils.SocialListener() {

						@Override
						public void onError(SocialAuthError arg0) {
							next();
						}

						@Override
						public void onComplete() {
							next();
						}

						private void next() {
							// The Facebook preference is read when the Twitter share ends, not
							// when the message was queued.
							if (CSApplication.getApp()
									.getPrefsUtils()
									.isFacebookEnabled()) {
								SocialUtils social = new SocialUtils(
										CSApplication.getApp());
								social.share(
										SocialAuthAdapter.Provider.FACEBOOK,
										message);
							}
						}
					});
					social.share(SocialAuthAdapter.Provider.TWITTER, message);
				} else {
					// With Twitter off, Facebook is shared right away if enabled; with both off,
					// nothing is sent.
					if (CSApplication.getApp()
							.getPrefsUtils()
							.isFacebookEnabled()) {
						SocialUtils social = new SocialUtils(
								CSApplication.getApp());
						social.share(
								SocialAuthAdapter.Provider.FACEBOOK, message);
					}
				}

			}
		});
	}

	private void playCue(AudioUtils.AudioCues sound) {
		audio.playCue(sound);
	}

	private void playChainedCue(AudioUtils.AudioCues first_cue, AudioUtils.AudioCues second_cue) {
		audio.playChainedCue(first_cue, second_cue);
	}

	private void vibrateAndFlash() {
		if (prefs.isVibrateEnabled()) {
			Vibrator vibrate = (Vibrator) CSApplication.getApp()
					.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 250 ms.
			vibrate.vibrate(250);
		}

		if (prefs.isFlashingEnabled()) {
			flashScreen();
		}
	}

	protected void flashScreen() {

		// The same layout params object is changed and reapplied by all three posted steps. The
		// starting brightness is captured here, on the calling thread, before any of them runs.
		final WindowManager.LayoutParams lp = window.getAttributes();
		final float old_brightness = lp.screenBrightness;

		Handler handler = new Handler(CSApplication.getApp()
				.getMainLooper());
		// The flash runs as dim to 0.1 at once, full brightness at 500 ms, then back to the
		// captured value at 1000 ms.
		handler.post(new Runnable() {
			@Override
			public void run() {
				lp.screenBrightness = 0.1f;
				window.setAttributes(lp);
			}
		});

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lp.screenBrightness = 1f;
				window.setAttributes(lp);
			}
		}, 500);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lp.screenBrightness = old_brightness;
				window.setAttributes(lp);
			}
		}, 1000);
	}
}
