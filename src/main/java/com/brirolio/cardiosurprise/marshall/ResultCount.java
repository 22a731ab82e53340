/*
 * Wraps one integer count; ResultCommitment extends it.
 */
package com.brirolio.cardiosurprise.marshall;

public class ResultCount {
	private int count;

	public int getCount() {
		return count;
	}

}
