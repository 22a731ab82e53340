/*
 * Main menu screen. On creation it shows the user's name and total earnings, then asks
 * CircuitController to send rewards to the server. On every resume it refreshes the three progress
 * meters and switches between the registered and anonymous logo and login prompt. Each button
 * handler starts one activity, and finishing this screen first runs the application's cleanup.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.controller.CircuitController;
import com.brirolio.cardiosurprise.controller.ProgressController;
import com.brirolio.cardiosurprise.controller.UserController;
import com.brirolio.cardiosurprise.model.PersonalProgress;
import com.brirolio.cardiosurprise.model.User;
import com.brirolio.cardiosurprise.utils.TextUtils;
import com.brirolio.cardiosurprise.view.ProgressMeterView;

import java.sql.SQLException;

/**
 * The Class HomeActivity.
 */
public class HomeActivity extends Activity {

	/** The Constant TAG. */
	private final static String TAG = HomeActivity.class.getSimpleName();

	/** The pm endurance. */
	private ProgressMeterView pmEndurance;

	/** The pm agility. */
	private ProgressMeterView pmAgility;

	/** The pm commitment. */
	private ProgressMeterView pmCommitment;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// A database failure while filling the controls is logged and rethrown, so the rewards are
		// not sent.
		try {
			initControls();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
			throw new RuntimeException(e);
		}
		
