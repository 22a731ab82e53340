package com.brirolio.cardiosurprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.brirolio.cardiosurprise.activity.WorkoutTimerActivity;
import com.brirolio.cardiosurprise.controller.WorkoutTimer;
import com.brirolio.cardiosurprise.server.BackendServer;
import com.brirolio.cardiosurprise.utils.DBHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * What Robolectric, the app's host here, gives the app: the backend replacement at the address of
 * the cardiosurprise.server setting, the Play billing binding and media info for the sounds.
 * Used by the start and the tests.
 */
public final class Host {

    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private Host() {
    }

    public static BillingServiceStandIn setUp() throws Exception {
        // ORMLite keeps its open helper in a static that outlives each test's application.
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DBHelper.class).close();
        OpenHelperManager.setHelper(null);
        String url = System.getProperty("cardiosurprise.server");
        if (url != null) {
            BackendServer.start(URI.create(url).getPort());
        }
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BillingServiceStandIn billing = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    /** The backend replacement that setUp started, for a test to change one answer. */
    public static HttpServer backend() throws Exception {
        return BackendServer.start(URI.create(System.getProperty("cardiosurprise.server")).getPort());
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that the given one started last, with the Intent it was started with. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /**
     * Opens the workout timer screen with the Intent its caller started. The app's WorkoutTimer
     * ticks on a java.util.Timer: it is held paused while the screen starts it and cancelled before
     * the screen resumes, so that the test ticks it (tick, which leaves the main looper alone).
     */
    public static ActivityController<WorkoutTimerActivity> openWorkoutTimer(Intent intent)
            throws Exception {
        WorkoutTimer timer = CSApplication.getApp().getWorkoutTimer();
        timer.pause();
        ActivityController<WorkoutTimerActivity> c =
                Robolectric.buildActivity(WorkoutTimerActivity.class, intent).create();
        ((Timer) field(timer, "tickTimer")).cancel();
        c.start().postCreate(null).resume().visible();
        idle();
        return c;
    }

    public static void tick(int n) throws Exception {
        Method tick = WorkoutTimer.class.getDeclaredMethod("onTimerTick");
        tick.setAccessible(true);
        for (int i = 0; i < n; i++) tick.invoke(CSApplication.getApp().getWorkoutTimer());
    }

    public static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks end and their results reach the main looper. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Names of the rows an expandable list shows: groups, and the children of expanded ones. */
    public static List<String> names(ExpandableListView list) {
        idle();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvItemName)).getText().toString());
        }
        return names;
    }

    public static View row(ExpandableListView list, String name) {
        int index = names(list).indexOf(name);
        assertTrue(name + " not shown", index >= 0);
        return list.getChildAt(index);
    }

    public static CheckBox box(ExpandableListView list, String name) {
        return row(list, name).findViewById(R.id.cbSelected);
    }

    /** The texts of the shown text views under a view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
