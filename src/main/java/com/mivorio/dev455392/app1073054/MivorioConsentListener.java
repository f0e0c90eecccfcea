/*
 * Shows the consent form full screen once it loads and records the user's choice in the
 * application's personalizedAds flag. The form is read from app.consentForm, so that field must be
 * set before loading finishes.
 */
package com.mivorio.dev455392.app1073054;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * An implementation of {@link ConsentFormListener} which enables us to store the consent status.
 */
final class MivorioConsentListener extends ConsentFormListener {
    private final MivorioApplication app;

    MivorioConsentListener(MivorioApplication mivorioApplication) {
        app = mivorioApplication;
    }

    @Override
    public final void onConsentFormLoaded() {
        // Displays the loaded consent form full screen
        ConsentForm form = app.consentForm;
        // A form that did not reach LOADED, or a user tagged under the age of consent, goes to the
        // form's error listener instead of being shown.
        if (form.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.getInstance(form.context).isTaggedForUnderAgeOfConsent()) {
            form.listener.onConsentFormError("Consent form not loaded, or user under the age of consent");
            return;
        }
        // The transparent background lets the form fill the screen.
        form.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        form.dialog.setOnShowListener(new ConsentForm.ShowListener(form));
        form.dialog.show();
        if (!form.dialog.isShowing()) {
            form.listener.onConsentFormError("Consent form not shown");
        }
    }

    @Override
    public final void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
        // Any status other than PERSONALIZED turns personalized ads off, and userPrefersAdFree is
        // not used.
        app.personalizedAds = consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    @Override
    public final void onConsentFormError(String reason) {
        // Any error falls back to non-personalized ads.
        app.personalizedAds = false;
    }

}
