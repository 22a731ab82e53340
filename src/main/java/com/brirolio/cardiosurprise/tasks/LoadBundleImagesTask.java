/*
 * Loads one bundle's pictures through the image cache in the background, passing the loadCircuits
 * flag through unchanged.
 */
package com.brirolio.cardiosurprise.tasks;

import android.content.Context;

import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.model.CircuitBundle;
import com.brirolio.cardiosurprise.utils.ImageCache;

public class LoadBundleImagesTask extends NetworkTask {
    private CircuitBundle bundle;
    private boolean loadCircuits;

    public LoadBundleImagesTask(Context context, NetworkTaskListener networkTaskListener, CircuitBundle bundle, boolean loadCircuits){
        super(context, networkTaskListener);
        this.bundle = bundle;
        this.loadCircuits = loadCircuits;
    }

    @Override
    protected Void doInBackground(Void... params) {
        new ImageCache().loadBundlePictures(bundle, loadCircuits);
        // A fresh, empty NetworkResult is set whatever the loading did, so the listener learns
        // only that the task finished, not whether any picture loaded.
        networkResult = new NetworkResult();
        return null;
    }
}
