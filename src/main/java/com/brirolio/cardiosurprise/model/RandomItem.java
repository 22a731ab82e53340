/*
 * List entry whose text is the localized str_surprise string, read once at construction. Its id is
 * 0, the same as NoneItem's, so the id alone does not tell them apart.
 */
package com.brirolio.cardiosurprise.model;

import android.content.Context;

import com.brirolio.cardiosurprise.R;

import java.io.Serializable;

public class RandomItem implements ListItem, Serializable {
	
	private static final long serialVersionUID = -6482492819301743238L;
	
	/**
	 * The text is stored rather than looked up, so a deserialized item needs no Context.
	 */
	private String text;

	public RandomItem(Context context) {
		text = context.getResources().getString(R.string.str_surprise);
	}
	
	@Override
	public String getText() {
		return text;
	}

	@Override
	public int getId() {
		return 0;
	}
}
