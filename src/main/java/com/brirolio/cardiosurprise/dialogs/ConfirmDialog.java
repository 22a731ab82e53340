/*
 * Non-cancelable two-button confirmation dialog whose message comes from a string resource; the
 * caller wires both buttons.
 */
package com.brirolio.cardiosurprise.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;

public class ConfirmDialog extends Dialog {
	private Button btnCancel, btnConfirm;
	private TextView tvConfirmText;
	private Context context;
	
	public ConfirmDialog(Context context) {
		super(context, R.style.NoTitleDialog);
		this.context = context;
		initDialog();
	}
	
	public ConfirmDialog(Context context,int theme){
		super(context, theme);
		this.context = context;
		initDialog();
	} 
	
	private void initDialog(){
		setContentView(R.layout.confirm_dialog);
		// Back and outside touches are blocked and no listeners are set here, so the dialog can
		// close only if the caller sets a listener that dismisses it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		tvConfirmText = (TextView) findViewById(R.id.tvConfirmText);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
	}
	
	/**
	 * resString must be a string resource id; it is resolved through the stored context.
	 */
	public void setConfirmText( int resString ){
		tvConfirmText.setText( context.getString( resString ) );
	}
	
	public void setCancelClickListener( View.OnClickListener listener ){
		btnCancel.setOnClickListener(listener);
	}
	
	public void setConfirmClickListener( View.OnClickListener listener ){
		btnConfirm.setOnClickListener(listener);
	}
}
