package com.google.ads.consent;

import android.content.DialogInterface;

/** Stand-in for the consent SDK's on-show listener of its form: it marks the form as shown. */
public class ConsentForm$3 implements DialogInterface.OnShowListener {
    private final ConsentForm form;

    public ConsentForm$3(ConsentForm form) {
        this.form = form;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        form.loadState = ConsentForm.LoadState.LOADED;
    }
}
