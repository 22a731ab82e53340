/*
 * Runs a workout clock that ticks once a second on a java.util.Timer thread and reports the
 * countdowns and circuit phases to a listener. Time is kept in seconds in currentTime, starting 15
 * below zero. Each circuit is a window of a 45 second warning and then a 60 second circuit, held
 * in three shared fields. start sets the first window, and each tick compares currentTime with
 * those fields and schedules the next window when a circuit ends. skipCircuit, resetWarning and
 * resetCircuit move the window from outside the tick.
 */
package com.brirolio.cardiosurprise.controller;

import android.util.Log;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.SurprizeCircuit;
import com.brirolio.cardiosurprise.model.Workout;

import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WorkoutTimer {

    private static final String TAG = WorkoutTimer.class.getSimpleName();
    private static final long MILLIS = 1000l;
    private static final int MINUTES = 60;
    private static final long ONE_SECOND = 1000l;
    //circuit duration in seconds
    private static final int CIRCUIT_DURATION = 60;
    /**
     * Seconds that the circuit warning starts before the circuit itself.
     */
    private static final int CIRCUIT_ADVANCE = 45;
    /**
     * Seconds of countdown before the workout clock reaches zero.
     */
    private static final int WORKOUT_ADVANCE = 15;
    private WorkoutTimerListener listener;
    private Timer tickTimer;
    private int currentTime;
    private int workoutStartTime;
    private int workoutFinishTime;
    private int circuitWarningTime;
    private int circuitStartTime;
    private int circuitFinishTime;
    private int circuitFrequency;
    private boolean isPaused = false;

    public WorkoutTimer() {
    }

    public void start(Workout workout) {
        // Starting at -15 gives 15 ticks of pre-workout countdown before the workout starts at 0.
        // Example: a 30 minute workout ends at 1800.
        currentTime = -WORKOUT_ADVANCE;
        workoutStartTime = 0;
        workoutFinishTime = workoutStartTime + workout.getDuration() * MINUTES; // transform to seconds

        // -1 means a surprise frequency
        circuitFrequency = workout.isFrequencySurprise() ? -1 : workout.getFrequency().getValue();

        boolean thereIsNoCircuits = false;
        try {
            CircuitController circuitController = new CircuitController();
            List<Circuit> list = circuitController.getUserCircuitForAreasAndAccessories(workout.getTargetArea(), workout.getAccessory());
            thereIsNoCircuits = list == null || list.isEmpty();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        if (workout.getTargetArea() == null || workout.getTargetArea().isEmpty()) {
            thereIsNoCircuits = true;
        }

        // Integer.MAX_VALUE keeps the window out of reach, so no circuit events fire when there
        // are no circuits or the first one would not fit.
        circuitStartTime = circuitWarningTime = circuitFinishTime = Integer.MAX_VALUE;

        int freq = getCircuitFrequency();
        // Example: a fixed frequency of 5 gives freq 300, and 300 + 60 < 1800, so the warning is
        // at 255 and the circuit runs from 300 to 360.
        if (!thereIsNoCircuits && freq + CIRCUIT_DURATION < workoutFinishTime) {
            circuitStartTime = freq;
            circuitWarningTime = circuitStartTime - CIRCUIT_ADVANCE;
            circuitFinishTime = circuitStartTime + CIRCUIT_DURATION;
        }
        createTimer();
    }

    /**
     * @return frequency in seconds
     */
    private int getCircuitFrequency() {
        int freqSecs;
        if (circuitFrequency > 0) {
            freqSecs = circuitFrequency * MINUTES;
        } else {
            // For a surprise frequency, SurprizeCircuit gets the whole minutes in which a circuit
            // can still start, for example (1800 - 60) / 60 = 29, and its answer in minutes is
            // converted to seconds. It is asked again on every call.
            freqSecs = SurprizeCircuit.getInstance().getFrequency((workoutFinishTime - CIRCUIT_DURATION) / MINUTES).getValue() * MINUTES;
        }
        Log.d(TAG, "Freq = " + freqSecs);
        return freqSecs;
    }

    protected void onTimerTick() {
        // While paused, the tick does nothing, so currentTime and every countdown freeze.
        if (!isPaused) {
            currentTime++;
            Log.d(TAG, "Time: " + currentTime);
            // countdown before the workout starts, then until it ends
            if (listener != null) {
                if (currentTime < 0) {
                    // Example: at -14 the listener gets 14000 ms until the start.
                    listener.onPreWorkoutTimerTick(-currentTime * MILLIS);
                } else {
                    listener.onWorkoutTimerTick((workoutFinishTime - currentTime) * MILLIS);
                }
            }

            if (currentTime == 0)
                if (listener != null) {
                    listener.onWorkoutStarted();
                }

            // during workout inside circuit
            if (currentTime >= circuitWarningTime && currentTime <= circuitFinishTime) {
                // circuit timer
                if (listener != null) {
                    // Before circuitStartTime the tick counts down the warning; from the start on
                    // it counts down the circuit, so the start tick reports the full 60000 ms.
                    if (currentTime < circuitStartTime) {
                        listener.onCircuitWarningTimerTick((circuitStartTime - currentTime) * MILLIS);
                    } else {
                        listener.onCircuitTimerTick((circuitFinishTime - currentTime) * MILLIS);
                    }
                }

                if (currentTime == circuitWarningTime) {
                    if (listener != null) {
                        listener.onCircuitWarningStarted();
                    }
                } else if (currentTime == circuitStartTime) {
                    if (listener != null) {
                        listener.onCircuitWarningFinished();
                        listener.onCircuitStarted();
                    }
                } else if (currentTime == circuitFinishTime) {
                    // calculate the next circuit warning
                    if (listener != null) {
                        listener.onCircuitFinished();
                    }

                    // The next window starts one frequency after this finish. If it would not end
                    // before the workout does, the fields keep values that now lie in the past, so
                    // no further circuit fires. Example: a finish at 360 with freq 300 gives
                    // warning 615, start 660 and finish 720.
                    int freq = getCircuitFrequency();
                    if (currentTime + freq + CIRCUIT_DURATION < workoutFinishTime) {
                        circuitStartTime = currentTime + freq;
                        circuitWarningTime = circuitStartTime - CIRCUIT_ADVANCE;
                        circuitFinishTime = circuitStartTime + CIRCUIT_DURATION;
                    }
                }
            }

            // workout finished
            if (currentTime == workoutFinishTime) {
                // The timer is cancelled before onWorkoutFinished, so no tick follows the finish.
                stop();
                if (listener != null) {
                    listener.onWorkoutFinished();
                }
            }
        }
    }

    public void togglePause() {
        isPaused = !isPaused;
    }

    public void pause() {
        isPaused = true;
    }

    public void resume() {
        isPaused = false;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void stop() {
        // A second call finds tickTimer null and does nothing; isStarted also turns false.
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer.purge();
            tickTimer = null;
        }
    }

    private void createTimer() {
        if (tickTimer != null) {
            // Stopping the earlier timer keeps a repeated start from leaving two tasks ticking at
            // once.
            stop();
        }
        tickTimer = new Timer();
        TimerTask tickTask = new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        };
        tickTimer.schedule(tickTask, ONE_SECOND, ONE_SECOND);
    }

    /**
     * @return the time in milliseconds since the workout started, minus the training advance
     */
    public Long getTotalMillis() {
        // Negative during the pre-workout countdown, for example -14000 at -14.
        return currentTime * MILLIS;
    }

    public void skipCircuit() {
        CSApplication.getApp().getAudioUtils().stopAudioCues();

        int freq = getCircuitFrequency();
        // Shifts the whole window one frequency later; for example, with freq 300 a warning, start
        // and finish of 255, 300 and 360 become 555, 600 and 660. If the shifted circuit would not
        // finish before the workout, all three are set to 0, which is behind the clock once the
        // workout is under way.
        if (circuitFinishTime + freq < workoutFinishTime) {
            circuitStartTime += freq;
            circuitWarningTime += freq;
            circuitFinishTime += freq;
        } else {
            circuitStartTime = circuitWarningTime = circuitFinishTime = 0;
        }
    }

    public void resetWarning() {
        CSApplication.getApp().getAudioUtils().stopAudioCues();
        // Puts the warning one second in the past, so onCircuitWarningStarted is not fired again
        // but the next tick continues the warning countdown. Example: at 100 the warning is 99,
        // start 144 and finish 204, and the tick at 101 reports 43000 ms.
        circuitWarningTime = currentTime - 1;
        circuitStartTime = circuitWarningTime + CIRCUIT_ADVANCE;
        circuitFinishTime = circuitStartTime + CIRCUIT_DURATION;
    }

    public void resetCircuit() {
        CSApplication.getApp().getAudioUtils().stopAudioCues();
        if (currentTime + CIRCUIT_DURATION < workoutFinishTime) {
            // Places the window so that the circuit started one second ago, and the next tick runs
            // the circuit countdown without firing onCircuitStarted again. Example: at 100 the
            // warning is 54, start 99 and finish 159, and the tick at 101 reports 58000 ms.
            circuitWarningTime = currentTime - CIRCUIT_ADVANCE - 1;
            circuitStartTime = circuitWarningTime + CIRCUIT_ADVANCE;
            circuitFinishTime = circuitStartTime + CIRCUIT_DURATION;
        } else {
            circuitStartTime = circuitWarningTime = circuitFinishTime = 0;
        }
    }

    public void setOnWorkoutTimerListener(WorkoutTimerListener listener) {
        this.listener = listener;
    }

    public boolean isStarted() {
        // True from start until stop; pausing does not change it.
        return tickTimer != null;
    }

    public interface WorkoutTimerListener {
        /**
         * @param millisLeft milliseconds left in the circuit
         */
        void onCircuitTimerTick(long millisLeft);

        /**
         * @param millisLeft milliseconds left until the warning disappears
         */
        void onCircuitWarningTimerTick(long millisLeft);

        /**
         * circuit has started
         */
        void onCircuitStarted();

        /**
         * circuit warning has been shown
         */
        void onCircuitWarningStarted();

        /**
         * circuit warning has ended
         */
        void onCircuitWarningFinished();

        /**
         * circuit has ended (duration of the actual circuit, not the warning)
         */
        void onCircuitFinished();

        /**
         * @param millisLeft milliseconds left until the workout starts
         */
        void onPreWorkoutTimerTick(long millisLeft);

        /**
         * @param millisLeft milliseconds left until the workout ends
         */
        void onWorkoutTimerTick(long millisLeft);

        /**
         * workout has finished
         */
        void onWorkoutFinished();

        /**
         * workout has started
         */
        void onWorkoutStarted();
    }
}
