/*
 * Handler that can be paused: while paused, dispatched messages are held in a stack instead of
 * being handled. resume puts them back on the queue ahead of everything already waiting.
 */
package com.brirolio.cardiosurprise.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Stack;

public class PausedHandler extends Handler {
    private Stack<Message> messages = new Stack<Message>();
    private boolean isPaused = false;

    public PausedHandler(Callback callback) {
        super(callback);
    }

    public PausedHandler(Looper looper) {
        super(looper);
    }

    public PausedHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    public PausedHandler() { }

    public synchronized void pause() {
        isPaused = true;
    }

    public synchronized void resume() {
        isPaused = false;
        // Popping pushed messages A, B, C and putting each one at the front yields the queue A, B,
        // C, so the original order is restored.
        while (!messages.empty()) {
            sendMessageAtFrontOfQueue(messages.pop());
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (isPaused) {
            // Stores a copy, because the looper reclaims the dispatched message after this call
            // returns.
            messages.push(Message.obtain(msg));
        } else {
            super.dispatchMessage(msg);
        }
    }
}
