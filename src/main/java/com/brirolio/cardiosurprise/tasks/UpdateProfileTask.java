/*
 * Sends the user's edited profile to the server in the background under a progress dialog, and
 * stores the user locally only when the server accepts it.
 */
package com.brirolio.cardiosurprise.tasks;

import android.content.Context;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.controller.UserController;
import com.brirolio.cardiosurprise.dialogs.LogonAccountDialog;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.utils.NetworkUtils;

public class UpdateProfileTask extends NetworkTask {

    private LogonAccountDialog dialog;
    private User user;

    public UpdateProfileTask(Context context, NetworkTaskListener networkTaskListener, User user){
        super(context, networkTaskListener);
        this.user = user;
    }

    @Override
    protected Void doInBackground(Void... params) {
        CSApplication app = CSApplication.getApp();
        NetworkUtils nu = new NetworkUtils();
        // The session id comes from preferences, which a successful LoginTask sets, and not from
        // the User object.
        networkResult = nu.updateProfile(app.getPrefsUtils().getSessionId(), user.getEmail(), user.getFirstname(), user.getLastname(), user.getPassword());
        // A null or failed reply leaves the locally stored user unchanged, though networkResult
        // still reaches the base class.
        if (networkResult != null && networkResult.isOk()) {
            new UserController().setUser(user);
        }
        return null;
    }

    protected void onPreExecute() {
        dialog = new LogonAccountDialog(context);
        dialog.show();
    }

    protected void onPostExecute(Void params) {
        dialog.dismiss();
        super.onPostExecute(params);
    }
}
