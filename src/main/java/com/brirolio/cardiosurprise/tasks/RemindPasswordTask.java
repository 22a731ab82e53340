/*
 * Asks the server to handle a forgotten password for the user's email in the background. The
 * account-creation progress dialog is shown meanwhile, and the reply is stored in networkResult.
 */
package com.brirolio.cardiosurprise.tasks;

import android.content.Context;

import com.brirolio.cardiosurprise.dialogs.CreatingAccountDialog;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.utils.NetworkUtils;

public class RemindPasswordTask extends NetworkTask {

    private CreatingAccountDialog dialog;
    private User user;

    public RemindPasswordTask(Context context, NetworkTaskListener networkTaskListener, User user){
        super(context, networkTaskListener);
        this.user = user;
    }

    @Override
    protected Void doInBackground(Void... params) {
        NetworkUtils nu = new NetworkUtils();
        // Only the email is sent; the other User fields are ignored.
        networkResult = nu.forgotPassword(user.getEmail());
        return null;
    }

    protected void onPreExecute() {
        dialog = new CreatingAccountDialog(context);
        dialog.show();
    }

    protected void onPostExecute(Void params) {
        // Closes the dialog from onPreExecute before the base completion handling.
        dialog.dismiss();
        super.onPostExecute(params);
    }
}
