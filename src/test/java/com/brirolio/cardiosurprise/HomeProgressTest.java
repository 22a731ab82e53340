/*
 * Checks Home, the progress meter and circuit rewards against progress written directly through
 * the app's progress utilities. storeProgress overwrites endurance hours, agility circuits and a
 * commitment start date the given number of weeks back, then saves, and screens opened afterwards
 * read that record. Earnings follow from the medal marks the values cross: endurance 15/50/75,
 * agility 50/150/300 and commitment 5/15/25. Meter drawing is checked by measuring and drawing
 * each ProgressMeterView onto a canvas and reading what its shadow recorded. The reward test
 * registers a new user on the server and polls until the server lists the unlocked circuit.
 */
package com.brirolio.cardiosurprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brirolio.cardiosurprise.activity.*;
import com.brirolio.cardiosurprise.controller.UserController;
import com.brirolio.cardiosurprise.model.*;
import com.brirolio.cardiosurprise.utils.DbUtils;
import com.brirolio.cardiosurprise.utils.NetworkUtils;
import com.brirolio.cardiosurprise.view.ProgressMeterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Home, the progress meter and the circuit rewards its earnings buy, progress stored as the app does. */
@RunWith(RobolectricTestRunner.class)
public class HomeProgressTest {

    private CSApplication app;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = CSApplication.getApp();
        // A user with a first name only; each test sets its own session id because Home's logo
        // depends on it.
        User user = new User();
        user.setFirstname("Ann");
        new UserController().setUser(user);
    }

    @Test
    public void homeShowsNameProgressEarningsLogoAndOpensEachScreen() {
        // An anonymous session makes Home show the anonymous logo and the register/login link.
        app.getPrefsUtils().setSessionId(NetworkUtils.ANONIM_SESSION_ID);
        storeProgress(20, 160, 6);
        // Built through a controller so the same Home can be paused and resumed later in the test.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class)).setup();
        HomeActivity home = controller.get();
        Host.idle();

        assertEquals("Ann's", text(home, R.id.tvUsername));
        // Endurance 20 passes 15, agility 160 passes 50 and 150, and commitment 6 passes 5: four
        // medals, shown as "04".
        assertEquals("04", text(home, R.id.tvEarnings));
        assertEquals(Arrays.asList("20", "160", "6"), Arrays.asList(text(home, R.id.tvEnduranceValue),
                text(home, R.id.tvAgilityValue), text(home, R.id.tvCommitmentValue)));
        // The "+" tooltip equals the full value because storeProgress runs after the app took its
        // baseline.
        assertTrue(drawnTexts(home.findViewById(R.id.pmEndurance)).contains("+20"));
        assertTrue(drawnTexts(home.findViewById(R.id.pmAgility)).contains("+160"));
        assertTrue(drawnTexts(home.findViewById(R.id.pmCommitment)).contains("+6"));
        assertLogo(home, true);

        // A real session id plus pause and resume re-runs Home's check, which swaps in the normal
        // logo and hides the link.
        app.getPrefsUtils().setSessionId("session-1");
        controller.pause().resume();
        assertLogo(home, false);

        View root = home.getWindow().getDecorView();
        // Each row pairs a clickable view with the screen it must start; buttons without a fixed
        // id are found by their label text.
        Object[][] buttons = {
                {home.findViewById(R.id.btnStartWorkout), WorkoutBuilderActivity.class},
                {byText(root, home.getString(R.string.str_music)), MusicSettingsActivity.class},
                {home.findViewById(R.id.btnCircuitShop), CircuitShopActivity.class},
                {byText(root, home.getString(R.string.str_circuit_library)), CircuitLibraryActivity.class},
                {byText(root, home.getString(R.string.str_progress)), ProgressMeterActivity.class},
                {byText(root, home.getString(R.string.str_settings)), SettingsActivity.class},
                {byText(root, home.getString(R.string.str_how_it_works)), HowItWorksActivity.class},
                {home.findViewById(R.id.llEarningsBkg), CircuitRewardActivity.class},
                {home.findViewById(R.id.tvRegLogin), RegistrationActivity.class}};
        // getNextStartedActivity removes each intent as it reads it, so every click is checked
        // against its own launch.
        for (Object[] button : buttons) {
            assertTrue(((View) button[0]).performClick());
            assertEquals(((Class<?>) button[1]).getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void progressMeterShowsValuesMarksNextMedalsAndEarnings() {
        storeProgress(20, 160, 6);
        ProgressMeterActivity meter = openMeter();

        assertEquals("Ann's", text(meter, R.id.tvUsername));
        assertEquals("04", text(meter, R.id.tvEarnings));
        assertEquals(Arrays.asList("20", "160", "6"), Arrays.asList(text(meter, R.id.tvEnduranceValue),
                text(meter, R.id.tvAgilityValue), text(meter, R.id.tvCommitmentValue)));
        // Endurance 20 is past bronze (15), so silver is next; agility 160 is past silver (150),
        // so gold is next; commitment 6 is past bronze (5), so silver is next.
        assertEquals(meter.getString(R.string.str_next_end_silver), text(meter, R.id.tvNextMedalEndurance));
        assertEquals(meter.getString(R.string.str_next_agil_gold), text(meter, R.id.tvNextMedalAgility));
        assertEquals(meter.getString(R.string.str_next_comm_silver), text(meter, R.id.tvNextMedalCommitment));
        // Each meter draws its three mark values and the advance tooltip.
        assertTrue(drawnTexts(meterIn(meter, R.id.progress_endurance))
                .containsAll(Arrays.asList("15", "50", "75", "+20")));
        assertTrue(drawnTexts(meterIn(meter, R.id.progress_agility))
                .containsAll(Arrays.asList("50", "150", "300", "+160")));
        assertTrue(drawnTexts(meterIn(meter, R.id.progress_commitment))
                .containsAll(Arrays.asList("5", "15", "25", "+6")));
        // No category is at its maximum, so no overlay starts.
        assertNull(shadowOf(meter).getNextStartedActivity());

        // A later launch: the labels name the next medal not yet held, with nothing crossed since.
        storeProgress(80, 40, 16);
        // Clearing the advance makes the stored values the baseline. Endurance 80 is past 75 and
        // reads maximum, agility 40 is below 50 and names bronze, and commitment 16 is past 15 and
        // names gold.
        app.getProgressUtils().resetProgressAdvance();
        meter = openMeter();
        assertEquals(Arrays.asList(meter.getString(R.string.str_reached_maximum),
                meter.getString(R.string.str_next_agil_bronze), meter.getString(R.string.str_next_comm_gold)),
                Arrays.asList(text(meter, R.id.tvNextMedalEndurance), text(meter, R.id.tvNextMedalAgility),
                        text(meter, R.id.tvNextMedalCommitment)));

        // Past the gold mark the fill shows its whole picture and no more.
        storeProgress(20, 400, 6);
        meter = openMeter();
        // fill is the decoded drawable's pixel width. The regex requires a draw of progress_fill
        // whose source Rect runs from 0,0 to exactly that width.
        int fill = BitmapFactory.decodeResource(meter.getResources(), R.drawable.progress_fill).getWidth();
        String drawn = draw(meterIn(meter, R.id.progress_agility)).getDescription();
        assertTrue(drawn, drawn.matches("(?s).*progress_fill at [^\n]* taken from Rect\\(0, 0 - " + fill + ", .*"));
    }

    @Test
    public void everyMaximumReachedOpensOverlayAndResetsProgress() {
        // 74 hours (4440 stored minutes) is short of the 75-hour gold endurance.
        storeProgress(74, 300, 25);
        // Agility and commitment are at gold but endurance is not, so no overlay starts.
        ProgressMeterActivity meter = openMeter();
        assertNull(shadowOf(meter).getNextStartedActivity());
        assertEquals("74", text(meter, R.id.tvEnduranceValue));

        // With all three at gold, the meter starts ProgressOverlayActivity and saves progress as
        // zero. The screen then shows zeros, with bronze as the next endurance medal.
        storeProgress(75, 300, 25);
        meter = openMeter();
        Intent overlay = shadowOf(meter).getNextStartedActivity();
        assertEquals(ProgressOverlayActivity.class.getName(), overlay.getComponent().getClassName());
        PersonalProgress stored = app.getProgressUtils().getProgress();
        assertEquals(0, stored.getEnduranceMinutes());
        assertEquals(0, stored.getAgility());
        assertEquals(0, stored.getCommitment());
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(text(meter, R.id.tvEnduranceValue),
                text(meter, R.id.tvAgilityValue), text(meter, R.id.tvCommitmentValue)));
        assertEquals(meter.getString(R.string.str_next_end_bronze), text(meter, R.id.tvNextMedalEndurance));
        // Opens the overlay from the captured intent; its OK button only finishes it.
        Activity shown = Host.open(ProgressOverlayActivity.class, overlay);
        assertTrue(Host.texts(shown.getWindow().getDecorView())
                .contains(shown.getString(R.string.str_reached_maximum)));
        shown.findViewById(R.id.btnOk).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void unlockingRewardSpendsEarningStoresAndPostsCircuit() throws Exception {
        NetworkUtils net = new NetworkUtils();
        // A random address means each run registers a new user, whose session the rewards screen
        // then uses.
        String session = net.registerUser("native", "Ann", "", UUID.randomUUID() + "@example.com",
                null, "secret1").getSessionId();
        app.getPrefsUtils().setSessionId(session);
        // 15 hours reaches the endurance bronze mark, which is one earning, shown as "01".
        storeProgress(15, 0, 0);
        HomeActivity home = Host.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        home.findViewById(R.id.llEarningsBkg).performClick();
        CircuitRewardActivity rewards = Host.next(home, CircuitRewardActivity.class);
        assertEquals("01", text(rewards, R.id.tvEarningsCount));
        ExpandableListView list = rewards.findViewById(R.id.lvCircuits);
        // Expanding core shows its locked circuits, Side Plank and Superman, between the core and
        // full body rows.
        Host.row(list, "core").performClick();
        assertEquals(Arrays.asList("legs", "arms", "core", "Side Plank", "Superman", "full body"),
                Host.names(list));

        // Checking a locked circuit opens a confirmation naming it. No leaves the box unchecked
        // and stores nothing as owned.
        Host.box(list, "Side Plank").performClick();
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Side Plank"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertFalse(Host.box(list, "Side Plank").isChecked());
        assertTrue(owned("Side Plank").isEmpty());

        Host.box(list, "Side Plank").performClick();
        // Yes spends the earning and stores the circuit as owned and available. The circuit leaves
        // the list, and with no earning left the other boxes are disabled.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals("00", text(rewards, R.id.tvEarningsCount));
        assertTrue(owned("Side Plank").get(0).isAvailable());
        assertFalse(Host.names(list).contains("Side Plank"));
        assertFalse(Host.box(list, "Superman").isEnabled());
        storeProgress(50, 0, 0); // a second medal, a second earning
        ((BaseExpandableListAdapter) list.getExpandableListAdapter()).notifyDataSetChanged();
        assertTrue(Host.box(list, "Superman").isEnabled());
        // The unlock reaches the server separately, so the test polls the server's unlocked list
        // and treats a null list as not yet done.
        Host.waitFor(() -> {
            List<String> unlocked = net.getUnlockedCircuits(session).getCircuitNames();
            return unlocked != null && unlocked.contains("Side Plank");
        });
    }

    /** Home, then its progress button, as the user goes. */
    private ProgressMeterActivity openMeter() {
        HomeActivity home = Host.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        byText(home.getWindow().getDecorView(), home.getString(R.string.str_progress)).performClick();
        return Host.next(home, ProgressMeterActivity.class);
    }

    /** Stores progress after the app's progress baseline is taken, so all of it is this session's advance. */
    private void storeProgress(int hours, int circuits, int weeks) {
        // Reads the current record and overwrites only these fields before saving it.
        PersonalProgress progress = app.getProgressUtils().getProgress();
        progress.setEndurance(hours);
        progress.setAgility(circuits);
        long now = System.currentTimeMillis() / 1000;
        // Three last-workout times, 100, 200 and 300 seconds ago.
        progress.setCommitmentLastDates(new ArrayList<Long>(Arrays.asList(now - 100, now - 200, now - 300)));
        // Start date is weeks × 604800 seconds plus one hour back. For example, 6 weeks gives
        // 3632400 seconds, so a whole-week count yields exactly 6.
        progress.setCommitmentStartDate(now - weeks * 604800L - 3600);
        app.getProgressUtils().saveProgress(progress);
    }

    private static void assertLogo(Activity home, boolean anonymous) {
        // Anonymous means the anonymous logo and register link are shown and the normal logo is
        // hidden; a logged-in session is the reverse.
        assertEquals(anonymous, home.findViewById(R.id.ivLogoAnonym).getVisibility() == View.VISIBLE);
        assertEquals(anonymous, home.findViewById(R.id.tvRegLogin).getVisibility() == View.VISIBLE);
        assertFalse(anonymous == (home.findViewById(R.id.ivLogo).getVisibility() == View.VISIBLE));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View meterIn(Activity activity, int containerId) {
        ViewGroup container = activity.findViewById(containerId);
        // The meter must be the container's last child; the instanceof assertion fails if the
        // layout places anything after it.
        View meter = container.getChildAt(container.getChildCount() - 1);
        assertTrue(meter instanceof ProgressMeterView);
        return meter;
    }

    /** The texts a meter draws: its mark labels and its advance tooltip. */
    private static List<String> drawnTexts(View meter) {
        ShadowCanvas shadow = draw(meter);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    private static ShadowCanvas draw(View meter) {
        // Lays the meter out exactly 600 px wide with its height left to the view. It then draws
        // onto a 600×300 bitmap canvas whose shadow records each text and bitmap draw.
        meter.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        meter.layout(0, 0, meter.getMeasuredWidth(), meter.getMeasuredHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        meter.draw(canvas);
        return shadowOf(canvas);
    }

    private static List<Circuit> owned(String name) throws Exception {
        // Owned circuits with this name, whether available or not.
        Map<String, Object> where = DbUtils.where("name", name);
        where.put("owned", true);
        return CSApplication.getApp().getDbUtils().query(Circuit.class, where);
    }
    private static View byText(View view, String text) {
        // Depth-first search for the first TextView whose text equals the label; returns null when
        // none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
