/*
 * Contract for list entries: display text and a numeric id.
 */
package com.brirolio.cardiosurprise.model;

public interface ListItem {
	public String getText();
	public int getId();
}
