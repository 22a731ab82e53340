/*
 * Shows the user's endurance, agility and commitment as three progress meters with medal marks,
 * plus their name and total earnings. onCreate builds the meters and fixed labels, then
 * checkReachMax opens ProgressOverlayActivity and resets progress when the maximum is reached.
 * onResume runs after onCreate, so the meters then show the values after that reset. onResume
 * reads ProgressController again each time the screen returns, keeping values, tooltips and
 * next-medal labels current.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.controller.ProgressController;
import com.brirolio.cardiosurprise.controller.UserController;
import com.brirolio.cardiosurprise.model.PersonalProgress;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.utils.TextUtils;
import com.brirolio.cardiosurprise.view.ProgressMeterView;

public class ProgressMeterActivity extends Activity {

    private ProgressMeterView pmEndurance;
    private ProgressMeterView pmAgility;
    private ProgressMeterView pmCommitment;
    TextView tvCommitmentValue;
    TextView tvEnduranceValue;
    TextView tvAgilityValue;
    TextView tvNextMedalCommitment;
    TextView tvNextMedalEndurance;
    TextView tvNextMedalAgility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_meter2);

        initControls();
        checkReachMax();
    }

    /**
     * The reset runs inside onCreate, before onResume reads progress, so a maxed-out user sees
     * emptied meters behind the overlay.
     */
    private void checkReachMax() {
        ProgressController progressUtils = CSApplication.getApp().getProgressUtils();
        PersonalProgress progress = progressUtils.getProgress();
        if(progress.reachMax()) {
            showPostAchivementActivity();
            progressUtils.resetProgress();
        }
    }

    protected void showPostAchivementActivity() {
        Intent iPopup = new Intent(this, ProgressOverlayActivity.class);
        startActivity(iPopup);
    }

    private void initControls() {
        ViewGroup endurance = (ViewGroup) findViewById(R.id.progress_endurance);
        // Each meter is created in code and added to its placeholder container from the layout;
        // agility and commitment repeat the same steps.
        pmEndurance = new ProgressMeterView(this);
        pmEndurance.setOptions(true, true);
        endurance.addView(pmEndurance);

        ViewGroup agility = (ViewGroup) findViewById(R.id.progress_agility);
        pmAgility = new ProgressMeterView(this);
        pmAgility.setOptions(true, true);
        agility.addView(pmAgility);

        ViewGroup commitment = (ViewGroup) findViewById(R.id.progress_commitment);
        pmCommitment = new ProgressMeterView(this);
        pmCommitment.setOptions(true, true);
        commitment.addView(pmCommitment);

        tvEnduranceValue = (TextView) findViewById(R.id.tvEnduranceValue);
        tvAgilityValue = (TextView) findViewById(R.id.tvAgilityValue);
        tvCommitmentValue = (TextView) findViewById(R.id.tvCommitmentValue);

        tvNextMedalEndurance = (TextView) findViewById(R.id.tvNextMedalEndurance);
        tvNextMedalAgility = (TextView) findViewById(R.id.tvNextMedalAgility);
        tvNextMedalCommitment = (TextView) findViewById(R.id.tvNextMedalCommitment);
        
        TextView tvUsername = (TextView) findViewById(R.id.tvUsername);        
        User user = new UserController().getUser();
        // A missing or empty first name falls back to the anonymous user's name. The result is
        // then made possessive: "Ann" shows as "Ann's".
        if(user.getFirstname()==null || user.getFirstname().equals("")) {
        	user = User.getAnonymousUser();
        }
        String name = user.getFirstname();
        name += "'s";
        tvUsername.setText(name);
        
        // Earnings are read once here, not in onResume, so they are not refreshed when the screen
        // returns.
        int earned = CSApplication.getApp().getProgressUtils().getTotalEarnings();
        TextView tvEarnings =(TextView)findViewById(R.id.tvEarnings);
        tvEarnings.setText(TextUtils.val2txt(earned));
    }

    /**
     * Reloads all three values every time the activity comes to the front, such as after the
     * overlay closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ProgressController progressUtils = CSApplication.getApp().getProgressUtils();
        PersonalProgress progress = progressUtils.getProgress();

        int endurance = progress.getEndurance();
        int agility = progress.getAgility();
        int commitment = progress.getCommitment();

        // Concatenating with an empty string gives each integer's plain decimal text, so 42
        // becomes "42".
        tvEnduranceValue.setText(""+endurance);
        tvAgilityValue.setText(""+agility);
        tvCommitmentValue.setText(""+commitment);

        pmEndurance.setTooltipLabel(progressUtils.getProgressAdvanceLabel(ProgressController.Category.ENDURANCE));
        // Each meter runs up to its last mark, the gold threshold.
        pmEndurance.setValues(endurance, PersonalProgress.GOLD_ENDURANCE);
        pmEndurance.setMarks(PersonalProgress.BRONSE_ENDURANCE,
                PersonalProgress.SILVER_ENDURANCE, PersonalProgress.GOLD_ENDURANCE);

        pmAgility.setTooltipLabel(progressUtils.getProgressAdvanceLabel(ProgressController.Category.AGILITY));
        // Same setup as endurance: the value is set against the gold maximum, with marks at
        // bronze, silver and gold.
        pmAgility.setValues(agility, PersonalProgress.GOLD_AGILITY);
        pmAgility.setMarks(PersonalProgress.BRONSE_AGILITY,
                PersonalProgress.SILVER_AGILITY, PersonalProgress.GOLD_AGILITY);

        pmCommitment.setTooltipLabel(progressUtils.getProgressAdvanceLabel(ProgressController.Category.COMMITMENT));
        pmCommitment.setValues(commitment, PersonalProgress.GOLD_COMMITMENT);
        pmCommitment.setMarks(PersonalProgress.BRONSE_COMMITMENT,
                PersonalProgress.SILVER_COMMITMENT, PersonalProgress.GOLD_COMMITMENT);

        // Next-medal texts come ready-made from ProgressController for each category.
        tvNextMedalEndurance.setText(progressUtils.getNextMedalLabelEndurance());
        tvNextMedalAgility.setText(progressUtils.getNextMedalLabelAgility());
        tvNextMedalCommitment.setText(progressUtils.getNextMedalLabelCommitment());
    }

    public void btnBackClick(View v) {
        finish();
    }
}
