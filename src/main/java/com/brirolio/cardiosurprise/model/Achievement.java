/*
 * Holds only a private start date string, with no accessors.
 */
package com.brirolio.cardiosurprise.model;

public class Achievement {
	private String startDate;
}
