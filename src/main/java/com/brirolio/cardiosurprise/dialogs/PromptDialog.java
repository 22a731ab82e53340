/*
 * Non-cancelable dialog with a title, a message, a text field and yes/no buttons. The caller sets
 * the button listeners and reads the typed text with getPromptString. Views are looked up once in
 * init, which also computes a width from the display width.
 */
package com.brirolio.cardiosurprise.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.brirolio.cardiosurprise.CSApplication;
import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.view.TypefaceTextView;

public class PromptDialog extends Dialog {

	/**
	 * Fraction of the display width used for the dialog width.
	 */
	private static final float WIDTH_PERCENTAGE = 0.7f;
	private Button btnYes, btnNo;
	private TypefaceTextView tvDialogTitle, tvDialogMessage;
	private EditText edPromptText;

	public PromptDialog(Context context) {
		super(context, R.style.NoTitleDialog);
		init();
	}

	public PromptDialog(Context context, int theme) {
		super(context, theme);
		init();
	}

	private void init() {
		setContentView(R.layout.prompt_dialog);
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		btnYes = (Button) findViewById(R.id.btnYes);
		btnNo = (Button) findViewById(R.id.btnNo);
		tvDialogTitle = (TypefaceTextView) findViewById(R.id.tvDialogTitle);
		tvDialogMessage = (TypefaceTextView) findViewById(R.id.tvDialogMessage);
		edPromptText = (EditText) findViewById(R.id.edPromptString);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Casts the application context to CSApplication, so that must be the app's Application
		// class. For example, a 1080 px wide display gives 756, and the int cast drops any
		// fraction.
		params.width = (int) (((CSApplication )getContext().getApplicationContext()).getEnvironmentUtils().getDisplayWidth() * WIDTH_PERCENTAGE);
	}

	public void setBtnNoClick(View.OnClickListener btnNoClick) {
		btnNo.setOnClickListener(btnNoClick);
	}

	public void setBtnYesClick(View.OnClickListener btnYesClick) {
		btnYes.setOnClickListener(btnYesClick);
	}

	public void setTitle( CharSequence title ){
		tvDialogTitle.setText( title );
	}
	
	/**
	 * Overrides Dialog.setTitle so the text lands in the layout's own title view.
	 */
	@Override
	public void setTitle(int titleId) {		
		tvDialogTitle.setText( titleId );
	}

	public void setDialogMessage(CharSequence message) {
		tvDialogMessage.setText(message);
	}

	public void setDialogMessage(int messageId) {
		tvDialogMessage.setText(messageId);
	}
	
	/**
	 * Returns the field's current text as a new String on each call.
	 */
	public String getPromptString(){
		return edPromptText.getText().toString();
	}

}
