package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brirolio.cardiosurprise.R;

/**
 * First-launch screen. It leads to the safety recommendations, which clear the first-launch flag.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }

    public void btnNextClick(View v) {
        finish();
        Intent iSafety = new Intent(this, SafetyRecommendationsActivity.class);
        startActivity(iSafety);
    }
}
