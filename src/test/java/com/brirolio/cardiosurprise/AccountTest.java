/*
 * Robolectric tests that drive the real account screens: form sign-up, social sign-up, skipping,
 * login, password reminders, profile edits and progress syncing. Each test makes a fresh random
 * email, so accounts created on the shared backend never collide between tests. Private helpers
 * chain the screens: registration opens the first screen, signUp fills it, home waits for
 * HomeActivity, and profile goes on through settings. Because server calls finish on background
 * tasks, the tests wait with Host.waitFor on a stored session, a finishing activity or server
 * state rather than asserting right after a click.
 */
package com.brirolio.cardiosurprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirolio.cardiosurprise.activity.HomeActivity;
import com.brirolio.cardiosurprise.activity.LoginActivity;
import com.brirolio.cardiosurprise.activity.ProfileActivity;
import com.brirolio.cardiosurprise.activity.RegistrationActivity;
import com.brirolio.cardiosurprise.activity.SettingsActivity;
import com.brirolio.cardiosurprise.controller.BaseWorkoutTimerListener;
import com.brirolio.cardiosurprise.controller.UserController;
import com.brirolio.cardiosurprise.dialogs.CSAlertDialog;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.PersonalProgress;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.server.BackendServer;
import com.brirolio.cardiosurprise.utils.DbUtils;
import com.brirolio.cardiosurprise.utils.NetworkUtils;
import com.brirolio.cardiosurprise.utils.TextUtils;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** The account jobs against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Clears any signed-in social profile left by an earlier test. The Twitter test depends on
        // no profile being set when it starts.
        SocialAuthAdapter.reset();
    }

    @Test
    public void signUpByFormShowsWelcomeThenHomeWithTheName() {
        String email = email();
        RegistrationActivity reg = signUp(email);
        // The trailing space after the one-word name is part of the expected text. The profile
        // screen shows the same "Ann " for this account.
        assertEquals(asList("Account Created!\nWelcome\nAnn "),
                Host.texts(dialog().getWindow().getDecorView()));
        // The home screen shows the first name as a possessive.
        assertEquals("Ann's", text(home(reg), R.id.tvUsername));
        // Checks that the server accepted pw1, salted with the email exactly as the app salts it.
        assertTrue(loginOk(email, "pw1"));
    }

    @Test
    public void signUpByFormRefusesEmptyFieldInvalidOrTakenEmail() {
        String taken = email();
        account(taken, "pw");
        RegistrationActivity reg = registration();
        // One screen takes three refusals in turn. alert() closes each dialog, so the next check
        // sees a new alert.
        form(reg, "", "a@example.com", "pw", R.id.btnCreateAccount);
        assertEquals("Fill all fields", alert());
        form(reg, "Ann", "ann@", "pw", R.id.btnCreateAccount);
        assertEquals("EMail is not valid", alert());
        form(reg, "Ann", taken, "pw", R.id.btnCreateAccount);
        assertEquals(reg.getString(R.string.str_register_error), alert());
        // None of the three refusals stored a session.
        assertEquals("", session());
    }

    @Test
    public void facebookSignUpRegistersAndOpensHome() {
        // The profile is set before the click, so the Facebook sign-in returns this first name.
        SocialAuthAdapter.setSignedInProfile(Provider.FACEBOOK, signedIn("Fay"));
        RegistrationActivity reg = registration();
        reg.findViewById(R.id.ll_facebook_button).performClick();
        // A non-empty session appears only after the server registration has finished.
        Host.waitFor(() -> !session().isEmpty());
        assertEquals("facebook", user().getType());
        assertEquals("Fay's", text(home(reg), R.id.tvUsername));
    }

    @Test
    public void socialSignUpWithoutProfileShowsToastThenTwitterRegisters() {
        RegistrationActivity reg = registration();
        reg.findViewById(R.id.ll_twitter_button).performClick();
        // Without a signed-in profile the click only shows a toast and stores no session.
        Host.idle();
        assertEquals("sign-in is not available", ShadowToast.getTextOfLatestToast());
        assertEquals("", session());
        SocialAuthAdapter.setSignedInProfile(Provider.TWITTER, signedIn("Tim"));
        reg.findViewById(R.id.ll_twitter_button).performClick();
        Host.waitFor(() -> !session().isEmpty());
        assertEquals("twitter", user().getType());
    }

    @Test
    public void skipGivesAnonymousHome() {
        RegistrationActivity reg = registration();
        reg.findViewById(R.id.ll_skip_button).performClick();
        // Skipping opens home directly, without waiting for the network. The session stored is
        // "skipped".
        HomeActivity home = Host.next(reg, HomeActivity.class);
        assertEquals("skipped", session());
        assertEquals("Guest's", text(home, R.id.tvUsername));
        // The anonymous home shows the anon logo and the register/login link and hides the normal
        // logo.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivLogoAnonym).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.ivLogo).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvRegLogin).getVisibility());
    }

    @Test
    public void logInRestoresNamesAchievementsAndUnlockedCircuits() throws Exception {
        String email = email().replace(".com", ".online"); // a top-level domain of six letters
        // The account and its progress are created straight on the server with the first session.
        // Logging in through the screen must then pull them down.
        String oldSession = account(email, "pw4");
        long now = System.currentTimeMillis() / 1000;
        PersonalProgress progress = new PersonalProgress();
        progress.setEnduranceMinutes(63); // posted as 1.05 hours
        progress.setAgility(7);
        progress.setCommitmentLastDates(new ArrayList<Long>(asList(now - 100, now - 200, now - 300)));
        progress.setCommitmentStartDate(now - 15 * 24 * 3600);
        new NetworkUtils().postAchievements(oldSession, progress);
        // Unlocked circuits are posted as one comma-separated string of names.
        new NetworkUtils().postUnlockedCircuit(oldSession, "Lunges,Superman");

        LoginActivity login = login();
        form(login, null, email, "pw4", R.id.btnLogin);
        Host.waitFor(login::isFinishing);
        // Logging in gives a session different from the one registration returned.
        assertNotEquals(oldSession, session());
        User user = user();
        assertEquals("Ann Lee", user.getFirstname() + " " + user.getLastname());
        HomeActivity home = Host.next(login, HomeActivity.class);
        // Endurance displays as 1 for the 1.05 hours posted, and agility as the 7 that was posted.
        assertEquals(asList("1", "7", "2"), asList(text(home, R.id.tvEnduranceValue),
                text(home, R.id.tvAgilityValue), text(home, R.id.tvCommitmentValue)));
        assertTrue(circuit("Lunges").isAvailable() && circuit("Superman").isAvailable());
        // The stored value comes back as whole minutes: 1.05 hours times 60 is 63.
        assertEquals(63, CSApplication.getApp().getProgressUtils().getProgress().getEnduranceMinutes());
    }

    @Test
    public void logInWithWrongPasswordOrNoServerShowsTheError() throws Exception {
        String email = email();
        account(email, "pw");
        LoginActivity login = login();
        form(login, null, email, "wrong", R.id.btnLogin);
        assertEquals(login.getString(R.string.str_wrong_email_or_password), alert());
        // With the server down, the network-error message appears instead of the credentials
        // message. The finally block brings the server back for later tests.
        BackendServer.setDown(true);
        try {
            form(login, null, email, "pw", R.id.btnLogin);
            assertEquals(login.getString(R.string.str_network_error), alert());
        } finally {
            BackendServer.setDown(false);
        }
        // A server that answers with an empty body.
        HttpServer server = Host.backend();
        HttpContext empty = server.createContext(BackendServer.SERVICE_PATH + "login", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        try {
            form(login, null, email, "pw", R.id.btnLogin);
            assertEquals(login.getString(R.string.str_wrong_email_or_password), alert());
        } finally {
            // Removing the context lets later logins reach the normal handler again.
            server.removeContext(empty);
        }
    }

    @Test
    public void forgotPasswordSendsToKnownEmailOnly() {
        String email = email();
        account(email, "pw");
        LoginActivity login = login();
        // Button 0 only fills the fields. The reminder link is then found by its label text.
        form(login, null, email, "", 0);
        click(login, R.string.str_forgot_password);
        assertEquals(login.getString(R.string.str_password_sent), alert());
        assertEquals(email, BackendServer.lastReminderEmail());
        // A fresh random email is not registered, so the server declines to send.
        form(login, null, email(), "", 0);
        click(login, R.string.str_forgot_password);
        assertEquals(login.getString(R.string.str_password_not_sent), alert());
        // A malformed address is refused on the screen with the validation message.
        form(login, null, "nobody@", "", 0);
        click(login, R.string.str_forgot_password);
        assertEquals("EMail is not valid", alert());
    }

    @Test
    public void profileSavesNameEmailAndPasswordThenNewPasswordLogsIn() {
        String first = email();
        ProfileActivity profile = profile(signUp(first));
        // The profile is pre-filled with the email and the stored name, and the password field is
        // empty.
        assertEquals(asList(first, "Ann ", ""), asList(text(profile, R.id.edtEmail),
                text(profile, R.id.edtUsername), text(profile, R.id.edtPassword)));
        String email = email();
        // The two-word name is saved as first name "Bea" and last name "Lee".
        form(profile, "Bea Lee", email, "pw2", 0);
        click(profile, R.string.save);
        Host.waitFor(profile::isFinishing);
        User user = user();
        assertEquals(asList("Bea", "Lee", email),
                asList(user.getFirstname(), user.getLastname(), user.getEmail()));
        assertTrue(loginOk(email, "pw2"));
    }

    @Test
    public void profileWithEmptyPasswordKeepsThePassword() {
        String email = email();
        ProfileActivity profile = profile(signUp(email));
        // An empty password field leaves the server password unchanged, so pw1 still logs in.
        form(profile, "Bea", email, "", 0);
        click(profile, R.string.save);
        Host.waitFor(profile::isFinishing);
        assertTrue(loginOk(email, "pw1"));
    }

    @Test
    public void progressAndRewardsReachTheServer() throws Exception {
        RegistrationActivity reg = signUp(email());
        String session = session();
        // A reward circuit unlocked while its posting failed: owned and not sent.
        Circuit lunges = circuit("Lunges");
        lunges.setOwned(true);
        lunges.setAvailable(true);
        // The circuit is saved without being marked as sent. Opening home should post it and set
        // the sent flag, which the wait below polls.
        CSApplication.getApp().getDbUtils().createOrUpdate(lunges);
        HomeActivity home = home(reg);
        Host.waitFor(() -> circuit("Lunges").isSent());
        NetworkUtils net = new NetworkUtils();
        assertEquals(asList("Lunges"), net.getUnlockedCircuits(session).getCircuitNames());

        // Calling the timer listener by hand stands for a finished circuit and then a finished
        // workout. The first should raise agility to 1 on the server, and the second should record
        // a positive last commitment date.
        BaseWorkoutTimerListener listener = new BaseWorkoutTimerListener(home.getWindow());
        listener.onCircuitFinished();
        Host.waitFor(() -> net.getAchievements(session).getAchievements().getAgility() == 1);
        listener.onWorkoutFinished();
        Host.waitFor(() -> net.getAchievements(session).getAchievements().getCommitmentData()
                .getLastDates().get(0) > 0);
    }

    private static String email() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    private static boolean loginOk(String email, String password) {
        // Salts the password with the email, the same way the app does before sending it, and
        // reports whether the server accepted it.
        return new NetworkUtils().loginUser(email, TextUtils.saltedPassword(password, email)).isOk();
    }

    private static User user() {
        return new UserController().getUser();
    }

    private static String session() {
        return CSApplication.getApp().getPrefsUtils().getSessionId();
    }

    /** Registers "Ann Lee" on the server as the app does; returns the session. */
    private static String account(String email, String password) {
        return new NetworkUtils().registerUser("native", "Ann", "Lee", email, "0",
                TextUtils.saltedPassword(password, email)).getSessionId();
    }

    private static Profile signedIn(String firstName) {
        Profile profile = new Profile();
        profile.setFirstName(firstName);
        return profile;
    }

    private static Circuit circuit(String name) {
        try {
            // Takes the first circuit with that name, or throws IndexOutOfBoundsException if there
            // is none. The checked SQLException is wrapped so that callers, including waitFor
            // conditions, need no throws clause.
            return CSApplication.getApp().getDbUtils().query(Circuit.class, DbUtils.where("name", name))
                    .get(0);
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opened as the launch and safety screens open it. */
    private static RegistrationActivity registration() {
        return Host.open(RegistrationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class));
    }

    /** Signs up "Ann", password "pw1", on the form; returns it with the success dialog up. */
    private static RegistrationActivity signUp(String email) {
        RegistrationActivity reg = registration();
        form(reg, "Ann", email, "pw1", R.id.btnCreateAccount);
        Host.waitFor(() -> !session().isEmpty());
        return reg;
    }

    private static HomeActivity home(RegistrationActivity reg) {
        // Advances the main looper by two seconds, so delayed work posted after sign-up that leads
        // to home runs before the next activity is fetched.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return Host.next(reg, HomeActivity.class);
    }

    private static LoginActivity login() {
        RegistrationActivity reg = registration();
        // Login is reached from the registration screen's login button, as a user would reach it.
        reg.findViewById(R.id.btnLogin).performClick();
        return Host.next(reg, LoginActivity.class);
    }

    private static ProfileActivity profile(RegistrationActivity reg) {
        HomeActivity home = home(reg);
        click(home, R.string.str_settings);
        SettingsActivity settings = Host.next(home, SettingsActivity.class);
        // For a signed-up user this link on the settings screen opens the profile screen.
        settings.findViewById(R.id.tvRegLogin).performClick();
        return Host.next(settings, ProfileActivity.class);
    }

    /** Fills name (unless null), email and password, then clicks the button (unless 0). */
    private static void form(Activity screen, String name, String email, String password, int button) {
        if (name != null) ((EditText) screen.findViewById(R.id.edtUsername)).setText(name);
        ((EditText) screen.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
        if (button != 0) screen.findViewById(button).performClick();
    }

    private static void click(Activity screen, int label) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches views whose text contains the label, ignoring case, and the
        // first match is clicked. No match throws IndexOutOfBoundsException.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for the alert, closes it with OK and returns its message. */
    private static String alert() {
        // The latest dialog may still be the sign-up success dialog, so the wait requires a
        // CSAlertDialog that is showing.
        Host.waitFor(() -> dialog() instanceof CSAlertDialog && dialog().isShowing());
        String message = ((TextView) dialog().findViewById(R.id.tvMessage)).getText().toString();
        // Closing with OK means a later call waits for a newly shown alert instead of reading this
        // one again.
        dialog().findViewById(R.id.btnOk).performClick();
        return message;
    }

    private static Dialog dialog() {
        // Returns the most recently shown dialog, whether or not it is still open.
        return ShadowDialog.getLatestDialog();
    }
}
