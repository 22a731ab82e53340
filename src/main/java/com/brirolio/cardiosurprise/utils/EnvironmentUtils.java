/*
 * Answers three questions about the device from the Context passed in: whether a network is
 * connected, how many pixels a dp value spans, and how wide the display is in pixels.
 */
package com.brirolio.cardiosurprise.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

public class EnvironmentUtils {

    private Context context;

    public EnvironmentUtils(Context context) {
        this.context = context;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as no active network, so the method
        // returns false instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public float getPixelsFromDp(int dp) {
        // Scales by the display density. For example, 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public int getDisplayWidth() {
        // Width in pixels of the display as currently oriented.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
