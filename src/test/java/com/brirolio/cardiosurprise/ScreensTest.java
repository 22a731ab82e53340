/*
 * Opens each screen, dialog and toast under Robolectric and checks its layout against its
 * activity. check() waits for the lists and the loading indicator, then requires that the onClick
 * names set in the layout match exactly the public single-View methods the activity has from
 * com.brirolio classes. Screens are reached by real paths: launch() runs LaunchActivity for three
 * seconds and follows what it starts, and click() finds a view by its declared onClick name and
 * clicks it. The walk table chains these clicks from home. Screens that no click reaches are
 * opened with hand-built Intents that carry extra_workout and extra_circuit.
 */
package com.brirolio.cardiosurprise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.cardiosurprise.activity.*;
import com.brirolio.cardiosurprise.controller.CircuitController;
import com.brirolio.cardiosurprise.controller.UserController;
import com.brirolio.cardiosurprise.dialogs.*;
import com.brirolio.cardiosurprise.model.*;
import com.brirolio.cardiosurprise.utils.DbUtils;
import com.brirolio.cardiosurprise.utils.PausedHandler;
import com.brirolio.cardiosurprise.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.*;
import java.util.function.Predicate;

/**
 * Every screen, dialog and fragment layout opens as the app opens it: the launches, a walk over
 * the screens by their buttons from home, and the dialogs with what their callers give them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test. It resets the static ORMLite helper and rebinds billing, so every
        // test reads the data loaded fresh by its own application.
        Host.setUp();
    }

    @Test
    public void firstLaunchWelcomesAndLoadsTheDataLaterOnesGoHomeOrToRegistration() throws Exception {
        Activity welcome = launch(WelcomeActivity.class);
        check(welcome);
        // btnNextClick is the welcome screen's declared onClick name. Following it must reach the
        // safety screen.
        click(welcome, "btnNextClick");
        check(Host.next(welcome, SafetyRecommendationsActivity.class));

        // The data read at first start: every table filled, every field read, every picture there.
        DbUtils db = CSApplication.getApp().getDbUtils();
        for (Class<?> table : new Class<?>[]{com.brirolio.cardiosurprise.model.Duration.class,
                Frequency.class, Accessory.class, TargetArea.class, Circuit.class}) {
            assertFalse(table.getSimpleName(), db.getAll(table).isEmpty());
        }
        for (com.brirolio.cardiosurprise.model.Duration d : db.getAll(com.brirolio.cardiosurprise.model.Duration.class)) {
            assertTrue(d.getValue() > 0);
        }
        for (Frequency f : db.getAll(Frequency.class)) assertTrue(f.getValue() > 0);
        for (Accessory a : db.getAll(Accessory.class)) assertFalse(a.getName().isEmpty());
        Set<String> areas = new HashSet<String>();
        for (TargetArea area : db.getAll(TargetArea.class)) areas.add(area.getName());
        boolean locked = false;
        for (Circuit c : db.getAll(Circuit.class)) {
            String what = c.getName() + " " + c.getQuickInstructions() + " " + c.getExpandedInstructions();
            // Joining the fields turns any null among them into the text "null", so one contains
            // check covers the name and both instructions together.
            assertFalse(what, what.contains("null") || c.getAccessory() == null);
            assertTrue(c.getName() + " in " + areas, areas.contains(c.getTargetArea()));
            // getImageUri holds asset paths separated by semicolons. open throws if any of them is
            // missing, which fails the test.
            for (String picture : c.getImageUri().split(";")) {
                CSApplication.getApp().getAssets().open(picture).close();
            }
            // At least one circuit must be both a reward and unavailable, so the locked state is
            // covered by the data.
            locked |= c.isReward() && !c.isAvailable();
        }
        assertTrue("a locked reward circuit", locked);

        PrefsUtils prefs = CSApplication.getApp().getPrefsUtils();
        prefs.setFirstLaunch(false);
        // First launch is done and the session id is empty, so the launch is expected to go to
        // registration. After signIn sets a session, it is expected to go home.
        prefs.setSessionId("");
        launch(RegistrationActivity.class);
        signIn();
        check(launch(HomeActivity.class));
    }

    @Test
    public void everyScreenOpensAsItsCallerOpensIt() throws Exception {
        signIn();
        // Holds the latest opened instance of each screen class. Screens reached twice, such as
        // MusicSelectActivity, are replaced, but neither is used as a starting point.
        Map<Class<?>, Activity> open = new HashMap<Class<?>, Activity>();
        open.put(HomeActivity.class, launch(HomeActivity.class));
        // Each row holds a starting class, the onClick name to click and the screen it must start.
        // Order matters: a row's starting class must already be in open from an earlier row.
        Object[][] walk = {
                {HomeActivity.class, "btnMusicClick", MusicSettingsActivity.class},
                {MusicSettingsActivity.class, "ibPlaylistClick", MusicSelectActivity.class},
                {MusicSettingsActivity.class, "ibArtistClick", MusicSelectActivity.class},
                {HomeActivity.class, "btnCircuitShopClick", CircuitShopActivity.class},
                {HomeActivity.class, "btnCircuitLibraryClick", CircuitLibraryActivity.class},
                {HomeActivity.class, "btnProgressClick", ProgressMeterActivity.class},
                {HomeActivity.class, "btnSettingsClick", SettingsActivity.class},
                {SettingsActivity.class, "btnProfileClicked", ProfileActivity.class},
                {HomeActivity.class, "btnHowItWorksClick", HowItWorksActivity.class},
                {HomeActivity.class, "openEarnings", CircuitRewardActivity.class},
                {HomeActivity.class, "btnLoginClicked", RegistrationActivity.class},
                {RegistrationActivity.class, "btnLoginClick", LoginActivity.class},
                {HomeActivity.class, "btnWorkoutClick", WorkoutBuilderActivity.class},
                {WorkoutBuilderActivity.class, "ivTargetAreaClick", SelectWorkoutItemActivity.class},
                {WorkoutBuilderActivity.class, "ivEquipmentClick", SelectWorkoutItemActivity.class},
                {WorkoutBuilderActivity.class, "selectDuration", DurationSelectActivity.class},
                {WorkoutBuilderActivity.class, "selectFrequency", FrequencySelectActivity.class},
                {WorkoutBuilderActivity.class, "btnStartWorkoutClick", WorkoutTimerActivity.class},
        };
        CSApplication.getApp().getWorkoutTimer().pause(); // its java.util.Timer then never ticks
        for (Object[] step : walk) {
            Activity from = open.get(step[0]);
            click(from, (String) step[1]);
            Activity to = Host.next(from, ((Class<?>) step[2]).asSubclass(Activity.class));
            open.put(to.getClass(), to);
            check(to);
        }
        // Stops the held timer once the walk has finished.
        CSApplication.getApp().getWorkoutTimer().stop();

        // Screens that the workout timer's listener and the progress meter start (with the Intents
        // they build), then the info overlays from the rows of the library and the shop.
        Activity timer = open.get(WorkoutTimerActivity.class);
        // The workout comes from the timer screen's own Intent, so the in-circuit and complete
        // screens get the same object the builder sent.
        Workout workout = (Workout) timer.getIntent().getSerializableExtra("extra_workout");
        Circuit circuit = new CircuitController().getRandomCircuit(workout.getTargetArea(), workout.getAccessory());
        Activity inCircuit = Host.open(InCircuitActivity.class, new Intent(timer, InCircuitActivity.class)
                .putExtra("extra_circuit", circuit).putExtra("extra_workout", workout));
        check(inCircuit);
        assertNotNull(inCircuit.findViewById(R.id.seekVol));
        assertNotNull(((ImageView) inCircuit.findViewById(R.id.ivCircuitImage)).getDrawable());
        // The info button must swap the circuit text for its expanded instructions.
        click(inCircuit, "btnLoadCircuitInfo");
        assertEquals(circuit.getExpandedInstructions(),
                ((TextView) inCircuit.findViewById(R.id.tvCircuitText)).getText().toString());

        Activity complete = Host.open(WorkoutCompleteActivity.class,
                new Intent(timer, WorkoutCompleteActivity.class).putExtra("extra_workout", workout));
        check(complete);
        // The complete screen starts the sharing overlay by itself. The message names Ann because
        // signIn set her as the user.
        Activity sharing = Host.next(complete, SharingOverlayActivity.class);
        check(sharing);
        assertTrue(sharing.getIntent().getStringExtra("extra.message").contains("Ann"));

        Activity meter = open.get(ProgressMeterActivity.class);
        check(Host.open(ProgressOverlayActivity.class, new Intent(meter, ProgressOverlayActivity.class)));

        Activity library = open.get(CircuitLibraryActivity.class);
        // isShown skips info buttons that are hidden, so the first visible row's button is
        // clicked.
        find(library.getWindow().getDecorView(), v -> v.getId() == R.id.ibInfo && v.isShown()).performClick();
        Activity circuitInfo = Host.next(library, CircuitInfoOverlayActivity.class);
        check(circuitInfo);
        assertNotNull(((ImageView) circuitInfo.findViewById(R.id.ivImages)).getDrawable());

        Activity shop = open.get(CircuitShopActivity.class);
        find(shop.getWindow().getDecorView(), v -> v.getId() == R.id.ibInfo && v.isShown()).performClick();
        Activity bundleInfo = Host.next(shop, BundleInfoOverlayActivity.class);
        check(bundleInfo);
        assertNotNull(((ImageView) bundleInfo.findViewById(R.id.ivBundleImage)).getDrawable());
    }

    @Test
    public void dialogsShowWhatTheirCallersGiveThem() throws Exception {
        Activity a = Host.open(LoginActivity.class, new Intent(CSApplication.getApp(), LoginActivity.class));
        // Clicking login with every field empty must show the "Fill all fields" dialog.
        click(a, "btnLoginClick");
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Fill all fields"));

        Circuit circuit = CSApplication.getApp().getDbUtils().getAll(Circuit.class).get(0);
        ConfirmDialog confirm = new ConfirmDialog(a);
        confirm.setConfirmText(R.string.str_confirm_exit_workout);
        CircuitWarningDialog warning = new CircuitWarningDialog(a);
        warning.setCircuit(circuit);
        warning.setAlertTime(10);
        AutoDissmissDialog created = new AutoDissmissDialog(a, 2000);
        created.setMessage("Account Created!\nWelcome\nAnn Lee");
        UnlockDialog unlock = new UnlockDialog(a);
        unlock.setCircuitName(circuit.getName());
        PromptDialog prompt = new PromptDialog(a);
        prompt.setDialogMessage("Your name?");
        SuccessRegistrationDialog success = new SuccessRegistrationDialog(a);
        success.setUserNameText("Ann Lee");
        // Each pair holds a dialog and a text it must show. The warning is listed twice, once for
        // its name and quick instructions and once for the alert time 10.
        Object[][] shown = {
                {confirm, a.getString(R.string.str_confirm_exit_workout)},
                {warning, circuit.getName() + "\n" + circuit.getQuickInstructions()},
                {warning, "10"},
                {created, "Ann Lee"},
                {unlock, circuit.getName()},
                {prompt, "Your name?"},
                {success, "Ann Lee"},
                {new CreatingAccountDialog(a), a.getString(R.string.str_creating_account)},
                {new LogonAccountDialog(a), a.getString(R.string.str_logon_to_account)},
        };
        for (Object[] d : shown) {
            ((Dialog) d[0]).show();
            // The dialog's texts are joined with newlines, so an expected text with a newline can
            // match two text views that come one after the other.
            assertTrue(d[1] + "", texts((Dialog) d[0]).contains((String) d[1]));
        }
        assertNotNull(((ImageView) warning.findViewById(R.id.ivCircuit)).getDrawable());
        CSAlertDialog themed = new CSAlertDialog(a, R.style.NoTitleDialog);
        themed.setOkClickListener(v -> themed.dismiss());
        themed.show();
        themed.findViewById(R.id.btnOk).performClick();
        // The OK button's listener dismisses the dialog, which shows that the click reached it.
        assertFalse(themed.isShowing());

        CardioToast toast = new CardioToast(a);
        toast.setText("Saved");
        toast.show();
        // Host.texts skips empty and hidden views, so the toast's layout must show only "Saved".
        assertEquals(Arrays.asList("Saved"), Host.texts(ShadowToast.getLatestToast().getView()));
    }

    @Test
    public void pausedHandlerHoldsMessagesUntilResumed() {
        List<Integer> handled = new ArrayList<Integer>();
        PausedHandler handler = new PausedHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handled.add(msg.what);
            }
        };
        // Pausing before sending means the idle that follows must leave the message queued. The
        // message is handled only after resume.
        handler.pause();
        handler.sendEmptyMessage(1);
        Host.idle();
        assertEquals("[]", handled.toString());
        handler.resume();
        Host.idle();
        assertEquals("[1]", handled.toString());
    }

    private static String texts(Dialog d) {
        return String.join("\n", Host.texts(d.getWindow().getDecorView()));
    }

    private static void signIn() {
        PrefsUtils prefs = CSApplication.getApp().getPrefsUtils();
        prefs.setFirstLaunch(false);
        // Any non-empty session id counts as signed in. Ann is stored as the current user, and
        // later checks look for her name.
        prefs.setSessionId("s");
        User user = new User();
        user.setFirstname("Ann");
        new UserController().setUser(user);
    }

    private static Activity launch(Class<? extends Activity> expected) {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Three seconds on the paused clock covers the splash delay. The earlier launch test needs
        // 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        return Host.next(launch, expected);
    }

    /**
     * Waits for the screen's lists (opening every group) and pictures; each list shows rows (no
     * music library here), each onClick of the layout names a handler of the screen and each
     * handler is named, but workoutItemClick (no row of its kind).
     */
    private static void check(Activity a) {
        View root = a.getWindow().getDecorView();
        List<View> lists = new ArrayList<View>();
        all(root, v -> v instanceof AdapterView, lists);
        for (View v : lists) {
            AdapterView<?> list = (AdapterView<?>) v;
            // Each list is given up to Host.waitFor's 20 seconds to receive an adapter from its
            // background load.
            Host.waitFor(() -> list.getAdapter() != null);
            if (list instanceof ExpandableListView) {
                ExpandableListView groups = (ExpandableListView) list;
                // Expanding every group lays out the child rows too, so the row count and the
                // onClick scan include them.
                for (int g = 0; g < groups.getExpandableListAdapter().getGroupCount(); g++) groups.expandGroup(g);
            }
            Host.idle();
            assertTrue(a + " rows", list.getChildCount() > 0 || a instanceof MusicSelectActivity);
        }
        // When the screen has a loading indicator, the test waits for it to become GONE before
        // reading the handlers of loaded views.
        View progress = a.findViewById(R.id.pbLoading);
        if (progress != null) Host.waitFor(() -> progress.getVisibility() == View.GONE);
        List<View> clickable = new ArrayList<View>();
        all(root, v -> declared(v) != null, clickable);
        Set<String> declared = new TreeSet<String>();
        for (View v : clickable) declared.add(declared(v));
        Set<String> handlers = new TreeSet<String>();
        // getMethods returns public methods, including inherited ones. This makes a base
        // activity's public single-View handlers from com.brirolio count as well.
        for (Method m : a.getClass().getMethods()) {
            if (m.getDeclaringClass().getName().startsWith("com.brirolio")
                    && Arrays.equals(m.getParameterTypes(), new Class<?>[]{View.class})) handlers.add(m.getName());
        }
        handlers.remove("workoutItemClick");
        // The sets must be equal. A handler with no view that names it fails, and so does a layout
        // onClick name with no matching method.
        assertEquals(a.getClass().getSimpleName(), handlers, declared);
    }

    private static String declared(View v) {
        // Reads View's private listener fields. The framework wraps an android:onClick name in a
        // DeclaredOnClickListener that holds mMethodName, and any other listener gives null here.
        Object info = ReflectionHelpers.getField(v, "mListenerInfo");
        Object l = info == null ? null : ReflectionHelpers.getField(info, "mOnClickListener");
        return l != null && l.getClass().getSimpleName().equals("DeclaredOnClickListener")
                ? (String) ReflectionHelpers.getField(l, "mMethodName") : null;
    }

    private static void all(View v, Predicate<View> p, List<View> out) {
        // Depth-first and parent before children, so the views are listed in the order the screen
        // draws them.
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), p, out);
    }

    private static View find(View root, Predicate<View> p) {
        List<View> out = new ArrayList<View>();
        all(root, p, out);
        assertFalse("no such view", out.isEmpty());
        // The first match in tree order is returned, and a search with no match fails the test.
        return out.get(0);
    }

    private static void click(Activity a, String handler) {
        find(a.getWindow().getDecorView(), v -> handler.equals(declared(v))).performClick();
        // Idles so that the screen started by the click is already recorded before Host.next reads
        // it.
        Host.idle();
    }
}
