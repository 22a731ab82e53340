/*
 * Callback through which a caller receives a finished task's NetworkResult.
 */
package com.brirolio.cardiosurprise.tasks;

import com.brirolio.cardiosurprise.marshall.NetworkResult;

public interface NetworkTaskListener {
    public void OnTaskCompleted(NetworkResult result);
}
