/*
 * Creates an account in one of three ways: a native form with email, name and password; a Facebook
 * or Twitter login through SocialAuthAdapter; or skipping with an anonymous user. The form and
 * social paths both build a User and hand it to registerUser, which runs CreateAccountTask. On
 * success it stores the user, the returned session id and the social-login flag, then shows a
 * welcome dialog that opens HomeActivity when it goes away. Skipping stores the anonymous user
 * without any network call.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.controller.UserController;
import com.brirolio.cardiosurprise.dialogs.AutoDissmissDialog;
import com.brirolio.cardiosurprise.dialogs.CSAlertDialog;
import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.tasks.CreateAccountTask;
import com.brirolio.cardiosurprise.tasks.NetworkTaskListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;

public class RegistrationActivity extends Activity {
    public static final String TAG = RegistrationActivity.class.getSimpleName();
    /**
     * Kept as a field because the auth callbacks read the profile and sign out through the same
     * adapter that started the login.
     */
    private SocialAuthAdapter adapter;
    private EditText edtEMail;
    private EditText edtUsername;
    private EditText edtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        initControls();
    }

    private void initControls() {
        edtEMail = (EditText) findViewById(R.id.edtEmail);
        edtUsername = (EditText) findViewById(R.id.edtUsername);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
    }

    /**
     * The adapter is assigned before authorize runs, so it is set by the time onComplete or
     * onError use it.
     */
    private void register(SocialAuthAdapter.Provider provider) {
        adapter = new SocialAuthAdapter(new DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                Log.d(TAG, "Auth completed");

                User user = new User();
                Profile profile = adapter.getUserProfile();

                user.setEmail(profile.getEmail());

                // Profile names are copied only when present, so missing ones keep the new User's
                // defaults. An empty first name then falls back to the full name: a profile with
                // only "Ann Lee" gets first name "Ann Lee".
                if (profile.getFirstName() != null)
                    user.setFirstname(profile.getFirstName());

                if (profile.getLastName() != null)
                    user.setLastname(profile.getLastName());

                if (profile.getFullName() != null)
                    user.setFullname(profile.getFullName());

                if(TextUtils.isEmpty(user.getFirstname())){
                    user.setFirstname(user.getFullname());
                }

                // The account type follows the provider; this screen only passes FACEBOOK or
                // TWITTER.
                if (provider == SocialAuthAdapter.Provider.FACEBOOK) {
                    user.setType("facebook");
                } else if (provider == SocialAuthAdapter.Provider.TWITTER) {
                    user.setType("twitter");
                } else {
                    user.setType("native");
                }

                registerUser(user);
            }

            @Override
            public void onError(SocialAuthError error) {
                Log.e(TAG, error.getMessage());
                Runnable rError = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegistrationActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                };
                runOnUiThread(rError);
                // Signs out of that provider by its enum name, such as "FACEBOOK", after the toast
                // is queued.
                adapter.signOut(RegistrationActivity.this, provider.name());
            }

            // Cancelling or backing out of the login does nothing, leaving the user on this
            // screen.
            @Override
            public void onCancel() {

            }

            @Override
            public void onBack() {

            }
        });

        adapter.authorize(this, provider);
    }

    public void btnCreateAccountClick(View view) {

        String password = edtPassword.getText().toString();
        String email = edtEMail.getText().toString();

        User user = new User();
        user.setEmail(email);
        // The password is salted with the email before validation. Nothing is sent unless all
        // three fields are filled and the email passes isEmailValid.
        String salted = com.brirolio.cardiosurprise.utils.TextUtils.saltedPassword(password, email);
        user.setPassword(salted);
        user.setFirstname(edtUsername.getText().toString());

        if (TextUtils.isEmpty(edtEMail.getText().toString()) || TextUtils.isEmpty(edtUsername.getText().toString())
                || TextUtils.isEmpty(edtPassword.getText().toString())) {
            CSAlertDialog alert = new CSAlertDialog(this, "Fill all fields");
            alert.show();
        } else if (!isEmailValid(user.getEmail())) {
            CSAlertDialog alert = new CSAlertDialog(this, "EMail is not valid");
            alert.show();
        } else {
            // Form sign-ups are always typed "native", which registerUser stores as a non-social
            // login.
            user.setType("native");
            registerUser(user);
        }
    }

    public void btnFacebookLoginClick(View view) {
        register(SocialAuthAdapter.Provider.FACEBOOK);
    }

    public void btnTwitterLoginClick(View view) {
        register(SocialAuthAdapter.Provider.TWITTER);
    }

    private void showSuccessDialog(String text) {
        // Shows a welcome dialog such as "Account Created!\nWelcome\nAnn Lee"; when it dismisses
        // itself, the callback closes it and opens the home screen.
        final AutoDissmissDialog dialog = new AutoDissmissDialog(this, 2000);
        dialog.setOnDialogDissmiss(new AutoDissmissDialog.OnDialogDissmiss() {
            @Override
            public void onDissmiss() {
                dialog.dismiss();
                startHomeScreen();
            }
        });
        dialog.setMessage("Account Created!\nWelcome\n" + text);
        dialog.show();
    }

    /**
     * Finishing removes this screen from the back stack, so Back from home does not return to
     * registration.
     */
    private void startHomeScreen() {
        Intent iHome = new Intent(this, HomeActivity.class);
        startActivity(iHome);
        finish();
    }

    private void registerUser(final User user) {
        CreateAccountTask registerTaks = new CreateAccountTask(this, new NetworkTaskListener() {
            @Override
            public void OnTaskCompleted(NetworkResult result) {
                if (!result.isOk())
                    showErrorDialog();
                else {
                    new UserController().setUser(user);
                    // The session id comes from the server's result and is stored before the
                    // welcome dialog appears.
                    CSApplication.getApp().getPrefsUtils().setSessionId(result.getSessionId());
                    // Only an account the server created marks a social login.
                    CSApplication.getApp().getPrefsUtils().setSocialLogin(!"native".equals(user.getType()));
                    Runnable rComplete = new Runnable() {
                        @Override
                        public void run() {
                            showSuccessDialog(user.getFirstname() + " " + user.getLastname());
                        }
                    };
                    runOnUiThread(rComplete);
                }
            }
        }, user);
        registerTaks.execute();
    }

    /**
     * Called from the task listener, so the dialog is posted to the UI thread before it is shown.
     */
    private void showErrorDialog() {
        Runnable rComplete = new Runnable() {
            @Override
            public void run() {
                String msg = getResources().getString(R.string.str_register_error);
                new CSAlertDialog(RegistrationActivity.this, msg).show();
            }
        };

        this.runOnUiThread(rComplete);
    }

    /**
     * Checks against Android's built-in email address pattern.
     */
    private boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Validate a email address
     *
     * @param email
     *            - email address
     * @return true if valid, otherwise false
     */
    private static boolean isEmailValid(String email) {
        boolean isValid = false;

        // Allows word characters, dots and hyphens before the @, then dot-terminated domain labels
        // and a final part of two or more letters, ignoring case.
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Switches to login and finishes, so registration is not left underneath it.
     */
    public void btnLoginClick(View v) {
        Intent iLogin = new Intent(this, LoginActivity.class);
        startActivity(iLogin);
        finish();
    }

    public void ibSkipClick(View view) {
        // Stores the fixed session id "skipped" and the anonymous user without calling the server,
        // then goes straight home.
        CSApplication.getApp().getPrefsUtils().setSessionId("skipped");
        new UserController().setUser(User.getAnonymousUser());
        startHomeScreen();
    }
}
