/*
 * Sets up app-wide state at startup: multidex is installed in attachBaseContext, then onCreate
 * registers activity lifecycle callbacks, stores the resources and application context in static
 * fields, and calls SdkInitializer.init and AdPreloader.init. The callbacks count started
 * activities and tell the static visibilityListener when the app as a whole becomes visible or
 * hidden. MivorioConsentListener reads consentForm and writes personalizedAds.
 */
package com.mivorio.dev455392.app1073054;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.google.ads.consent.ConsentForm;

/**
 * Application class for the app. Code here runs before the app's main activity is launched.
 */

public class MivorioApplication extends AirBopApplication {

    private static Context appContext;

    /**
     * appContext stays null until onCreate has run, so a disable call before then passes null.
     */
    static void setAdsActive(boolean active){
        if(active){
            AdController.enable();
        }else{
            AdController.disable(appContext);
        }
    }
    public static Context getAppContext() {
        return appContext;
    }

    private static Resources resources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // This code used to support multiple dex files
        // This AKA: multidex
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { /* do nothing */ }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // Fires only on the 0 to 1 step; when one activity opens another, the new one
                // starts before the old one stops (1, 2, 1), so no change is reported.
                if (startedActivityCount == 1 && visibilityListener != null) {
                    visibilityListener.onVisibilityChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) { /* do nothing */ }

            @Override
            public void onActivityPaused(Activity activity) { /* do nothing */ }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                // Fires only when the last started activity stops, and only if a listener is set.
                if (startedActivityCount == 0 && visibilityListener != null) {
                    visibilityListener.onVisibilityChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { /* do nothing */ }

            @Override
            public void onActivityDestroyed(Activity activity) { /* do nothing */ }
        });

        resources = getResources();

        appContext = getApplicationContext();

        // Runs after appContext is assigned, so getAppContext already returns it during these
        // calls.
        SdkInitializer.init();
        AdPreloader.init();
    }

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    public int startedActivityCount = 0;

    public static VisibilityListener visibilityListener;

    ConsentForm consentForm;


    boolean personalizedAds;

    private final String nullText = "null";
}
