package com.zaldetia.asis.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.zaldetia.asis.fragment.FragmentSparepart;

public class DialogAddSparepart extends Dialog {
    public DialogAddSparepart(Activity activity, FragmentSparepart fragmentSparepart) {
        super(activity);
    }
}
