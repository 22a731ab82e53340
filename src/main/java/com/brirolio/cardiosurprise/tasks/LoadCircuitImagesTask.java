/*
 * Loads one circuit's pictures through the image cache in the background, then sets a fresh, empty
 * NetworkResult so completion can be reported.
 */
package com.brirolio.cardiosurprise.tasks;

import android.content.Context;

import com.brirolio.cardiosurprise.marshall.NetworkResult;
import com.brirolio.cardiosurprise.model.Circuit;
import com.brirolio.cardiosurprise.utils.ImageCache;

public class LoadCircuitImagesTask extends NetworkTask {
    private Circuit circuit;

    public LoadCircuitImagesTask(Context context, NetworkTaskListener networkTaskListener, Circuit circuit){
        super(context, networkTaskListener);
        this.circuit = circuit;
    }

    @Override
    protected Void doInBackground(Void... params) {
        new ImageCache().loadCircuitPictures(circuit);
        networkResult = new NetworkResult();
        return null;
    }
}
