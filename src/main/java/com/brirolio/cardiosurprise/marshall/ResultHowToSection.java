/*
 * Title and text pair; getText returns the description field.
 */
package com.brirolio.cardiosurprise.marshall;

public class ResultHowToSection {
	private String description;
	private String title;
	
	public String getTitle() {
		return title;
	}
	
	public String getText() {
		return description;
	}
}
