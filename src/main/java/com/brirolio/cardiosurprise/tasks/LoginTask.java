/*
 * Logs a user in on a background thread behind a progress dialog. On success it saves the session
 * id, updates and stores the user, then pulls achievements and unlocked circuits from the server
 * into local progress and the database. All of these steps run in sequence inside doInBackground,
 * so the task completes only after both restores finish.
 */
package com.brirolio.cardiosurprise.tasks;

import android.content.Context;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.controller.UserController;
import com.brirolio.cardiosurprise.dialogs.LogonAccountDialog;
import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.marshall.ResultAchievements;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.PersonalProgress;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.utils.DbUtils;
import com.brirolio.cardiosurprise.utils.NetworkUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LoginTask extends NetworkTask {

    private LogonAccountDialog dialog;
    private User user;

    public LoginTask(Context context, NetworkTaskListener networkTaskListener, User user){
        super(context, networkTaskListener);
        this.user = user;
    }

    @Override
    protected Void doInBackground(Void... params) {
        CSApplication app = CSApplication.getApp();
        NetworkUtils nu = new NetworkUtils();
        networkResult = nu.loginUser(user.getEmail(), user.getPassword());
        // Only a non-null, ok reply changes local state; on any other reply the session id, user
        // and progress stay as they were.
        if (networkResult != null && networkResult.isOk()) {
            String sessionId = networkResult.getUser().getSessionId();
            app.getPrefsUtils().setSessionId(sessionId);
            // The server's first and last names overwrite those on the passed-in User before it is
            // stored, so the stored user carries the server's names.
            user.setFirstname(networkResult.getUser().getFirstName());
            user.setLastname(networkResult.getUser().getLastName());

            new UserController().setUser(user);
            restoreAchievements(sessionId);
            restoreRewardPurchases(sessionId);
        }
        return null;
    }

    private void restoreAchievements(String sessionId){
        // Nothing is restored for an anonymous user.
        if (!CSApplication.getApp().isAnonimUser()){
            NetworkResult achivements_result = (new NetworkUtils()).getAchievements(sessionId);
            // Only a null reply is checked here, and it resets local progress.
            if (achivements_result==null){
                CSApplication.getApp().getProgressUtils().resetProgress();
                return;
            }
            ResultAchievements achievements = achivements_result.getAchievements();
            if (achievements != null){
                // Copies agility, endurance minutes and the commitment dates into a new
                // PersonalProgress, saves it, then resets the progress advance. A reply without
                // achievements resets progress instead.
                PersonalProgress progress = new PersonalProgress();
                progress.setAgility(achievements.getAgility());
                progress.setEnduranceMinutes(achievements.getEnduranceMinutes());
                progress.setCommitmentLastDates(achievements.getCommitmentData().getLastDates());
                progress.setCommitmentStartDate(achievements.getCommitmentData().getStartDate());
                CSApplication.getApp().getProgressUtils().saveProgress(progress);
                CSApplication.getApp().getProgressUtils().resetProgressAdvance();
            } else{
                CSApplication.getApp().getProgressUtils().resetProgress();
            }
        }
    }

    private void restoreRewardPurchases(String sessionId){
        if (!CSApplication.getApp().isAnonimUser()){
            NetworkResult result = (new NetworkUtils()).getUnlockedCircuits(sessionId);
            // A null reply or a null name list leaves the circuits table untouched.
            if (result != null){
                ArrayList<String> circuitNames = result.getCircuitNames();
                if (circuitNames != null) {
                    DbUtils db = CSApplication.getApp().getDbUtils();
                    try {
                        List<Circuit> circuits = db.getAll(Circuit.class);
                        for (Circuit circuit : circuits)
                            if (circuitNames.contains(circuit.getName())){
                                circuit.setOwned(true);
                                circuit.setAvailable(true);
                            }
                        // Writes every loaded circuit back, whether it changed or not.
                        db.fillObject(circuits, Circuit.class);
                    } catch (SQLException e) {
                        // A database error is only printed; the login result already in
                        // networkResult is unaffected.
                        e.printStackTrace();
                    }
                }
            }
        }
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
