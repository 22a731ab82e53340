package com.brirolio.cardiosurprise.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.brirolio.cardiosurprise.marshall.NetworkResult;

/**
 * Subclasses fill networkResult in doInBackground. It is handed to the listener on the UI thread
 * when the task ends.
 */
public abstract class NetworkTask extends AsyncTask<Void, Void, Void> {

    protected Context context;
    protected NetworkResult networkResult;
    private NetworkTaskListener networkTaskListener;

    public NetworkTask(Context context, NetworkTaskListener networkTaskListener) {
        this.context = context;
        this.networkTaskListener = networkTaskListener;
    }

    @Override
    protected void onPostExecute(Void params) {
        if (networkTaskListener != null) {
            networkTaskListener.OnTaskCompleted(networkResult);
        }
    }
}
