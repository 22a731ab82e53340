/*
 * Shows a circuit's name and quick instructions, then loads its pictures in the background. When
 * loading completes, the ImageCache field takes the circuit's pictures, shows one and hides the
 * spinner. Each later tap on the image calls displayImage on that same cache. The close button and
 * back both return RESULT_CLOSE with the circuit read from the intent.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.tasks.LoadCircuitImagesTask;
import com.brirolio.cardiosurprise.tasks.NetworkTaskListener;
import com.brirolio.cardiosurprise.utils.ImageCache;

/**
 * Overlay describing the EXTRA_CIRCUIT circuit; tapping the picture shows the next one. Closing
 * returns RESULT_CLOSE with the circuit, its image URI naming the cached pictures.
 */
public class CircuitInfoOverlayActivity extends Activity {

    public static final String EXTRA_CIRCUIT = "extra_circuit";
    public static final int RESULT_CLOSE = 400;

    private Circuit circuit;
    /**
     * Kept as a field, not a local, because both the load listener and the image tap handler must
     * use the cache that loadImages filled.
     */
    private ImageCache imageCache = new ImageCache();
    private ImageView ivImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_info_overlay);

        // EXTRA_CIRCUIT is required. Without it, initControls fails on the first getName call.
        circuit = (Circuit) getIntent().getSerializableExtra(EXTRA_CIRCUIT);
        initControls();
    }

    private void initControls() {
        TextView tvCircuitName = (TextView) findViewById(R.id.tvCircuitName);
        tvCircuitName.setText(circuit.getName());
        TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvDescription.setText(circuit.getQuickInstructions());

        ivImages = (ImageView) findViewById(R.id.ivImages);
        final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        new LoadCircuitImagesTask(this, new NetworkTaskListener() {
            @Override
            public void OnTaskCompleted(NetworkResult result) {
                // The NetworkResult is ignored, so the cache is filled from whatever the task
                // managed to store.
                imageCache.loadImages(circuit);
                imageCache.displayImage(ivImages);
                pbLoading.setVisibility(View.GONE);
            }
        }, circuit).execute();
    }

    public void ivImagesClick(View v) {
        imageCache.displayImage(ivImages);
    }

    public void ibCloseClick(View v) {
        close();
    }

    @Override
    public void onBackPressed() {
        // Routed through close() so that back also returns RESULT_CLOSE with the circuit instead
        // of a cancelled result.
        close();
    }

    private void close() {
        Intent data = new Intent();
        data.putExtra(EXTRA_CIRCUIT, circuit);
        setResult(RESULT_CLOSE, data);
        finish();
    }
}
