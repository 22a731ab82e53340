/*
 * List entry with the fixed text "None" and id 0.
 */
package com.brirolio.cardiosurprise.model;

public class NoneItem implements ListItem {

	@Override
	public String getText() {
		return "None";
	}

	@Override
	public int getId() {
		return 0;
	}

}
