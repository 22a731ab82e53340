package com.brirolio.cardiosurprise.marshall;

public class ResultAchievements {
	private ResultCountFloat endurance;
	private ResultCount agility;
	private ResultCommitment commitment;
	
	public int getEnduranceMinutes() {
		// A missing section counts as 0. The endurance count is multiplied by 60 and truncated, so
		// 1.5 gives 90 minutes.
		return endurance == null ? 0 : (int) (endurance.getCount() * 60);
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
