/*
 * Shows a list of five fixed schedule statuses that cannot be cancelled, with the current status
 * ticked. On save it passes the label of the chosen row to an InterfaceChoiceScheduleStatus.
 * get_data builds the rows once and notifies the adapter after all five are added.
 */
package com.zaldetia.asis.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;
import com.zaldetia.asis.adapter.AdapterChoiceScheduleStatus;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceScheduleStatus;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogChoiceScheduleStatus extends Dialog {
    public Activity activity;

    Button btn_save, btn_cancel;

    private AdapterChoiceScheduleStatus adapterChoiceScheduleStatus;
    private RecyclerView list_schedule_status;
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    InterfaceChoiceScheduleStatus interfaceChoiceScheduleStatus;
    /**
     * Status key used only to preselect a row. It must not be null, because get_data calls equals
     * on it.
     */
    String schedule_status;

    public DialogChoiceScheduleStatus(Activity activity, String schedule_status,  InterfaceChoiceScheduleStatus interfaceChoiceScheduleStatus) {
        super(activity);
        this.activity = activity;
        this.schedule_status = schedule_status;
        this.interfaceChoiceScheduleStatus = interfaceChoiceScheduleStatus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_schedule_status);
        // Back press and outside taps are ignored, so only Cancel or a successful Save closes the
        // dialog.
        setCancelable(false);

        btn_save = findViewById(R.id.btn_save);
        btn_cancel = findViewById(R.id.btn_cancel);
        list_schedule_status = findViewById(R.id.list_month);
        data = new ArrayList<>();

        adapterChoiceScheduleStatus = new AdapterChoiceScheduleStatus(activity, data);
        list_schedule_status.setLayoutManager(new GridLayoutManager(activity, 1));
        list_schedule_status.setAdapter(adapterChoiceScheduleStatus);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adapterChoiceScheduleStatus.getCheckedData().size() < 1){
                    Toasty.warning(activity, "No Status choice", Toast.LENGTH_SHORT).show();
                }else{

                    // The value passed on is the row's label, not the key the row was matched by.
                    // For example, the first row sends "All Status" and the fourth sends "Request
                    // Cancel".
                    String schedule_status = adapterChoiceScheduleStatus.getCheckedData().get(0).get("schedule_status");
                    interfaceChoiceScheduleStatus.submitScheduleStatus(schedule_status);
                    dismiss();
                }
            }
        });

        get_data();

    }

    /**
     * Each row pairs a display label with the key that preselects it. Three keys equal their
     * labels; the other two are "All" for "All Status" and "request-cancel" for "Request Cancel".
     * Example: schedule_status "Open" ticks only the second row.
     */
    private void get_data(){
        HashMap<String, String> statusMap = new HashMap<>();
        statusMap.put("schedule_status", "All Status");

        String choice = "0";
        // Matching is exact and case-sensitive, so "open" or an unknown status leaves every row
        // unchecked.
        if(schedule_status.equals("All")){
            choice = "1";
        }

        statusMap.put("choice", choice);
        data.add(statusMap);

        statusMap = new HashMap<>();
        statusMap.put("schedule_status", "Open");

        choice = "0";
        if(schedule_status.equals("Open")){
            choice = "1";
        }

        statusMap.put("choice", choice);
        data.add(statusMap);

        statusMap = new HashMap<>();
        statusMap.put("schedule_status", "Closed");

        choice = "0";
        if(schedule_status.equals("Closed")){
            choice = "1";
        }

        statusMap.put("choice", choice);
        data.add(statusMap);

        statusMap = new HashMap<>();
        statusMap.put("schedule_status", "Request Cancel");

        choice = "0";
        if(schedule_status.equals("request-cancel")){
            choice = "1";
        }

        statusMap.put("choice", choice);
        data.add(statusMap);

        statusMap = new HashMap<>();
        statusMap.put("schedule_status", "Cancel");

        choice = "0";
        if(schedule_status.equals("Cancel")){
            choice = "1";
        }

        statusMap.put("choice", choice);
        data.add(statusMap);

        adapterChoiceScheduleStatus.notifyDataSetChanged();

    }
}
