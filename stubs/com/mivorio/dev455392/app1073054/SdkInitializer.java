package com.mivorio.dev455392.app1073054;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;

/**
 * Stand-in for the ad SDK's start. No ad service is rebuilt. What it does start is the consent
 * flow: once the first page is shown it creates the consent form with a MivorioConsentListener of
 * the application as its listener and loads it, so the listener shows it and keeps the choice.
 */
public class SdkInitializer {
    static void init() {
        final MivorioApplication app = (MivorioApplication) MivorioApplication.getAppContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override
            public void onActivityResumed(Activity activity) {
                if (app.consentForm == null) {
                    app.consentForm = new ConsentForm(activity, new MivorioConsentListener(app));
                    app.consentForm.load();
                }
            }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }
}
