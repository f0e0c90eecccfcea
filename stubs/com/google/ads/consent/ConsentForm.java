package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the consent SDK's consent form: a plain dialog that asks whether ads may be
 * personalized and hands the answer to its listener. The fields are the ones the app's listener
 * reads.
 */
public class ConsentForm {
    public enum LoadState { NOT_READY, LOADING, LOADED }

    public LoadState loadState = LoadState.NOT_READY;
    public final Context context;
    public final ConsentFormListener listener;
    public final Dialog dialog;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
        this.dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFFFFFFF);
        TextView text = new TextView(context);
        text.setText("May ads be personalized for you?");
        layout.addView(text);
        layout.addView(choice("Personalized ads", ConsentStatus.PERSONALIZED));
        layout.addView(choice("Non-personalized ads", ConsentStatus.NON_PERSONALIZED));
        dialog.setContentView(layout);
    }

    private Button choice(String label, final ConsentStatus status) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onConsentFormClosed(status, false);
        });
        return button;
    }

    /**
     * load() marks the form LOADED and calls onConsentFormLoaded at once, with nothing fetched;
     * the consent SDK's form loads its page asynchronously before reporting it loaded.
     */
    public void load() {
        loadState = LoadState.LOADED;
        listener.onConsentFormLoaded();
    }

    /** The on-show listener the app gives the form's dialog: a form that shows counts as loaded. */
    public static class ShowListener implements DialogInterface.OnShowListener {
        private final ConsentForm form;

        public ShowListener(ConsentForm form) {
            this.form = form;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            form.loadState = ConsentForm.LoadState.LOADED;
        }
    }
}
