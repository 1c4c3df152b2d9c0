package com.zaldetia.asis.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.zaldetia.asis.moduleInterface.InterfaceChoiceCustomer;

public class DialogChoiceCustomer extends Dialog {
    public DialogChoiceCustomer(Activity activity, String customer_id, InterfaceChoiceCustomer interfaceChoiceCustomer) {
        super(activity);
    }
}
