package com.zaldetia.asis.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.zaldetia.asis.fragment.FragmentSparepart;

public class DialogUpdateStockSparepart extends Dialog {
    public DialogUpdateStockSparepart(Activity activity, FragmentSparepart fragmentSparepart, int qty, String usparepart_id, String name, String desc) {
        super(activity);
    }
}
