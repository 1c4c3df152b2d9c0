/*
 * Collects a reschedule date and a non-blank reason in a dialog that cannot be cancelled, then
 * passes both to the InterfaceReschedule given at construction and closes. The date field starts
 * at today. On save, the shown text is converted with Helper.date_formatServer, using the picker's
 * own date format, before the callback receives it.
 */
package com.zaldetia.asis.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zaldetia.asis.R;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.moduleInterface.InterfaceReschedule;

import es.dmoral.toasty.Toasty;

import io.blackbox_vision.datetimepickeredittext.view.DatePickerInputEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog asking a new date (today at first) and a reason, handed to submit_reschedule with the
 * date in the server's yyyy-MM-dd.
 */
public class DialogReschedule extends Dialog {
    public Activity activity;
    private DatePickerInputEditText txt_reschedule_date;
    private EditText txt_reason;
    private Button btn_save, btn_cancel;
    private InterfaceReschedule interfaceReschedule;

    public DialogReschedule(Activity activity, InterfaceReschedule interfaceReschedule) {
        super(activity);
        this.activity = activity;
        this.interfaceReschedule = interfaceReschedule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_reschedule);
        setCancelable(false);
        txt_reschedule_date = findViewById(R.id.txt_reschedule_date);
        txt_reason = findViewById(R.id.txt_reason);
        btn_save = findViewById(R.id.btn_save);
        btn_cancel = findViewById(R.id.btn_cancel);

        // The picker's calendar and its text are both set to today so they agree. The text comes
        // from formatting today as yyyy-MM-dd and passing it with that pattern to
        // Helper.date_format.
        txt_reschedule_date.setDate(Calendar.getInstance());
        txt_reschedule_date.setText(Helper.date_format(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "yyyy-MM-dd"));

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date only has to be non-empty, but the reason is trimmed, so a reason of "
                // " has length 0, shows the warning and leaves the dialog open.
                if (txt_reschedule_date.getText().toString().length() < 1 || txt_reason.getText().toString().trim().length() < 1) {
                    Toasty.warning(activity, "Date and reason cannot be empty", Toast.LENGTH_SHORT).show();
                } else {
                    // Converting with getDateFormat() parses the text in whatever pattern the
                    // picker displays, rather than assuming one.
                    String schedule_date = Helper.date_formatServer(txt_reschedule_date.getText().toString(), txt_reschedule_date.getDateFormat());
                    // The reason is passed untrimmed; only the emptiness check above trims it.
                    interfaceReschedule.submit_reschedule(schedule_date, txt_reason.getText().toString());
                    dismiss();
                }
            }
        });
    }
}
