package com.zaldetia.asis.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import com.zaldetia.asis.R;

/**
 * Progress dialog shown while a request runs; it cannot be cancelled by the user, only dismissed
 * by the code that showed it.
 */
public class DialogLoading extends Dialog {

    /**
     * Only the activity is kept by the parent Dialog; the dialog has no state of its own.
     */
    public DialogLoading(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_loading);
        // Back key and outside taps are ignored, so the code that showed it must call dismiss.
        setCancelable(false);
    }
}