		// Runs on every creation of this activity, after the controls are filled.
		CircuitController cc = new CircuitController();
		cc.sendRewardsToServer();
	}

	/**
	 * Inits the controls.
	 * 
	 * @throws SQLException
	 *             the SQL exception
	 */
	private void initControls() throws SQLException {
		pmEndurance = (ProgressMeterView) findViewById(R.id.pmEndurance);
		pmEndurance.setOptions(false, true);
		pmAgility = (ProgressMeterView) findViewById(R.id.pmAgility);
		pmAgility.setOptions(false, true);
		pmCommitment = (ProgressMeterView) findViewById(R.id.pmCommitment);
		pmCommitment.setOptions(false, true);

		TextView tvUsername = (TextView) findViewById(R.id.tvUsername);
		User user = new UserController().getUser();
		
		// A null or empty first name is replaced by the anonymous user, whose name is shown
		// instead.
		if(user.getFirstname() == null || user.getFirstname().equals("")){
			user = User.getAnonymousUser();
		}
		
		String name = user.getFirstname();
		// A null name does not throw; it shows as "null's".
		name = name + "'s";
		tvUsername.setText(name);

		// The total comes from the progress controller and is formatted by TextUtils.val2txt.
		int earned = CSApplication.getApp().getProgressUtils()
				.getTotalEarnings();
		TextView tvEarnings = (TextView) findViewById(R.id.tvEarnings);
		tvEarnings.setText(TextUtils.val2txt(earned));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Done on resume rather than on create, so progress and login state changed on another
		// screen show when the user comes back.
		setupProgress();
		setupLoginButton();
		
	}
	
	private void setupLoginButton(){
		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		ImageView ivLogoAnonym = (ImageView) findViewById(R.id.ivLogoAnonym);
		TextView tvRegLogin = (TextView) findViewById(R.id.tvRegLogin);
		
		// INVISIBLE rather than GONE keeps each view's space, so the layout does not shift when
		// the state flips.
		if(CSApplication.getApp().isAnonimUser()){
			ivLogo.setVisibility(View.INVISIBLE);
			ivLogoAnonym.setVisibility(View.VISIBLE);
			tvRegLogin.setVisibility(View.VISIBLE);
		}
		else{
			ivLogo.setVisibility(View.VISIBLE);
			ivLogoAnonym.setVisibility(View.INVISIBLE);
			tvRegLogin.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Setup progress.
	 */
	private void setupProgress() {
		ProgressController progressUtils = CSApplication.getApp()
				.getProgressUtils();
		PersonalProgress progress = progressUtils.getProgress();
		int endurance = progress.getEndurance();
		int agility = progress.getAgility();
		int commitment = progress.getCommitment();

		TextView tvEnduranceValue = (TextView) findViewById(R.id.tvEnduranceValue);
		TextView tvAgilityValue = (TextView) findViewById(R.id.tvAgilityValue);
		TextView tvCommitmentValue = (TextView) findViewById(R.id.tvCommitmentValue);

		// The empty-string prefix makes the text a String; passing the int to setText would treat
		// it as a resource id.
		tvEnduranceValue.setText("" + endurance);
		tvAgilityValue.setText("" + agility);
		tvCommitmentValue.setText("" + commitment);

		// Each meter gets its current value together with that category's gold constant from
		// PersonalProgress.
		pmEndurance.setValues(endurance, PersonalProgress.GOLD_ENDURANCE);
		pmAgility.setValues(agility, PersonalProgress.GOLD_AGILITY);
		pmCommitment.setValues(commitment, PersonalProgress.GOLD_COMMITMENT);

		// Each tooltip label comes from the progress controller for the meter's own category.
		pmEndurance.setTooltipLabel(progressUtils
				.getProgressAdvanceLabel(ProgressController.Category.ENDURANCE));
		pmAgility.setTooltipLabel(progressUtils
				.getProgressAdvanceLabel(ProgressController.Category.AGILITY));
		pmCommitment.setTooltipLabel(progressUtils
				.getProgressAdvanceLabel(ProgressController.Category.COMMITMENT));
	}

	/**
	 * Btn music click.
	 * 
	 * @param view
	 *            the view
	 */
	public void btnMusicClick(View view) {
		Intent iMusic = new Intent(this, MusicSettingsActivity.class);
		startActivity(iMusic);
	}

	/**
	 * Btn workout click.
	 * 
	 * @param view
	 *            the view
	 */
	public void btnWorkoutClick(View view) {
		Intent iWorkout = new Intent(this, WorkoutBuilderActivity.class);
		startActivity(iWorkout);
	}

	/**
	 * Btn circuit shop click.
	 * 
	 * @param view
	 *            the view
	 */
	public void btnCircuitShopClick(View view) {
		Intent iCircuitShop = new Intent(this, CircuitShopActivity.class);
		startActivity(iCircuitShop);
	}

	/**
	 * Btn circuit library click.
	 * 
	 * @param view
	 *            the view
	 */
	public void btnCircuitLibraryClick(View view) {
		Intent iCircuitLibrary = new Intent(this, CircuitLibraryActivity.class);
		startActivity(iCircuitLibrary);
	}

	/**
	 * Btn progress click.
	 * 
	 * @param view
	 *            the view
	 */
	public void btnProgressClick(View view) {
		Intent iMeter = new Intent(this, ProgressMeterActivity.class);
		startActivity(iMeter);
	}

	/**
	 * Btn settings click.
	 * 
	 * @param view
	 *            the view
	 */
	public void btnSettingsClick(View view) {
		Intent iSettings = new Intent(this, SettingsActivity.class);
		startActivity(iSettings);
	}

	/**
	 * Btn how it works click.
	 * 
	 * @param view
	 *            the view
	 */
	public void btnHowItWorksClick(View view) {
		Intent iHowItWorks = new Intent(this, HowItWorksActivity.class);
		startActivity(iHowItWorks);
	}

	/**
	 * Open earnings.
	 * 
	 * @param view
	 *            the view
	 */
	public void openEarnings(View view) {
		Intent iEarnings = new Intent(this, CircuitRewardActivity.class);
		startActivity(iEarnings);
	}

	@Override
	public void finish() {
		// Cleanup runs before the activity finishes, whether finish is called directly or from the
		// back key.
		CSApplication.getApp().cleanup();
		super.finish();
	}
	
	/**
	 * The login prompt opens the registration screen.
	 */
	public void btnLoginClicked(View v){
		Intent iLogin = new Intent(this, RegistrationActivity.class);
		startActivity(iLogin);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
