/*
 * Shows the user's progress after a workout and offers a way back home or on to a circuit reward.
 * Each time the screen resumes, it reads the personal progress from the ProgressController, fills
 * the three meters and value labels, and describes any medals that getBenchmarkAdvance reports. On
 * the first resume, if neither Facebook nor Twitter sharing is enabled, it also opens
 * SharingOverlayActivity with a completion message that names the user.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.controller.ProgressController;
import com.brirolio.cardiosurprise.controller.ProgressController.Category;
import com.brirolio.cardiosurprise.controller.ProgressController.MedalType;
import com.brirolio.cardiosurprise.controller.UserController;
import com.brirolio.cardiosurprise.model.PersonalProgress;
import com.brirolio.cardiosurprise.utils.PrefsUtils;
import com.brirolio.cardiosurprise.view.ProgressMeterView;

public class WorkoutCompleteActivity extends Activity {
	private ProgressMeterView pmEndurance;
	private ProgressMeterView pmAgility;
	private ProgressMeterView pmCommitment;
	/**
	 * Limits the sharing overlay to one launch per instance, so coming back from the overlay does
	 * not open it again.
	 */
	private boolean isSharingDialogWasShowed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout_complete);
		initControls();
	}

	private void initControls() {
		pmEndurance = (ProgressMeterView) findViewById(R.id.pmEndurance);
		pmEndurance.setOptions(false, true);
		pmAgility = (ProgressMeterView) findViewById(R.id.pmAgility);
		pmAgility.setOptions(false, true);
		pmCommitment = (ProgressMeterView) findViewById(R.id.pmCommitment);
		pmCommitment.setOptions(false, true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Progress is refreshed on every resume, not only when the screen is created.
		setupProgress();
		PrefsUtils prefs = CSApplication.getApp().getPrefsUtils();
		boolean isSocialEnable = prefs.isFacebookEnabled()
				|| prefs.isTwitterEnabled();
		if (!isSharingDialogWasShowed && !isSocialEnable) {
			isSharingDialogWasShowed = true;
			String userName = new UserController().getUser().getFirstname();
			Intent iSharing = new Intent(this, SharingOverlayActivity.class);
			String message = getResources().getString(
					R.string.str_social_complete_workout, userName);
			iSharing.putExtra("extra.message", message);
			startActivity(iSharing);
		}
	}

	private void setupProgress() {
		ProgressController progressUtils = CSApplication.getApp()
				.getProgressUtils();
		PersonalProgress progress = progressUtils.getProgress();
		int endurance = progress.getEndurance();
		int agility = progress.getAgility();
		int commitment = progress.getCommitment();
		RelativeLayout rlEarningsTooltip = (RelativeLayout) findViewById(R.id.rlEarningsTooltip);
		MedalType enduranceMedal = progressUtils
				.getBenchmarkAdvance(Category.ENDURANCE);
		MedalType agilityMedal = progressUtils
				.getBenchmarkAdvance(Category.AGILITY);
		MedalType commitmentMedal = progressUtils
				.getBenchmarkAdvance(Category.COMMITMENT);
		// Each category with a medal overwrites the label and the category name, so when there are
		// several the last one in the order endurance, agility, commitment is named, while
		// medalCount holds the total. For example, endurance and commitment medals give a count of
		// 2 with commitment's name, and "S" is appended after the formatted text.
		String medalLabel = "";
		String sCategory = "";
		int medalCount = 0;
		if (enduranceMedal != MedalType.NONE) {
			medalCount++;
			sCategory = getString(R.string.str_endurance_capital);
			medalLabel = progressUtils.getBenchmarkName(enduranceMedal);
		}
		if (agilityMedal != MedalType.NONE) {
			medalCount++;
			sCategory = getString(R.string.str_agility_capital);
			medalLabel = progressUtils.getBenchmarkName(agilityMedal);
		}
		if (commitmentMedal != MedalType.NONE) {
			medalCount++;
			sCategory = getString(R.string.str_commitment_capital);
			medalLabel = progressUtils.getBenchmarkName(commitmentMedal);
		}
		// INVISIBLE hides the tooltip but keeps its space in the layout.
		if (medalCount == 0) {
			rlEarningsTooltip.setVisibility(View.INVISIBLE);
		} else {
			TextView tvEarningsText = (TextView) findViewById(R.id.tvEarningsText);
			tvEarningsText.setText(String.format(
					getString(R.string.str_you_earned), medalLabel, sCategory,
					medalCount)
					+ (medalCount == 1 ? "" : "S"));
		}
		TextView tvEnduranceValue = (TextView) findViewById(R.id.tvEnduranceValue);
		TextView tvAgilityValue = (TextView) findViewById(R.id.tvAgilityValue);
		TextView tvCommitmentValue = (TextView) findViewById(R.id.tvCommitmentValue);
		tvEnduranceValue.setText(endurance + "");
		tvAgilityValue.setText(agility + "");
		tvCommitmentValue.setText(commitment + "");
		// Each meter is scaled against the gold threshold of its own category.
		pmEndurance.setValues(endurance, PersonalProgress.GOLD_ENDURANCE);
		pmAgility.setValues(agility, PersonalProgress.GOLD_AGILITY);
		pmCommitment.setValues(commitment, PersonalProgress.GOLD_COMMITMENT);
		pmEndurance.setTooltipLabel(progressUtils
				.getProgressAdvanceLabel(Category.ENDURANCE));
		pmAgility.setTooltipLabel(progressUtils
				.getProgressAdvanceLabel(Category.AGILITY));
		pmCommitment.setTooltipLabel(progressUtils
				.getProgressAdvanceLabel(Category.COMMITMENT));
		TableRow trUnlockCircuit = (TableRow) findViewById(R.id.trUnlockCircuit);
		TextView tvUnlock = (TextView) findViewById(R.id.tvUnlock);
		ImageView ivUnlock = (ImageView) findViewById(R.id.ivUnlock);
		// With no earnings, the unlock row, its text and its icon are all shown as disabled.
		if (progressUtils.getTotalEarnings() == 0) {
			trUnlockCircuit.setEnabled(false);
			tvUnlock.setTextColor(getResources()
					.getColor(R.color.text_disabled));
			ivUnlock.setEnabled(false);
		}
	}

	public void unlockNewCircuitClick(View view) {
		Intent iUnlock = new Intent(this, CircuitRewardActivity.class);
		startActivity(iUnlock);
	}

	public void mainMenuClick(View view) {
		startMainActivity();
	}

	public void ibCloseClick(View v) {
		startMainActivity();
	}

	/**
	 * With CLEAR_TOP, an existing HomeActivity is brought forward and the activities above it in
	 * the task, this one included, are finished.
	 */
	private void startMainActivity() {
		Intent iMainMenu = new Intent(this, HomeActivity.class);
		iMainMenu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(iMainMenu);
	}

}
