/*
 * Shows a custom toast layout as a dialog that closes itself after a set delay. show posts a
 * dismiss task on a handler before showing the dialog. That task dismisses the dialog and then
 * calls the optional OnDialogDissmiss listener. The message view is looked up once in the
 * constructors, so setMessage works at any time after construction.
 */
package com.brirolio.cardiosurprise.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;

public class AutoDissmissDialog extends Dialog {
	/**
	 * Created without a looper argument, so it posts to the looper of the thread that builds the
	 * dialog.
	 */
	private Handler dismissHandler = new Handler();
	private int dismissDelayMillis;
	private TextView tvToastMessage;
	public interface OnDialogDissmiss{
		void onDissmiss();
	}
	private OnDialogDissmiss onDialogDissmiss;
	 
	public AutoDissmissDialog(Context context, int dismissDelayMillis) {
		super(context, R.style.NoTitleDialog);
		setDismissDelayMillis(dismissDelayMillis);
		initDialog();
	}
	
	public AutoDissmissDialog(Context context, int theme, int dismissDelayMillis){
		super(context, theme);
		setDismissDelayMillis(dismissDelayMillis); 
		initDialog();
	}
 
	private void initDialog() {
		setContentView(R.layout.custom_toast);
		tvToastMessage = (TextView) findViewById(R.id.tvToastText);
	}
	
	public int getDismissDelayMillis() {
		return dismissDelayMillis;
	}
	
	/**
	 * The delay is read only in show, so a new value takes effect at the next show.
	 */
	public void setDismissDelayMillis(int dismissDelayMillis) {
		this.dismissDelayMillis = dismissDelayMillis;
	}
	
	public void setOnDialogDissmiss( OnDialogDissmiss onDialogDissmiss ){
		this.onDialogDissmiss = onDialogDissmiss;
	}
	
	public void setMessage( String message ){
		tvToastMessage.setText( message );
	}
	
	@Override
	public void show() {
		Runnable rDismiss = new Runnable() {
			
			@Override
			public void run() {
				dismiss();			
				if( onDialogDissmiss != null ){
					onDialogDissmiss.onDissmiss();
				}
			}
		};
		// A delay left from an earlier show would dismiss this one too early.
		dismissHandler.removeCallbacksAndMessages(null);
		dismissHandler.postDelayed(rDismiss, dismissDelayMillis);
		super.show();
	}
	
}
