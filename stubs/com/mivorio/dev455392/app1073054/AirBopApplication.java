package com.mivorio.dev455392.app1073054;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the AirBop push service's base application class. The push service is not rebuilt
 * here: this class only lets MivorioApplication run as the app's Application.
 */
public class AirBopApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
