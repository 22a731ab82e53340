/*
 * Fetches the how-it-works content from the server in the background, with no session or dialog,
 * and stores the reply in networkResult.
 */
package com.brirolio.cardiosurprise.tasks;

import android.content.Context;

import com.brirolio.cardiosurprise.utils.NetworkUtils;

public class GetHowItWorksTask extends NetworkTask {
    public GetHowItWorksTask(Context context, NetworkTaskListener networkTaskListener){
        super(context, networkTaskListener);
    }

    @Override
    protected Void doInBackground(Void... params) {
        NetworkUtils nu = new NetworkUtils();
        networkResult = nu.getHowItWorks();
        return null;
    }
}
