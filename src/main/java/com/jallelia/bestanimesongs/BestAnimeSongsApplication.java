package com.jallelia.bestanimesongs;

import android.app.Application;

/**
 * The app: hands its context to TransferService at start.
 */
public class BestAnimeSongsApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service, so TransferService gets its
        // context first.
        TransferService.setContext(this);
    }
}
