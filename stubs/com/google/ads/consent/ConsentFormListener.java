package com.google.ads.consent;

/**
 * Stand-in for the consent SDK's form listener, with the members the app's listener overrides:
 * onConsentFormLoaded() the form is loaded, onConsentFormClosed(status, userPrefersAdFree) the
 * form is closed with the user's choice, onConsentFormError(reason) an error.
 */
public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
