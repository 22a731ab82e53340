/*
 * Registers a new account on the server in the background while a progress dialog is shown. The
 * server's reply is left in networkResult for the base task to deliver.
 */
package com.brirolio.cardiosurprise.tasks;

import android.content.Context;

import com.brirolio.cardiosurprise.dialogs.CreatingAccountDialog;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.utils.NetworkUtils;

public class CreateAccountTask extends NetworkTask {

    private CreatingAccountDialog dialog;
    private User user;

    public CreateAccountTask(Context context, NetworkTaskListener networkTaskListener, User user){
        super(context, networkTaskListener);
        this.user = user;
    }

    @Override
    protected Void doInBackground(Void... params) {
        NetworkUtils nu = new NetworkUtils();
        // The numeric user id is sent as a string, so 42 becomes "42".
        networkResult = nu.registerUser(user.getType(),user.getFirstname(), user.getLastname(), user.getEmail(), String.valueOf(user.getId()), user.getPassword());
        return null;
    }

    protected void onPreExecute() {
        dialog = new CreatingAccountDialog(context);
        dialog.show();
    }

    protected void onPostExecute(Void params) {
        // Closes the dialog opened in onPreExecute before the base class handles completion.
        dialog.dismiss();
        super.onPostExecute(params);
    }
}
