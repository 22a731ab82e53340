/*
 * Achievement popup opened from ProgressMeterActivity when progress reaches its maximum; its close
 * button only finishes it.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.brirolio.cardiosurprise.R;

public class ProgressOverlayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_overlay);
    }

    public void btnCloseClicked(View v){
        finish();
    }
}
