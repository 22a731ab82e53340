/*
 * Signs a user in with email and password. The form is checked, the password is salted with the
 * email, and a LoginTask sends the user; its callback opens the home screen or shows an error on
 * the UI thread. A second button asks RemindPasswordTask to send a password reminder for the
 * entered email. Both back paths lead to the registration screen.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.dialogs.CSAlertDialog;
import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.tasks.LoginTask;
import com.brirolio.cardiosurprise.tasks.NetworkTaskListener;
import com.brirolio.cardiosurprise.tasks.RemindPasswordTask;
import com.brirolio.cardiosurprise.utils.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {

    public static final String TAG = LoginActivity.class.getSimpleName();

    private EditText edtEMail;
    private EditText edtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initControls();
    }

    private void initControls() {
        edtEMail = (EditText) findViewById(R.id.edtEmail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
    }

    /**
     * The salted password is computed from both fields before any check runs. If either field is
     * empty, nothing is sent and "Fill all fields" is shown.
     */
    public void btnLoginClick(View view) {
        String password = edtPassword.getText().toString();
        String email = edtEMail.getText().toString();

        User user = new User();
        user.setEmail(email);
        user.setPassword(TextUtils.saltedPassword(password,email));

        if(!android.text.TextUtils.isEmpty(edtEMail.getText().toString()) && !android.text.TextUtils.isEmpty(edtPassword.getText().toString()) ) {
                if(! isEmailValid(user.getEmail())){
                    CSAlertDialog alert = new CSAlertDialog(LoginActivity.this, "EMail is not valid");
                    alert.show();
                }else{
                    // Only complete input with a valid email reaches the network task, tagged with
                    // type "native".
                    user.setType("native");
                    loginUser(user);
                }
        } else {
            CSAlertDialog alert = new CSAlertDialog(LoginActivity.this, "Fill all fields");
            alert.show();
        }

    }

    /**
     * Finishing after starting home keeps the login screen out of the back stack.
     */
    private void startHomeScreen() {
        // start new one
        Intent iHome = new Intent(LoginActivity.this, HomeActivity.class);
        startActivity(iHome);
        // finish current activity
        finish();
    }

    private void loginUser(User user) {
        // The result is handled on the UI thread. Not sent means a network error, sent but not ok
        // means wrong email or password, and ok opens the home screen.
        LoginTask loginTask = new LoginTask(this, new NetworkTaskListener() {

            @Override
            public void OnTaskCompleted(final NetworkResult result) {
                Runnable rComplete = new Runnable() {
                    @Override
                    public void run() {
                        if(!result.isSent()) {
                            showError(R.string.str_network_error);
                        } else {
                            if(result.isOk()) {
                                startHomeScreen();
                            } else {
                                showError(R.string.str_wrong_email_or_password);
                            }
                        }
                    }
                };
                runOnUiThread(rComplete);
            }
        }, user);
        loginTask.execute();
    }

    private void showError(int stringId) {
        String msg = getResources().getString(stringId);
        (new CSAlertDialog(LoginActivity.this, msg)).show();
    }

    /**
     * Checks against the platform's built-in email pattern.
     */
    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private static boolean isEmailValid(String email){
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if(matcher.matches()){
            isValid = true;
        }
        return isValid;
    }

    /**
     * Only the email field is used. An invalid email shows an alert, and no request is sent.
     */
    public void btnForgotPasswordClicked(View v){
        final User user = new User();
        String email = edtEMail.getText().toString();

        user.setEmail(email);

        if(! isEmailValid(user.getEmail())){

            CSAlertDialog alert = new CSAlertDialog(LoginActivity.this, "EMail is not valid");
            alert.show();

        }else{
            new RemindPasswordTask(this, new NetworkTaskListener() {
                @Override
                public void OnTaskCompleted(NetworkResult result){
                    // A null result, or any response code other than 200, is reported as not sent.
                    if (result!=null && result.getHttpResponseCode() == 200){
                        Log.d("Login", result.getStatus() );

                        String msg = getResources().getString(R.string.str_password_sent);
                        new CSAlertDialog(LoginActivity.this, msg).show();

                    }else{
                        String msg = getResources().getString(R.string.str_password_not_sent);
                        new CSAlertDialog(LoginActivity.this, msg).show();
                    }
                }
            }, user).execute();
        }


    }

    /**
     * Opens registration and closes this screen.
     */
    public void btnTitleBackClicked(View v){
        startRegisterActivity();
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes this activity, and then registration is opened.
        super.onBackPressed();
        startRegisterActivity();
    }

    private void startRegisterActivity(){
        Intent iRegistration = new Intent(this, RegistrationActivity.class);
        startActivity(iRegistration);
    }
}
