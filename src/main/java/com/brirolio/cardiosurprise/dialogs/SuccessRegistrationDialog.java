/*
 * Non-cancelable dialog that greets a newly registered user by name and has one OK button that the
 * caller must wire.
 */
package com.brirolio.cardiosurprise.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;

public class SuccessRegistrationDialog extends Dialog {
    private Button btnOk;
    private TextView tvUserName;

    public SuccessRegistrationDialog(Context context) {
        super(context, R.style.NoTitleDialog);
        initDialog();
    }

    public SuccessRegistrationDialog(Context context, int theme) {
        super(context, theme);
        initDialog();
    }

    private void initDialog(){
        setContentView(R.layout.success_registration_dialog);
        // Back and outside touches are blocked and OK has no listener until setOkClick, so the
        // caller's listener must dismiss the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        tvUserName = (TextView) findViewById(R.id.tvUserName);
        btnOk = (Button) findViewById(R.id.btnOk);
    }

    public void setUserNameText(String text){
        tvUserName.setText(text);
    }

    public void setOkClick(View.OnClickListener listener){
        btnOk.setOnClickListener(listener);

    }
}
