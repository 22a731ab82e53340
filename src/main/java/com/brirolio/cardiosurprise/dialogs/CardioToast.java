/*
 * Toast whose view is the inflated custom_toast layout; text goes into that layout's TextView
 * instead of the Toast's default view.
 */
package com.brirolio.cardiosurprise.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brirolio.cardiosurprise.R;

public class CardioToast extends Toast {
	private TextView tvToastText;
	public CardioToast(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_toast, null);
		setView( view );
		tvToastText = (TextView) view.findViewById(R.id.tvToastText);
	}
	
	/**
	 * Both setText overloads override Toast's own, so callers using the usual Toast API still
	 * reach the custom view.
	 */
	public void setText( CharSequence string ){
		tvToastText.setText(string);
	}
	
	public void setText( int resId ){
		tvToastText.setText(resId);
	}	
}
