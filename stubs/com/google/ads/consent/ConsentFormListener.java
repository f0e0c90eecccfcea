package com.google.ads.consent;

/**
 * Stand-in for the consent SDK's form listener, with the member names the app's listener
 * overrides: a() the form is loaded, a(status) the form is closed with the user's choice, b() an
 * error.
 */
public abstract class ConsentFormListener {
    public void a() {
    }

    public void a(ConsentStatus consentStatus) {
    }

    public void b() {
    }
}
