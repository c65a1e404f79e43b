package com.velneno.flashup;

import android.app.Application;

/**
 * The application the manifest names. The receivers read the "FlashOn" preferences through it.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
