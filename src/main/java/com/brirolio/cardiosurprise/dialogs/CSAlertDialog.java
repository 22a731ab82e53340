/*
 * Message dialog with one OK button whose default action is to dismiss it; the message text is set
 * once, at construction.
 */
package com.brirolio.cardiosurprise.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;

public class CSAlertDialog extends Dialog {
	private Button btnOk;

	public CSAlertDialog(Context context, String message) {
		super(context, R.style.NoTitleDialog);
		initControls(message);
	}
	
	public CSAlertDialog(Context context, int theme){
		super(context,theme); 
		initControls("");
	} 
	
	private void initControls( String message ){
		setContentView( R.layout.alert_dialog );
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
		tvMessage.setText( message ); 
	}
	
	/**
	 * Replaces the default dismiss listener, so the given listener must dismiss the dialog itself
	 * if the dialog should close.
	 */
	public void setOkClickListener( View.OnClickListener listener ){
		btnOk.setOnClickListener( listener );
	}
}
