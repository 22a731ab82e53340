/*
 * Fetches the circuit bundle list for the given session in the background and stores the server's
 * reply in networkResult for the base task to pass on.
 */
package com.brirolio.cardiosurprise.tasks;

import android.content.Context;

import com.brirolio.cardiosurprise.utils.NetworkUtils;

public class GetBundlesTask extends NetworkTask {
    private String sessionId;

    public GetBundlesTask(Context context, NetworkTaskListener networkTaskListener, String sessionId){
        super(context, networkTaskListener);
        this.sessionId = sessionId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        NetworkUtils nu = new NetworkUtils();
        networkResult = nu.getCircuitBundles(sessionId);
        return null;
    }
}
