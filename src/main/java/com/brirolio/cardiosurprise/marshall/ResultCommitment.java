/*
 * Commitment section: adds a start date and the last circuit dates to the inherited count. Both
 * are boxed Longs, so they stay null when not set.
 */
package com.brirolio.cardiosurprise.marshall;

import java.util.ArrayList;

public class ResultCommitment extends ResultCount {
	private Long commitmentStartingDate;
	private ArrayList<Long> lastThreeCircuitDates;
	
	public ArrayList<Long> getLastDates() {
		return lastThreeCircuitDates;
	}
	
	public Long getStartDate() {
		return commitmentStartingDate;
	}
}
