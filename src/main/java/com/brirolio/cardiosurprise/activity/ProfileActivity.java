/*
 * Shows the stored user's email and name for editing and saves changes through UpdateProfileTask.
 * onCreate fills the fields from UserController and leaves the password blank. btnSaveClicked
 * copies the fields onto the user, splits the name, salts any new password and validates, and only
 * then calls updateProfile. The task's outcome is handled on the UI thread: success closes the
 * screen, failure shows a network error.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.controller.UserController;
import com.brirolio.cardiosurprise.dialogs.CSAlertDialog;
import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.tasks.NetworkTaskListener;
import com.brirolio.cardiosurprise.tasks.UpdateProfileTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileActivity extends Activity {
    private EditText edtEMail;
    private EditText edtPassword;
    private EditText edtUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        edtEMail = (EditText) findViewById(R.id.edtEmail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        edtUserName = (EditText) findViewById(R.id.edtUsername);

        User user = new UserController().getUser();
        edtEMail.setText(user.getEmail());
        edtPassword.setText("");
        edtUserName.setText(user.getFirstname() + " "+user.getLastname());
    }

    public void btnTitleBackClicked(View v){
        finish();
    }

    public void btnSaveClicked(View v){
        String password =edtPassword.getText().toString();
        String email = edtEMail.getText().toString();
        String fullName = edtUserName.getText().toString();

        User user = new UserController().getUser();
        user.setEmail(email);
        user.setFullname(fullName);

        // FirstName and lastName are created from FullName
        String[] name = fullName.trim().split("\\s+", 2);
        // "Ann Lee" gives first "Ann" and last "Lee", and "Ann van Lee" last "van Lee". A single
        // word such as "Ann" becomes the first name with an empty last name.
        if(name.length > 1) {
            user.setFirstname(name[0]);
            user.setLastname(name[1]);
        }else{
            user.setFirstname(fullName);
            user.setLastname("");
        }

        // An empty password stays an empty string instead of being salted. A non-empty one goes
        // through saltedPassword together with the email as typed, so the same password with a
        // different email gives a different result.
        user.setPassword(TextUtils.isEmpty(password) ? password
                : com.brirolio.cardiosurprise.utils.TextUtils.saltedPassword(password, email));

        // The user object is already updated at this point, but updateProfile runs only when both
        // email and name are non-empty and the email passes isEmailValid.
        if(TextUtils.isEmpty(edtEMail.getText().toString()) || TextUtils.isEmpty(edtUserName.getText().toString())){
            CSAlertDialog alert = new CSAlertDialog(this, "Please fill at least email and name");
            alert.show();
        }else if(!TextUtils.isEmpty(edtEMail.getText().toString()) && !isEmailValid(user.getEmail())){
            CSAlertDialog alert = new CSAlertDialog(this, "EMail is not valid");
            alert.show();
        }else{
            updateProfile(user);
        }
    }

    private void updateProfile(User user) {
        UpdateProfileTask task = new UpdateProfileTask(this, new NetworkTaskListener() {
            @Override
            public void OnTaskCompleted(NetworkResult result) {
                // Finishing the activity and showing a dialog touch the UI, so the outcome is
                // posted through runOnUiThread.
                Runnable rComplete = new Runnable() {
                    @Override
                    public void run() {
                        if(result.isOk()){
                            finish();
                        }else{
                            showError(R.string.str_network_error);
                        }
                    }
                };

                runOnUiThread(rComplete);
            }
        }, user);
        task.execute();
    }

    /**
     * Loads the message text from string resources and shows it in a CSAlertDialog.
     */
    private void showError(int stringId) {
        String msg = getResources().getString(stringId);
        new CSAlertDialog(this, msg).show();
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

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

}
