/*
 * Shows a non-cancelable yes/no confirmation with the caller's text. Yes calls confirm_close on
 * the callback and then dismisses. No only dismisses, so the callback is never told of a refusal.
 */
package com.zaldetia.asis.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldetia.asis.R;
import com.zaldetia.asis.moduleInterface.InterfaceConfirm;

public class DialogConfirm extends Dialog {
    private Button btn_no;
    private Button btn_yes;
    private TextView txt_confirm2;
    public Activity activity;
    private InterfaceConfirm interfaceConfirm;
    private String desc;

    public DialogConfirm(Activity activity, InterfaceConfirm interfaceConfirm, String desc) {
        super(activity);
        this.activity = activity;
        this.interfaceConfirm = interfaceConfirm;
        this.desc = desc;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        setCancelable(false);
        this.txt_confirm2 = findViewById(R.id.txt_confirm2);
        this.btn_no = findViewById(R.id.btn_no);
        this.btn_yes = findViewById(R.id.btn_yes);
        // The text can be set only after setContentView, because txt_confirm2 is found in the
        // inflated layout.
        txt_confirm2.setText(desc);

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The callback runs before dismiss, so it is called while the dialog is still
               // showing.
               interfaceConfirm.confirm_close();
                dismiss();
            }
        });
    }
}
