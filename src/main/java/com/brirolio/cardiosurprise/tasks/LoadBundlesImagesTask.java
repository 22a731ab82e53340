/*
 * Hands a whole list of bundles to the image cache in one background call, then sets an empty
 * result so completion can be reported.
 */
package com.brirolio.cardiosurprise.tasks;

import android.content.Context;

import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.model.CircuitBundle;
import com.brirolio.cardiosurprise.utils.ImageCache;

import java.util.ArrayList;

public class LoadBundlesImagesTask extends NetworkTask {
    private ArrayList<CircuitBundle> bundles;

    public LoadBundlesImagesTask(Context context, NetworkTaskListener networkTaskListener, ArrayList<CircuitBundle> bundles){
        super(context, networkTaskListener);
        this.bundles = bundles;
    }

    @Override
    protected Void doInBackground(Void... params) {
        new ImageCache().loadBundlesPictures(bundles);
        // This result carries no data from the image loading; it only signals that the work has
        // ended.
        networkResult = new NetworkResult();
        return null;
    }
}
