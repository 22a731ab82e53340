/*
 * Non-cancelable yes/no dialog that names a circuit; the caller supplies both button actions.
 */
package com.brirolio.cardiosurprise.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;

public class UnlockDialog extends Dialog {
    private TextView tvCircuitName;
    private Button btnNo, btnYes;

    public UnlockDialog(Context context) {
        super(context, R.style.NoTitleDialog);
        initControls();
    }

    public UnlockDialog(Context context, int theme) {
        super(context, theme);
        initControls();
    }

    private void initControls(){
        setContentView(R.layout.unlock_dialog);
        // A transparent window background leaves only what the layout itself draws visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither back nor an outside touch closes the dialog, and no button listener is set here,
        // so one of the caller's listeners must dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        tvCircuitName = (TextView) findViewById(R.id.tvCircuitName);
        btnNo = (Button) findViewById(R.id.btnNo);
        btnYes = (Button) findViewById(R.id.btnYes);
    }

    /**
     * Fills the circuit name text only; no circuit object is kept.
     */
    public void setCircuitName(String circuitName){
        tvCircuitName.setText(circuitName);
    }

    public void setYesClick(View.OnClickListener listener){
        btnYes.setOnClickListener(listener);
    }

    public void setNoClick(View.OnClickListener listener){
        btnNo.setOnClickListener(listener);
    }
}
