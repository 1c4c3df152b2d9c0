package com.zaldetia.asis.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.zaldetia.asis.moduleInterface.InterfaceReschedule;

public class DialogReschedule extends Dialog {
    public DialogReschedule(Activity activity, InterfaceReschedule interfaceReschedule) {
        super(activity);
    }
}
