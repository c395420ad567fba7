/*
 * Creates the encryption manager singleton when the application starts, so later getInstance calls
 * reuse that instance.
 */
package com.veltalia.stataclockapp;

import android.app.Application;

public class VeltaLiaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        //Initialize encryption manager
        VeltaLiaEncryptionManager.getInstance(this);
    }
}
