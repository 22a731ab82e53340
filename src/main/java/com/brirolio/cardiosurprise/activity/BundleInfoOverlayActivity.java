/*
 * Reads a bundle from the launching intent and fills in its name, its price and one list row per
 * circuit name. It then starts a background image load. When the load completes on the UI thread,
 * a new ImageCache reads the bundle's pictures into the image view and the spinner is hidden. The
 * purchase button, the close button and back all end through finishWithResult, so the caller
 * always receives the bundle object this screen holds.
 */
package com.brirolio.cardiosurprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirolio.cardiosurprise.R;
import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.model.CircuitBundle;
import com.brirolio.cardiosurprise.tasks.LoadBundleImagesTask;
import com.brirolio.cardiosurprise.tasks.NetworkTaskListener;
import com.brirolio.cardiosurprise.utils.ImageCache;

import java.util.ArrayList;

/**
 * Overlay describing the EXTRA_BUNDLE bundle. Purchasing returns RESULT_PURCHASE, closing returns
 * RESULT_CLOSE; both carry the bundle back, its image URL pointing at the cached picture once
 * loaded.
 */
public class BundleInfoOverlayActivity extends Activity {

    public static final String EXTRA_BUNDLE = "extra_bundle";
    public static final int RESULT_PURCHASE = 300;
    public static final int RESULT_CLOSE = 301;

    /**
     * The object read from the intent. finishWithResult sends this same object back, so any change
     * made to it while the screen is open, such as the image URL, travels back to the caller.
     */
    private CircuitBundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_info_overlay);

        // Callers must supply EXTRA_BUNDLE. Without it bundle is null and initControls fails on
        // its first getName call.
        bundle = (CircuitBundle) getIntent().getSerializableExtra(EXTRA_BUNDLE);
        initControls();
    }

    private void initControls() {
        TextView tvBundleName = (TextView) findViewById(R.id.tvBundleName);
        tvBundleName.setText(bundle.getName());
        TextView tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvPrice.setText(bundle.getPrice());

        // Names are collected in the bundle's circuit order, and the list rows keep that order.
        ArrayList<String> names = new ArrayList<String>();
        for (Circuit circuit : bundle.getCircuitList()) {
            names.add(circuit.getName());
        }
        ListView lvBundleCircuits = (ListView) findViewById(R.id.lvBundleCircuits);
        // Each row inflates bundle_info_item and shows one name in its tvItemText view.
        lvBundleCircuits.setAdapter(new ArrayAdapter<String>(this, R.layout.bundle_info_item,
                R.id.tvItemText, names));

        final ImageView ivBundleImage = (ImageView) findViewById(R.id.ivBundleImage);
        final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        // NetworkTask delivers completion on the UI thread, so the views can be touched in the
        // listener. The result argument is not examined, so the cache is read and the spinner
        // hidden whether or not the download succeeded.
        new LoadBundleImagesTask(this, new NetworkTaskListener() {
            @Override
            public void OnTaskCompleted(NetworkResult result) {
                ImageCache imageCache = new ImageCache();
                imageCache.loadImages(bundle);
                imageCache.displayImage(ivBundleImage);
                pbLoading.setVisibility(View.GONE);
            }
        }, bundle, false).execute();
    }

    /**
     * The public method with a single View parameter has the shape that android:onClick handlers
     * need.
     */
    public void btnPurchaseClick(View v) {
        finishWithResult(RESULT_PURCHASE);
    }

    public void ibCloseClick(View v) {
        finishWithResult(RESULT_CLOSE);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. Back therefore returns RESULT_CLOSE with the bundle
        // instead of the default cancelled result with no data.
        finishWithResult(RESULT_CLOSE);
    }

    private void finishWithResult(int resultCode) {
        Intent data = new Intent();
        data.putExtra(EXTRA_BUNDLE, bundle);
        setResult(resultCode, data);
        finish();
    }
}
