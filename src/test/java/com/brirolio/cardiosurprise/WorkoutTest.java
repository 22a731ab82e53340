/*
 * Robolectric tests of building a workout from Home, running it on WorkoutTimerActivity through
 * circuit warnings and InCircuitActivity, and the workout-complete screen that follows. Time moves
 * only when a test calls tick, so every expected clock value is a count of ticked seconds.
 * builder() opens the workout builder for a user who skipped registration, and pick() and the
 * arrow buttons set its fields. timer() then starts the workout through Host.openWorkoutTimer.
 * Results of child screens are fed back by hand with receiveResult, and the activity controller is
 * paused and resumed around each InCircuitActivity as the app would.
 */
package com.brirolio.cardiosurprise;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.brirolio.cardiosurprise.activity.*;
import com.brirolio.cardiosurprise.adapter.BaseWorkoutAdapter;
import com.brirolio.cardiosurprise.controller.*;
import com.brirolio.cardiosurprise.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.stream.Collectors;

/** Building a workout from Home, running it, the workout-complete screen. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Each AsyncTask body then runs on the calling thread, so its result is in place when a
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void buildsAWorkoutFromHome() throws Exception {
        Activity b = builder();
        // Each pick returns the rows its picker listed, in order, before any tap.
        assertEquals("[Surprise, 15 minutes, 20 minutes, 30 minutes, 45 minutes, 60 minutes]",
                pick(b, R.id.trDuration, "15 minutes"));
        assertEquals("[Surprise, 3 minutes, 5 minutes, 10 minutes]",
                pick(b, R.id.trFrequency, "5 minutes"));
        pick(b, R.id.trTargetArea, "Surprise", "legs");
        // Equipment offers None, mat and step only.
        assertEquals("[None, mat, step]", // no dumbbells: only a locked circuit uses them
                pick(b, R.id.trEquipment, "mat"));
        // Values shown on the builder after the picks: 15 minutes, every 5, legs, with a mat.
        assertEquals("15 5 LEGS mat", text(b, R.id.tvDuration, R.id.tvFrequency, R.id.tvTargetArea, R.id.tvEquipment));

        // A playlist is stored first; after the three music taps the store holds none, as the
        // comment on the assertion says.
        Playlist earlier = new Playlist();
        earlier.setName("Old");
        app().getDbUtils().create(earlier);
        for (int id : new int[] {R.id.llShuffleMusic, R.id.incMusicSelectAll, R.id.llSelectMusic}) click(b, id);
        assertTrue(prefs().isShuffleEnabled());
        assertEquals("[]", names(app().getDbUtils().getAll(Playlist.class))); // all the device has: none here
        assertEquals("Playlists", text(Host.next(b, MusicSelectActivity.class), R.id.tvMusicSource));
        // No music turns the music preference off, disables the playlist row and unchecks shuffle
        // in one tap.
        click(b, R.id.incNoMusic);
        assertFalse(prefs().isMusicEnabled() || b.findViewById(R.id.llSelectMusic).isEnabled()
                || ((CheckBox) b.findViewById(R.id.cbShuffle)).isChecked());
        // The workout handed to the timer carries exactly what the pickers set.
        assertEquals("15 5 [legs] [mat]", workout(b));
    }

    @Test
    public void surpriseIsThePickersDefaultAndTheArrowsSetTheWorkoutShown() throws Exception {
        Activity b = builder();
        // Opening and closing a picker with no tap keeps its Surprise default.
        pick(b, R.id.trDuration);
        pick(b, R.id.trFrequency);
        // Surprise and None clear the other boxes, and the only box checked can't be cleared.
        pick(b, R.id.trTargetArea, "Surprise", "legs", "arms", "Surprise", "Surprise");
        pick(b, R.id.trEquipment, "mat", "None");
        assertEquals("SURPRISE SURPRISE SURPRISE", text(b, R.id.tvDuration, R.id.tvFrequency, R.id.tvTargetArea));
        // A surprise target area still lists every area after its "?", and None leaves the
        // equipment list empty.
        assertEquals("? ? ?[legs, arms, core, full body] []", workout(b));

        // The arrows step from Surprise: two duration steps give Surprise to 15 to 20 minutes, and
        // one frequency step gives 3 minutes.
        click(b, R.id.btnScrollDuration);
        click(b, R.id.btnScrollDuration);
        click(b, R.id.btnScrollFrequency);
        assertEquals("20 minutes 3 minutes", text(b, R.id.tvDuration, R.id.tvFrequency));
        assertEquals("20 3 ?[legs, arms, core, full body] []", workout(b));
    }

    @Test
    public void runsAWorkoutThroughACircuitToTheCompleteScreen() throws Exception {
        // Registers the media provider of LaunchMusicSettingsTest under "media", so the audio
        // panel has a track to show.
        Robolectric.setupContentProvider(LaunchMusicSettingsTest.MediaLibrary.class, "media");
        Playlist run = new Playlist();
        run.setName("Run"); // one track, "Fast - Run One": its name is much shorter than the panel's row
        app().getDbUtils().create(run);
        Activity b = builder();
        pick(b, R.id.trTargetArea, "Surprise", "full body");
        ActivityController<WorkoutTimerActivity> c = timer(b, 3); // every 10 minutes
        Activity w = c.get();
        // The countdown has not started yet: 15 minutes, every 10, full body, no equipment.
        assertEquals("15 10 full body NONE", text(w, R.id.tfDurationVal, R.id.tfFrequencyVal, R.id.tfTargetVal, R.id.tfEquipmentVal));
        // The countdown is 15 seconds: after 1 tick it reads 14, and 14 more end it with the full
        // 15 minutes on the clock.
        tick(1);
        assertEquals("14", text(w, R.id.tfCountDownText));
        tick(14);
        assertEquals("00 15 00", text(w, R.id.tfHours, R.id.tfMinutes, R.id.tfSeconds));
        // Start cues with the default settings: a 250 ms vibration, the screen dimmed to 0.1 for
        // flashing, and the start whistle.
        assertEquals(250, vibrated());
        assertEquals(0.1f, w.getWindow().getAttributes().screenBrightness, 0);
        assertTrue(played(R.raw.start_whistle));
        assertEquals(R.drawable.workout_play_active, shadowOf(((ImageView) w.findViewById(R.id.ibPlay)).getDrawable()).getCreatedFromResId());
        assertPanelFits(w);

        // 560 seconds into the workout the warning reads 40 seconds, so the first circuit falls at
        // 600 seconds, the 10-minute frequency.
        tick(560);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("Jumping Jacks Starting in 40 seconds", text(warning, R.id.tvCircuit, R.id.tvAlertTime));
        assertTrue(played(R.raw.warning_whistle));
        warning.findViewById(R.id.ibRandomCircuit).performClick(); // next: its warning starts over
        tick(1);
        // The new circuit's warning restarts, and after 1 tick it reads 43 seconds.
        assertEquals("Starting in 43 seconds", text(warning, R.id.tvAlertTime));

        tick(43);
        // The timer screen is paused because InCircuitActivity covers it, as a real start would
        // do.
        c.pause();
        InCircuitActivity ic = Host.next(w, InCircuitActivity.class);
        assertEquals("jumping jacks Jump, spreading arms and legs, then jump back.",
                text(ic, R.id.tvCircuitName, R.id.tvQuickInstructionsText));
        assertNotNull(((ImageView) ic.findViewById(R.id.ivCircuitImage)).getDrawable());
        assertPanelFits(ic);
        click(ic, R.id.ivUpDown);
        assertTrue(text(ic, R.id.tvCircuitText).startsWith("Stand with your feet together"));
        // The circuit lasts 60 seconds: 1 tick shows 59, and 59 more finish it completed.
        tick(1);
        assertEquals("59", text(ic, R.id.tvCircuitTimer));
        tick(59);
        assertTrue(ic.isFinishing() && result(ic).isCircuitCompleted());

        // The result would start a 10-second countdown on a Timer of its own: resumed without it.
        c.resume();
        // 560 + 1 + 43 + 1 + 59 + 236 = 900 seconds, so the circuit's minute runs on the workout
        // clock and the 15 minutes end here.
        tick(236);
        Activity done = Host.next(w, WorkoutCompleteActivity.class);
        // The completed circuit adds 1 agility, and the 15 minutes add 15 endurance minutes.
        assertEquals("1", text(done, R.id.tvAgilityValue));
        assertEquals(15, app().getProgressUtils().getProgress().getEnduranceMinutes());
        // No medal was earned, so there is no circuit to unlock and no earnings tooltip.
        assertFalse(done.findViewById(R.id.trUnlockCircuit).isEnabled() || done.findViewById(R.id.rlEarningsTooltip).isShown());
    }

    @Test
    public void eachFullMinuteOfAWorkoutCountsOnceAcrossItsScreens() throws Exception {
        prefs().setMusicEnabled(false);
        Activity b = builder();
        // One arrow step here plus timer()'s own gives Surprise to 15 to 20 minutes.
        click(b, R.id.btnScrollDuration); // timer() takes it on to 20 minutes
        ActivityController<WorkoutTimerActivity> c = timer(b, 3); // every 10 minutes
        Activity w = c.get();
        // 15 seconds of countdown and 59 of workout: no full minute yet, so endurance stays 0.
        tick(15 + 59); // the countdown, then 59 seconds of the workout
        assertEquals(0, app().getProgressUtils().getProgress().getEnduranceMinutes());
        c.pause().resume(); // left and back
        while (!w.isFinishing()) {
            tick(1);
            // The next started activity is peeked, not taken, so that Host.next can take it when
            // it is a circuit.
            Intent next = shadowOf(w).peekNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(InCircuitActivity.class.getName())) {
                c.pause();
                InCircuitActivity ic = Host.next(w, InCircuitActivity.class);
                while (!ic.isFinishing()) tick(1);
                c.resume();
            }
        }
        // Across the pause, the resume and every circuit screen, the 20 minutes count once each.
        assertEquals(20, app().getProgressUtils().getProgress().getEnduranceMinutes());
    }

    @Test
    public void cuesFollowTheSettingsAndCircuitsCanBeSkippedRenewedPausedOrClosed() throws Exception {
        prefs().setWhistleEnabled(false);
        prefs().setVibrateEnabled(false);
        prefs().setFlashingEnabled(false);
        prefs().setMusicEnabled(false);
        Activity b = builder();
        pick(b, R.id.trTargetArea, "Surprise", "legs");
        pick(b, R.id.trEquipment, "step");
        ActivityController<WorkoutTimerActivity> c = timer(b, 1); // every 3 minutes
        Activity w = c.get();
        // With music off the audio panel has no children.
        assertEquals(0, ((ViewGroup) w.findViewById(R.id.llAudioPanel)).getChildCount());
        // 15 seconds of countdown + 135 of workout: the 45-second warning for the circuit at 180
        // seconds. It plays even with whistles off, while vibration and flashing stay off
        // (brightness -1).
        tick(150);
        assertEquals(0, vibrated());
        assertEquals(-1f, w.getWindow().getAttributes().screenBrightness, 0);
        assertFalse(played(R.raw.start_whistle) || played(R.raw.warning_whistle));
        assertTrue(played(R.raw.fortyfive_second_warning));
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.ibSkipCircuit).performClick();
        assertFalse(warning.isShowing());
        // A skipped circuit's warning is replaced by a new dialog one frequency later.
        tick(180); // skipped: the next circuit's warning comes a frequency later
        assertTrue(ShadowDialog.getLatestDialog() != warning);

        tick(45);
        c.pause();
        InCircuitActivity ic = Host.next(w, InCircuitActivity.class);
        // Ten draws, each checked before the next refresh; every one must be a legs circuit usable
        // with a step.
        for (int i = 0; i < 10; i++, click(ic, R.id.ivRefreshCircuit)) { // not butterfly stretch (mat), lunges (locked)
            assertTrue(asList("standing quadricep stretch", "squat", "calf raises").contains(text(ic, R.id.tvCircuitName)));
        }
        click(ic, R.id.ivPauseButton);
        tick(3);
        click(ic, R.id.ivPauseButton);
        tick(1);
        // After the pause and the refresh the timer reads 58.
        assertEquals("58", text(ic, R.id.tvCircuitTimer)); // a new circuit starts over, paused ticks don't count
        click(ic, R.id.ivSkipCircuit);
        // Skipping asks for a new circuit and does not count as completed.
        assertTrue(ic.isFinishing() && result(ic).isNeedNewCircuit() && !result(ic).isCircuitCompleted());

        // The skip result is handed to the timer screen by hand, as onActivityResult would receive
        // it.
        shadowOf(w).receiveResult(ic.getIntent(), shadowOf(ic).getResultCode(), shadowOf(ic).getResultIntent());
        c.resume(); // a ten-second countdown holds the workout
        assertTrue(app().getWorkoutTimer().isPaused());
        c.pause(); // left while it runs
        // This countdown runs on its own Timer, not on the ticked clock, so real time has to pass;
        // 10.5 seconds outlast its 10, and the workout is still paused.
        Thread.sleep(10500);
        assertTrue(app().getWorkoutTimer().isPaused());
        // Coming back restarts the countdown from 10.
        c.resume(); // and back: it starts over
        assertEquals("10", text(w, R.id.tfCountDownText));
        c.pause();
        click(w, R.id.ibClose);
        // Closing asks first: the workout timer keeps running until the dialog is confirmed, and
        // confirming leads Home and stops it.
        assertTrue(app().getWorkoutTimer().isStarted()); // until confirmed
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        Host.next(w, HomeActivity.class);
        assertFalse(app().getWorkoutTimer().isStarted());
    }

    @Test
    public void workoutCompleteShowsProgressAndTheEarnedMedalAndLeadsOn() throws Exception {
        PersonalProgress p = new PersonalProgress();
        // 899 minutes plus this workout's 15 gives 914, at or past the 900 the medal needs.
        p.setEnduranceMinutes(899); // a minute short of 15 hours, the bronze medal
        p.setAgility(7);
        new ProgressController().saveProgress(p);
        prefs().setMusicEnabled(false);
        // Four frequency steps give a 15-minute frequency, so no circuit falls inside the
        // 15-minute workout.
        Activity w = timer(builder(), 4).get(); // every 15 minutes: no circuit fits
        // 915 = 15 seconds of countdown + 900 of workout.
        tick(915);
        Activity done = Host.next(w, WorkoutCompleteActivity.class);
        assertEquals("15 7 0", text(done, R.id.tvEnduranceValue, R.id.tvAgilityValue, R.id.tvCommitmentValue));
        // Host.field reads the progress meters' tooltip label: +1 on endurance for the medal, none
        // on agility.
        assertEquals("+1", Host.field(done.findViewById(R.id.pmEndurance), "toolTipLabel"));
        assertNull(Host.field(done.findViewById(R.id.pmAgility), "toolTipLabel"));
        assertEquals("YOU EARNED BRONZE IN ENDURANCE: 1 NEW MEDAL", text(done, R.id.tvEarningsText));
        assertEquals("Guest just finished a Cardio Surprise workout!", Host.next(done, SharingOverlayActivity.class)
                .getIntent().getStringExtra(SharingOverlayActivity.EXTRA_MESSAGE));
        // The earned medal enables unlocking a circuit, and the reward screen shows 01.
        assertTrue(done.findViewById(R.id.trUnlockCircuit).isEnabled());
        click(done, R.id.trUnlockCircuit);
        assertEquals("01", text(Host.next(done, CircuitRewardActivity.class), R.id.tvEarningsCount));
        click(done, R.id.trReturnToMenu);
        assertEquals("15", text(Host.next(done, HomeActivity.class), R.id.tvEnduranceValue));
    }

    @Test
    public void aRegularPickClearsNoneAndSurpriseOnlyAndAnyRegularItemCanBeChecked() throws Exception {
        List<ListItem> areas = new ArrayList<ListItem>(app().getDbUtils().getAll(TargetArea.class));
        // The list starts with None and then Surprise. Tapping Surprise, then legs, leaves only
        // legs checked.
        BaseWorkoutAdapter both = new BaseWorkoutAdapter(app(), new ArrayList<ListItem>(areas), true, true, true);
        check(both, 1); // Surprise, after None
        check(both, 2);
        assertEquals("[legs]", names(both.getSelectedItems()));
        // Without those rows legs sits at 0 and is already checked, so tapping arms gives [legs,
        // arms]. Tapping legs twice unchecks and rechecks it, and the order stays the list's.
        BaseWorkoutAdapter plain = new BaseWorkoutAdapter(app(), new ArrayList<ListItem>(areas), true, false, false);
        check(plain, 1); // legs is checked first
        assertEquals("[legs, arms]", names(plain.getSelectedItems()));
        check(plain, 0);
        check(plain, 0);
        assertEquals("[legs, arms]", names(plain.getSelectedItems()));
    }

    /** Taps a row's box as the picker's list shows it. */
    private static void check(BaseWorkoutAdapter adapter, int position) {
        // getView with no recycled view and no parent builds a fresh row each call, so each tap
        // goes to a new row's box.
        adapter.getView(position, null, null).findViewById(R.id.cbItemChecked).performClick();
    }

    private static CSApplication app() {
        return CSApplication.getApp();
    }

    private static com.brirolio.cardiosurprise.utils.PrefsUtils prefs() {
        return app().getPrefsUtils();
    }

    /** Home of a user who skipped registration on an earlier launch; the workout builder. */
    private static Activity builder() {
        // A session id and the anonymous user let Home open directly, as after a skipped
        // registration.
        prefs().setSessionId("skipped");
        new UserController().setUser(User.getAnonymousUser());
        HomeActivity home = Host.open(HomeActivity.class, new Intent(app(), HomeActivity.class));
        click(home, R.id.btnStartWorkout);
        return Host.next(home, WorkoutBuilderActivity.class);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Takes a View, a Dialog or an Activity and searches from the view or its window's decor view.
     * The texts of the ids are joined with single spaces.
     */
    private static String text(Object in, int... ids) {
        View root = in instanceof View ? (View) in
                : (in instanceof Dialog ? ((Dialog) in).getWindow() : ((Activity) in).getWindow()).getDecorView();
        StringJoiner texts = new StringJoiner(" ");
        for (int id : ids) texts.add(((TextView) root.findViewById(id)).getText());
        return texts.toString();
    }

    private static String names(List<? extends ListItem> items) {
        return items.stream().map(ListItem::getText).collect(Collectors.toList()).toString();
    }

    /** Opens a picker, taps rows, goes back; the rows it listed. */
    private static String pick(Activity builder, int id, String... taps) {
        click(builder, id);
        // The picker class follows the row tapped; any other row opens SelectWorkoutItemActivity.
        Class<? extends Activity> cls = id == R.id.trDuration ? DurationSelectActivity.class
                : id == R.id.trFrequency ? FrequencySelectActivity.class : SelectWorkoutItemActivity.class;
        Activity picker = Host.next(builder, cls);
        ListView lv = picker.findViewById(R.id.lvItems);
        List<String> rows = Host.texts(lv);
        for (String tap : taps) {
            // Rows are found by text afresh before each tap, since a tap can change the list. A
            // text not shown makes indexOf -1 and the tap fails.
            lv.getChildAt(Host.texts(lv).indexOf(tap)).performClick();
            Host.idle();
        }
        // The item picker's back button has a different id from the duration and frequency
        // pickers'.
        click(picker, picker instanceof SelectWorkoutItemActivity ? R.id.btnBack : R.id.ibBack);
        // The picker's result reaches the builder only through receiveResult; nothing delivers it
        // otherwise.
        shadowOf(builder).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        Host.idle();
        return rows.toString();
    }

    /** Starts; the workout handed on as "duration frequency areas equipment", ? for a surprise. */
    private static String workout(Activity builder) {
        click(builder, R.id.btnStartWorkout);
        // Reads the Workout that Start put into the intent, without taking the intent off the
        // started list.
        Workout w = (Workout) shadowOf(builder).getNextStartedActivity()
                .getSerializableExtra(WorkoutBuilderActivity.EXTRA_WORKOUT);
        // The "?" for a surprise target area is written right before the list, as in "?[legs,
        // arms, core, full body]".
        return (w.isSurpriseDuration() ? "?" : w.getDuration()) + " "
                + (w.isFrequencySurprise() ? "?" : w.getFrequency().getValue()) + " "
                + (w.isSurpriseTargetArea() ? "?" : "") + names(w.getTargetArea()) + " " + names(w.getAccessory());
    }

    /**
     * Arrows to 15 minutes and a frequency, Start, the timer screen, ticked by the test.
     */
    private static ActivityController<WorkoutTimerActivity> timer(Activity builder, int frequencySteps)
            throws Exception {
        // One arrow step from the Surprise default gives 15 minutes. frequencySteps counts steps
        // from Surprise: 1 gives 3 minutes, 3 gives 10.
        click(builder, R.id.btnScrollDuration);
        for (int i = 0; i < frequencySteps; i++) click(builder, R.id.btnScrollFrequency);
        click(builder, R.id.btnStartWorkout);
        return Host.openWorkoutTimer(shadowOf(builder).getNextStartedActivity());
    }

    private static void tick(int n) throws Exception {
        // Each tick is followed by an idle, so work posted by the tick is done before the test
        // reads the screen.
        Host.tick(n);
        Host.idle();
    }

    /** Each of the audio panel's five buttons and its volume bar shows whole within the screen's width. */
    private static void assertPanelFits(Activity a) {
        // The artist row shows the one track from the media provider.
        assertEquals("Fast - Run One", text(a, R.id.tfArtist));
        int width = a.getResources().getDisplayMetrics().widthPixels;
        for (int id : new int[] {R.id.ibPrevious, R.id.ibPlay, R.id.ibPause, R.id.ibNext, R.id.ibMute, R.id.seekVol}) {
            View v = a.findViewById(id);
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            // The button lies within the screen: a width above 0, a left edge at or past 0, and a
            // right edge at or before the screen width.
            assertTrue(v.getWidth() + " px at " + at[0], v.getWidth() > 0 && at[0] >= 0 && at[0] + v.getWidth() <= width);
            Rect shown = new Rect();
            // The visible part must be as wide as the view, so no parent clips it.
            assertTrue(shown + " of " + v.getWidth() + " px", v.getGlobalVisibleRect(shown) && shown.width() == v.getWidth());
        }
    }

    private static InCircuitResult result(Activity inCircuit) {
        // The result InCircuitActivity set when it finished.
        return (InCircuitResult) shadowOf(inCircuit).getResultIntent().getSerializableExtra(InCircuitActivity.EXTRA_CIRCUIT_RESULT);
    }

    private static boolean played(int raw) throws Exception {
        // Host.field reads the audio helper's private soundPool field, whose shadow records each
        // resource played.
        return shadowOf((SoundPool) Host.field(app().getAudioUtils(), "soundPool")).wasResourcePlayed(raw);
    }

    private static long vibrated() {
        // The vibration length recorded by Robolectric's shadow vibrator; 0 when nothing vibrated.
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }
}
