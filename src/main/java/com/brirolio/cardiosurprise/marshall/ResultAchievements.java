package com.brirolio.cardiosurprise.marshall;

public class ResultAchievements {
	private ResultCountFloat endurance;
	private ResultCount agility;
	private ResultCommitment commitment;
	
	public int getEnduranceMinutes() {
		// A missing section counts as 0. The endurance count is in hours, posted as minutes / 60:
		// it is multiplied by 60 and rounded to whole minutes, so 1.05 gives 63 minutes.
		return endurance == null ? 0 : Math.round(endurance.getCount() * 60);
	}
	
	public int getAgility() {
		return agility == null ? 0 : agility.getCount();
	}
	
	public int getCommitment() {
		return commitment == null ? 0 : commitment.getCount();
	}

	public ResultCommitment getCommitmentData() {
		return commitment;
	}
}
