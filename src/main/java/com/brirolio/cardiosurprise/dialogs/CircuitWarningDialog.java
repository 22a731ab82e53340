/*
 * Non-cancelable dialog that previews a circuit: its name, quick instructions and images, plus a
 * countdown text. Construction inflates the layout and creates an ImageCache. setCircuit then
 * loads the circuit's images into that cache and shows one in the image view, and tapping the
 * image asks the cache to display again. Only the close area dismisses the dialog by itself; the
 * skip and next buttons do nothing until the caller sets their listeners.
 */
package com.brirolio.cardiosurprise.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.utils.ImageCache;

public class CircuitWarningDialog extends Dialog {
    private Button ibSkipCircuit, ibRandomCircuit;
    private TextView tvCircuit, tvCircuitDetails, tvAlertTime;
    private ImageView ivCircuit;
    private ImageCache iCache;
    private Circuit circuit;
    /**
     * Kept to reach resources in setAlertTime.
     */
    private Context context;

    public CircuitWarningDialog(Context context) {
        super(context, R.style.NoTitleDialog);
        this.context = context;
        initDialog();
    }

    public CircuitWarningDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initDialog();
    }

    private void initDialog(){
        setContentView(R.layout.circuit_dialog);
        // A transparent window background leaves only what the layout itself draws visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The back key and outside touches are both blocked, so btn_close and the caller's buttons
        // are the only ways out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        ibRandomCircuit = (Button) findViewById(R.id.ibRandomCircuit);
        ibSkipCircuit = (Button) findViewById(R.id.ibSkipCircuit);
        LinearLayout btnClose = (LinearLayout) findViewById(R.id.btn_close);
        ivCircuit = (ImageView) findViewById(R.id.ivCircuit);
        ivCircuit.setClickable(true);
        ivCircuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iCache.displayImage(ivCircuit);
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvCircuit = (TextView) findViewById(R.id.tvCircuit);
        tvCircuitDetails = (TextView) findViewById(R.id.tvCircuitDetails);
        tvAlertTime = (TextView) findViewById(R.id.tvAlertTime);
        iCache = new ImageCache();
    }

    public void setButtonSkipClick(View.OnClickListener listener){
        ibSkipCircuit.setOnClickListener(listener);
    }

    public void setButtonNextClick(View.OnClickListener listener){
        ibRandomCircuit.setOnClickListener(listener);
    }

    public void setAlertTime(int seconds){
        // seconds is passed as the format argument of the string resource.
        String text = context.getResources().getString(R.string.str_starting_in_n_seconds, seconds);
        tvAlertTime.setText(text);
    }

    public void setCircuit(Circuit circuit){
        this.circuit = circuit;
        tvCircuit.setText(circuit.getName());
        tvCircuitDetails.setText(circuit.getQuickInstructions());
        // Loads this circuit into the cache before displayImage fills ivCircuit; the image click
        // listener later calls displayImage on the same cache.
        iCache.loadImages(circuit);
        iCache.displayImage(ivCircuit);
    }
}
