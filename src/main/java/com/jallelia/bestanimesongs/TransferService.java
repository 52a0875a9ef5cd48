package com.jallelia.bestanimesongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether transfers can run: the device's network state from ConnectivityManager. The application
 * hands over its context at start.
 */
public final class TransferService {
    /**
     * This is null until setContext runs. isConnected needs it set first, or getSystemService
     * fails.
     */
    private static Context context;

    private TransferService() {
    }

    static void setContext(final Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        // Having no active network counts as not connected.
        return network != null && network.isConnected();
    }
}
