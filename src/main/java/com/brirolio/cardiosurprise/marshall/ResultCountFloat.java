/*
 * Fractional count; ResultAchievements multiplies it by 60 to get minutes.
 */
package com.brirolio.cardiosurprise.marshall;

public class ResultCountFloat  {
	private float count;

	public float getCount() {
		return count;
	}
}
