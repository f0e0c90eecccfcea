package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the consent SDK's consent information. There is no consent server: the user is
 * not tagged as under the age of consent, so isTaggedForUnderAgeOfConsent() answers false.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * Always false here; in the SDK the answer follows setTagForUnderAgeOfConsent.
     */
    public boolean isTaggedForUnderAgeOfConsent() {
        return false;
    }
}
