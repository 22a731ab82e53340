/*
 * Stored progress row. Endurance is kept in minutes, agility as a count, and commitment as three
 * recent training timestamps in seconds plus a start date. Commitment is computed on read: whole
 * weeks since the start date while all three dates fall within the last week, otherwise stale
 * dates and the start date are zeroed. getCommitment, getCommitmentLastDates and reachMax change
 * fields as a side effect, so the row must be saved afterwards for those changes to stick.
 */
package com.brirolio.cardiosurprise.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

@DatabaseTable
public class PersonalProgress {
	
	/**
	 * Badge thresholds for each metric, endurance in hours. reachMax checks the gold values.
	 */
	public static final int BRONSE_ENDURANCE = 15;
	public static final int SILVER_ENDURANCE = 50;
	public static final int GOLD_ENDURANCE = 75;
	
	public static final int BRONSE_AGILITY = 50;
	public static final int SILVER_AGILITY = 150;
	public static final int GOLD_AGILITY = 300;
	public static final int BRONSE_COMMITMENT = 5;
	public static final int SILVER_COMMITMENT = 15;
	public static final int GOLD_COMMITMENT = 25;
	
	/**
	 * One week in seconds, 604800, matching timestamps computed as millis / 1000.
	 */
	private static final long ONE_WEEK = 60*60*24*7;
	
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int endurance;
	@DatabaseField
	private int agility;
	@DatabaseField
	private long commitmentLastDate1;
	@DatabaseField
	private long commitmentLastDate2; 
	@DatabaseField
	private long commitmentLastDate3;
	@DatabaseField
	private long commitmentStartDate;
	
	
	public int getEndurance() {
		return endurance / 60;
	}
	
	public void setEndurance(int endurance) {
		this.endurance = endurance*60;
	}
	
	public int getEnduranceMinutes() {
		return endurance;
	}
	
	public void setEnduranceMinutes(int minutes) {
		this.endurance = minutes;
	}
	
	public int getAgility() {
		return agility;
	}
	public void setAgility(int agility) {
		this.agility = agility;
	}
	
	public int getCommitment() {
		return recalculateCommitment();
	}
	
	public boolean reachMax() {
		// recalculateCommitment may also clear stale dates as a side effect.
		return getEndurance() >= GOLD_ENDURANCE && agility >= GOLD_AGILITY && recalculateCommitment() >= GOLD_COMMITMENT;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * The list needs at least three elements and is sorted in place, so date1 holds the newest.
	 */
	public void setCommitmentLastDates(ArrayList<Long> lastDates) {
		sortDatesDescending(lastDates);
		commitmentLastDate1 = lastDates.get(0);
		commitmentLastDate2 = lastDates.get(1);
		commitmentLastDate3 = lastDates.get(2);
		fixDates();
	}
	
	private void sortDatesDescending(ArrayList<Long> lastDates) {
		Collections.sort(lastDates, new CommitmentDateComparator());
	}
	
	/**
	 * Reverses natural order, so sorting puts the newest first. A null element would throw.
	 */
	private class CommitmentDateComparator implements Comparator<Long> {
		@Override
		public int compare(Long o1, Long o2) {
			return o2.compareTo(o1);			
		}	
	}
	
	public ArrayList<Long> getCommitmentLastDates() {
		fixDates();
		
		ArrayList<Long> lastDates = new ArrayList<Long>();
		lastDates.add(commitmentLastDate1);
		lastDates.add(commitmentLastDate2);
		lastDates.add(commitmentLastDate3);
		sortDatesDescending(lastDates);
		
		return lastDates;
	}
	
	/**
	 * A timestamp in the future becomes 0, which the week checks treat as no training.
	 */
	private void fixDates() {
		long now = new Date().getTime() / 1000;
		
		//if last date in future then make it 0
		
		if(commitmentLastDate1 > now) {
			commitmentLastDate1 = 0;
		}
		if(commitmentLastDate2 > now) {
			commitmentLastDate2 = 0;
		}
		if(commitmentLastDate3 > now) {
			commitmentLastDate3 = 0;
		}
		
	}
	
	public void setCommitmentStartDate(long date) {
		commitmentStartDate = date;
	}
	
	public long getCommitmentStartDate() {
		return commitmentStartDate;
	}
	
	/**
	 * Dates [300,200,100] plus 400 become [400,300,200], and 100 is dropped. From all zeros,
	 * adding 1000 gives [1000,0,0], so the start date stays 0 until three trainings are recorded.
	 */
	public void setLastTrainingDate(long date) {
		
		ArrayList<Long> dates = getCommitmentLastDates();
		sortDatesDescending(dates);
		dates.add(0, date);
		// After inserting at the front, index 3 is the oldest of four.
		dates.remove(3);
		setCommitmentLastDates(dates);
		
		if(commitmentStartDate == 0) {
			commitmentStartDate = commitmentLastDate3;
		}
	}
	
	public int recalculateCommitment() {
		int value = 0;
		
		fixDates();
		
		long now = new Date().getTime() / 1000;
		
		// A 0 date makes now minus date huge, so a streak needs three real trainings within the
		// last week.
		if((now - commitmentLastDate1 < ONE_WEEK) && (now - commitmentLastDate2 < ONE_WEEK)
				&& (now - commitmentLastDate3 < ONE_WEEK)) {
			if(commitmentStartDate!=0 ) {
				//if three last dates are fine
				int cnt = (int)((now-commitmentStartDate)/(ONE_WEEK));
				value = Math.max(1, cnt);//at least 1 week
			}
		} else {
			// A date exactly ONE_WEEK old passes neither the under-a-week check above nor this
			// one, so it is kept.
			if((now - commitmentLastDate1 > ONE_WEEK)) {
				commitmentLastDate1 = 0;
			}
			if((now - commitmentLastDate2 > ONE_WEEK)) {
				commitmentLastDate2 = 0;
			}
			if((now - commitmentLastDate3 > ONE_WEEK)) {
				commitmentLastDate3 = 0;
			}
			// Clearing the start date makes the next full streak pick a new start in
			// setLastTrainingDate.
			commitmentStartDate = 0;
		}
		
		return value;
	}
	
	public void resetCommitment() {
		commitmentLastDate1 = 0;
		commitmentLastDate2 = 0;
		commitmentLastDate3 = 0;
		commitmentStartDate = 0;
	}
	
	/**
	 * setEndurance(0) stores zero minutes; commitment dates and the start date are cleared too.
	 */
	public void reset() {
		setAgility(0);
		setEndurance(0);
		resetCommitment();
	}

}
