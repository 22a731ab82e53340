/*
 * Robolectric tests that drive the app as a guest or registered user into settings, the
 * how-it-works list, the sharing overlay and the posts made after a finished workout. Each test
 * starts from Host.setUp() with SocialAuthAdapter reset. The tests sign a provider in by handing
 * SocialAuthAdapter a Profile, and read back what the app sent through getLastPosted. The helpers
 * chain: skipToHome or register reach Home, open clicks a Home entry by its label and takes the
 * started activity, and finishWorkout runs a one-minute workout to its end. posts() then steps the
 * main looper to collect every post in order.
 */
package com.brirolio.cardiosurprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ToggleButton;

import com.brirolio.cardiosurprise.activity.HomeActivity;
import com.brirolio.cardiosurprise.activity.HowItWorksActivity;
import com.brirolio.cardiosurprise.activity.ProfileActivity;
import com.brirolio.cardiosurprise.activity.RegistrationActivity;
import com.brirolio.cardiosurprise.activity.SettingsActivity;
import com.brirolio.cardiosurprise.activity.SharingOverlayActivity;
import com.brirolio.cardiosurprise.activity.WorkoutCompleteActivity;
import com.brirolio.cardiosurprise.activity.WorkoutTimerActivity;
import com.brirolio.cardiosurprise.model.Frequency;
import com.brirolio.cardiosurprise.model.PersonalProgress;
import com.brirolio.cardiosurprise.model.Workout;
import com.brirolio.cardiosurprise.server.BackendServer;
import com.brirolio.cardiosurprise.utils.PrefsUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Settings, how it works, the sharing overlay and the posts after a workout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHowItWorksSharingTest {

    /**
     * Completion text for a user who skipped registration, shown as Guest; posts and the overlay's
     * message are compared with it exactly.
     */
    private static final String DONE = "Guest just finished a Cardio Surprise workout!";
    /**
     * Expected second post when a workout takes endurance from 899 to 900 minutes.
     */
    private static final String MEDAL = "Guest earned the BRONZE medal in endurance with Cardio Surprise!";

    /**
     * Signed-in profiles and last posts live in SocialAuthAdapter, so it is cleared before and
     * after each test and nothing carries into the next one.
     */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        SocialAuthAdapter.reset();
    }

    @After
    public void tearDown() {
        SocialAuthAdapter.reset();
    }

    @Test
    public void settingsTogglesAreStoredAndSocialTogglesNeedSignIn() {
        HomeActivity home = skipToHome();
        SettingsActivity settings = open(home, R.string.str_settings, SettingsActivity.class);
        // The four cue settings start on, so one click each turns them off; the assertion below
        // checks all four in the stored preferences.
        for (int id : new int[] {R.id.tbWhistle, R.id.tbVibrate, R.id.tbFlashing, R.id.tbVoice}) {
            settings.findViewById(id).performClick();
        }
        PrefsUtils prefs = CSApplication.getApp().getPrefsUtils();
        assertFalse(prefs.isWhistleEnabled() || prefs.isVibrateEnabled() || prefs.isFlashingEnabled() || prefs.isVoiceEnabled());

        // Every provider other than FACEBOOK is mapped to the Twitter toggle. A click with no
        // profile must leave the toggle and its preference off; after signing in, the same click
        // must check it.
        for (Provider provider : Provider.values()) {
            ToggleButton toggle = settings.findViewById(provider == Provider.FACEBOOK ? R.id.tbFacebook : R.id.tbTwitter);
            toggle.performClick();
            assertFalse(toggle.isChecked() || (provider == Provider.FACEBOOK ? prefs.isFacebookEnabled() : prefs.isTwitterEnabled()));
            SocialAuthAdapter.setSignedInProfile(provider, new Profile());
            toggle.performClick();
            assertTrue(toggle.isChecked());
        }
        // Both networks are on after the loop, and a further click on Twitter turns it off again,
        // so signing in does not lock a toggle on.
        assertTrue(prefs.isFacebookEnabled() && prefs.isTwitterEnabled());
        ((ToggleButton) settings.findViewById(R.id.tbTwitter)).performClick();
        assertFalse(prefs.isTwitterEnabled());

        // A fresh settings screen reads the stored state back: voice stays off and Facebook stays
        // on.
        settings = open(home, R.string.str_settings, SettingsActivity.class);
        assertFalse(((ToggleButton) settings.findViewById(R.id.tbVoice)).isChecked());
        assertTrue(((ToggleButton) settings.findViewById(R.id.tbFacebook)).isChecked());
    }

    @Test
    public void profileLinkOnlyForUsersRegisteredByForm() {
        HomeActivity home = skipToHome();
        SettingsActivity settings = open(home, R.string.str_settings, SettingsActivity.class);
        // A guest who skipped registration gets no profile link in settings.
        assertEquals(View.GONE, settings.findViewById(R.id.tvRegLogin).getVisibility());

        home.findViewById(R.id.tvRegLogin).performClick();
        RegistrationActivity registration = Host.next(home, RegistrationActivity.class);
        // A Twitter sign-in whose account the server can't create leaves no social login behind.
        Profile profile = new Profile();
        profile.setFirstName("Bea");
        SocialAuthAdapter.setSignedInProfile(Provider.TWITTER, profile);
        // The backend is down only for the Twitter attempt, and finally brings it back even when
        // the wait times out, so the form registration below can reach it.
        BackendServer.setDown(true);
        try {
            registration.findViewById(R.id.ll_twitter_button).performClick();
            String error = registration.getString(R.string.str_register_error);
            // The error arrives in a dialog, so the test waits until the latest dialog's window
            // holds the register-error text.
            Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(error));
        } finally {
            BackendServer.setDown(false);
        }
        ((EditText) registration.findViewById(R.id.edtUsername)).setText("Ann");
        ((EditText) registration.findViewById(R.id.edtEmail)).setText("ann" + System.nanoTime() + "@example.org");
        ((EditText) registration.findViewById(R.id.edtPassword)).setText("secret");
        // A form registration makes the link visible, and the link opens ProfileActivity.
        home = register(registration, R.id.btnCreateAccount);
        settings = open(home, R.string.str_settings, SettingsActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tvRegLogin).getVisibility());
        settings.findViewById(R.id.tvRegLogin).performClick();
        Host.next(settings, ProfileActivity.class);

        // The same Twitter profile now registers with the backend up, from a fresh registration
        // screen; a social registration hides the link again.
        SocialAuthAdapter.setSignedInProfile(Provider.TWITTER, profile);
        home = register(Host.open(RegistrationActivity.class, null), R.id.ll_twitter_button);
        settings = open(home, R.string.str_settings, SettingsActivity.class);
        assertEquals(View.GONE, settings.findViewById(R.id.tvRegLogin).getVisibility());
    }

    @Test
    public void howItWorksShowsTheBackendSectionsWithTheFirstExpanded() {
        HowItWorksActivity howItWorks = open(skipToHome(), R.string.str_how_it_works, HowItWorksActivity.class);
        ExpandableListView sections = howItWorks.findViewById(R.id.lvItems);
        // The list has no adapter until the sections arrive, so the test waits for one and then
        // idles before reading the expansion state.
        Host.waitFor(() -> sections.getExpandableListAdapter() != null);
        Host.idle();
        assertEquals(4, sections.getExpandableListAdapter().getGroupCount());
        assertTrue(sections.isGroupExpanded(0));
        assertFalse(sections.isGroupExpanded(1));
        // Texts run in list order. Group 0 is expanded, so index 0 is its title, index 1 its child
        // and index 2 the next group's title.
        List<String> texts = Host.texts(sections);
        assertEquals(Arrays.asList("Build your workout", "Surprise circuits"), Arrays.asList(texts.get(0), texts.get(2)));
        assertTrue(texts.get(1).startsWith("Pick the target areas"));
    }

    @Test
    public void howItWorksWithoutBackendShowsTheNetworkError() throws Exception {
        HomeActivity home = skipToHome();
        // The backend goes silent for this request only: it drops the connection unanswered.
        HttpServer server = Host.backend();
        String path = BackendServer.SERVICE_PATH + "getHowItWorks";
        // The handler closes each exchange without a response, so the app's request to
        // getHowItWorks fails.
        server.createContext(path, HttpExchange::close);
        try {
            open(home, R.string.str_how_it_works, HowItWorksActivity.class);
            String error = home.getString(R.string.str_network_error);
            Host.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Removing the context in finally keeps this handler from answering later requests to
            // the same path.
            server.removeContext(path);
        }
    }

    @Test
    public void sharingOverlayPostsOnceAndReportsFailedSignIn() throws Exception {
        WorkoutTimerActivity workout = finishWorkout();
        WorkoutCompleteActivity complete = Host.next(workout, WorkoutCompleteActivity.class);
        SharingOverlayActivity overlay = Host.next(complete, SharingOverlayActivity.class);

        SocialAuthAdapter.setSignedInProfile(Provider.FACEBOOK, new Profile());
        overlay.findViewById(R.id.ll_facebook_button).performClick();
        // Signed into Facebook, one tap posts the completion text.
        assertEquals(DONE, SocialAuthAdapter.getLastPosted(Provider.FACEBOOK));
        // After the reset the same overlay refuses a second post: it shows alreadySharedFacebook
        // and nothing is sent, so the overlay itself remembers that it has shared.
        SocialAuthAdapter.reset();
        SocialAuthAdapter.setSignedInProfile(Provider.FACEBOOK, new Profile());
        overlay.findViewById(R.id.ll_facebook_button).performClick();
        assertEquals(overlay.getString(R.string.alreadySharedFacebook), ShadowToast.getTextOfLatestToast());
        assertNull(SocialAuthAdapter.getLastPosted(Provider.FACEBOOK));

        // With no Twitter profile the sign-in fails. The test idles before checking, and
        // showedToast matches any toast shown, not only the latest.
        overlay.findViewById(R.id.ll_twitter_button).performClick();
        Host.idle();
        assertTrue(ShadowToast.showedToast(overlay.getString(R.string.sharing_error)));
        assertNull(SocialAuthAdapter.getLastPosted(Provider.TWITTER));
        // Once signed in, the same button posts the completion text.
        SocialAuthAdapter.setSignedInProfile(Provider.TWITTER, new Profile());
        overlay.findViewById(R.id.ll_twitter_button).performClick();
        assertEquals(DONE, SocialAuthAdapter.getLastPosted(Provider.TWITTER));
    }

    @Test
    public void workoutWithFacebookTwitterOrBothPostsCompletionAndMedal() throws Exception {
        // Three rounds: Facebook only, Twitter only, and both, taken from Provider.values().
        for (List<Provider> on : Arrays.asList(Arrays.asList(Provider.FACEBOOK), Arrays.asList(Provider.TWITTER),
                Arrays.asList(Provider.values()))) {
            SocialAuthAdapter.reset();
            for (Provider provider : on) {
                SocialAuthAdapter.setSignedInProfile(provider, new Profile());
            }
            PrefsUtils prefs = CSApplication.getApp().getPrefsUtils();
            prefs.setFacebookEnabled(on.contains(Provider.FACEBOOK));
            prefs.setTwitterEnabled(on.contains(Provider.TWITTER));
            // 899 minutes trained: one more minute earns the bronze endurance medal (15 hours).
            PersonalProgress progress = CSApplication.getApp().getProgressUtils().getProgress();
            // Each round restarts at 899 minutes, so each one-minute workout crosses 900 again and
            // earns the bronze medal anew.
            progress.setEnduranceMinutes(899);
            CSApplication.getApp().getProgressUtils().saveProgress(progress);
            CSApplication.getApp().getProgressUtils().resetProgressAdvance();

            finishWorkout();
            // Each provider that is on must get the completion post and then the medal post, in
            // that order; providers left off are not checked.
            Map<Provider, List<String>> posts = posts();
            for (Provider provider : on) {
                assertEquals(Arrays.asList(DONE, MEDAL), posts.get(provider));
            }
        }
        // A later workout earns no medal again: advances count from the workout's start.
        SocialAuthAdapter.reset();
        // Progress is now 900 from the last round and both preferences are still on. The next
        // workout reaches 901 without crossing a medal line, so Twitter gets only the completion
        // post.
        SocialAuthAdapter.setSignedInProfile(Provider.TWITTER, new Profile());
        finishWorkout();
        assertEquals(Arrays.asList(DONE), posts().get(Provider.TWITTER));
    }

    private static HomeActivity skipToHome() {
        // The skip button makes the user a guest and leads to Home.
        RegistrationActivity registration = Host.open(RegistrationActivity.class, null);
        registration.findViewById(R.id.ll_skip_button).performClick();
        return Host.next(registration, HomeActivity.class);
    }

    /** Registers with the button, then lets the success dialog lead home. */
    private static HomeActivity register(RegistrationActivity registration, int button) {
        PrefsUtils prefs = CSApplication.getApp().getPrefsUtils();
        // The session id changes only once the server answers, so it is read before the click and
        // then polled.
        String before = prefs.getSessionId();
        registration.findViewById(button).performClick();
        Host.waitFor(() -> !prefs.getSessionId().equals(before));
        // Moving the paused main looper's clock on two seconds lets the success dialog's delayed
        // step run before Home is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return Host.next(registration, HomeActivity.class);
    }

    private static <T extends Activity> T open(HomeActivity home, int button, Class<T> cls) {
        ArrayList<View> views = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches every view whose text contains the label, ignoring case;
        // the first match is clicked, and get(0) throws when none matches.
        home.getWindow().getDecorView().findViewsWithText(views, home.getString(button), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        return Host.next(home, cls);
    }

    /** A skipped user's one-minute workout, ticked to its end. */
    private static WorkoutTimerActivity finishWorkout() throws Exception {
        // Skipping registration first makes the workout run for a guest, whose name appears in the
        // posts.
        RegistrationActivity registration = Host.open(RegistrationActivity.class, null);
        registration.findViewById(R.id.ll_skip_button).performClick();
        Workout workout = new Workout();
        workout.setDuration(1);
        // The first stored Frequency is used; the empty lists give the workout no target areas and
        // no equipment.
        workout.setFrequency(CSApplication.getApp().getDbUtils().getAll(Frequency.class).get(0));
        workout.setTargetArea(new ArrayList<>());
        workout.setAccessory(new ArrayList<>());
        WorkoutTimerActivity activity = Host.openWorkoutTimer(new Intent(registration, WorkoutTimerActivity.class)
                .putExtra(WorkoutTimerActivity.EXTRA_WORKOUT, workout)).get();
        // The timer only moves when ticked, so one second is ticked at a time until the activity
        // finishes; the loop never ends if it doesn't.
        while (!activity.isFinishing()) {
            Host.tick(1);
        }
        return activity;
    }

    /** Runs the main looper task by task, collecting each new post to each network. */
    private static Map<Provider, List<String>> posts() {
        // EnumMap keeps providers in declaration order and gets an empty list for each provider
        // below, even when nothing was posted.
        Map<Provider, List<String>> posts = new EnumMap<Provider, List<String>>(Provider.class);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 500 tasks are run, so a looper that never goes idle cannot hang the test.
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            looper.runOneTask();
            for (Provider provider : Provider.values()) {
                List<String> sent = posts.computeIfAbsent(provider, p -> new ArrayList<String>());
                String post = SocialAuthAdapter.getLastPosted(provider);
                // getLastPosted holds only the latest post, so a post is recorded only when it
                // differs from the last one recorded. If DONE shows after the third task and MEDAL
                // after the seventh, the list reads [DONE, MEDAL]. Two identical posts in a row
                // count once.
                if (post != null && (sent.isEmpty() || !post.equals(sent.get(sent.size() - 1)))) {
                    sent.add(post);
                }
            }
        }
        return posts;
    }
}
