/*
 * Shows a non-cancelable pick-one list of five fixed schedule types and returns the chosen one to
 * the caller. The constructor stores the current selection and the callback. onCreate wires the
 * layout, the adapter over the shared data list and the two buttons, then fills the list. Save
 * reads the adapter's checked rows, passes the first row's schedule_type to submitScheduleType and
 * closes; cancel closes without calling back.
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
import com.zaldetia.asis.adapter.AdapterChoiceScheduleType;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceScheduleType;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogChoiceScheduleType extends Dialog {
    public Activity activity;
    private RecyclerView list_schedule_type;
    /**
     * onCreate replaces this list before the adapter is built, so the adapter and get_data work on
     * the same list instance.
     */
    private  ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private AdapterChoiceScheduleType adapterChoiceScheduleType;
    Button btn_save;
    Button btn_cancel;
    /**
     * get_data calls equals on this value, so it must be non-null; a value that matches no row
     * leaves every row's choice at "0".
     */
    String schedule_type_selected;
    InterfaceChoiceScheduleType interfaceChoiceScheduleType;
    public DialogChoiceScheduleType(Activity activity,String schedule_type_selected,InterfaceChoiceScheduleType interfaceChoiceScheduleType) {
        super(activity);
        this.activity = activity;
        this.schedule_type_selected = schedule_type_selected;
        this.interfaceChoiceScheduleType = interfaceChoiceScheduleType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_schedule_type);
        // Back presses and touches outside do not close the dialog; only the two buttons call
        // dismiss.
        setCancelable(false);
        this.btn_save = findViewById(R.id.btn_save);
        this.btn_cancel = findViewById(R.id.btn_cancel);
        this.list_schedule_type = findViewById(R.id.list_month);
        this.data = new ArrayList<>();
        this.adapterChoiceScheduleType = new AdapterChoiceScheduleType(activity,data);
        list_schedule_type.setLayoutManager(new GridLayoutManager(activity, 1));
        list_schedule_type.setAdapter(adapterChoiceScheduleType);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked, a warning toast is shown, the dialog stays open and no
                // callback runs.
                if (adapterChoiceScheduleType.getCheckedData().size()<1){
                    Toasty.warning(activity,"No Schedule Type choice",Toast.LENGTH_SHORT).show();
                }else{
                    // Only the first checked row is used, even if the adapter reports more than
                    // one.
                    String schedule_type = adapterChoiceScheduleType.getCheckedData().get(0).get("schedule_type");
                    interfaceChoiceScheduleType.submitScheduleType(schedule_type);
                    dismiss();
                }
            }
        });

        // The list is filled after the adapter is attached, so the notifyDataSetChanged at the end
        // of get_data reaches the visible list.
        get_data();
    }
    /*
     * Loading Data
     * */
    private  void get_data(){
         // Each row maps "schedule_type" to the label submitted on save, and "choice" to "1" for
         // the preselected row or "0" otherwise.
         HashMap<String, String> typeMap = new HashMap<>();
         typeMap.put("schedule_type", "All Schedule");
         String choice = "0";
         // This row is marked when the caller passes "All", while the value it submits on save is
         // "All Schedule".
         if (this.schedule_type_selected.equals("All")) {
             choice = "1";
         }
         typeMap.put("choice",choice);
         data.add(typeMap);

        typeMap = new HashMap<>();
        typeMap.put("schedule_type", "Trouble");
        choice = "0";
        if (this.schedule_type_selected.equals("Trouble")) {
            choice = "1";
        }
        typeMap.put("choice",choice);
        data.add(typeMap);

         typeMap = new HashMap<>();
         typeMap.put("schedule_type", "Maintenance");
         choice = "0";
         if (this.schedule_type_selected.equals("Maintenance")) {
             choice = "1";
         }
         typeMap.put("choice",choice);
         data.add(typeMap);


        typeMap = new HashMap<>();
        typeMap.put("schedule_type", "Calibration");
        choice = "0";
        if (this.schedule_type_selected.equals("Calibration")) {
            choice = "1";
        }
        typeMap.put("choice",choice);
        data.add(typeMap);

        typeMap = new HashMap<>();
        typeMap.put("schedule_type", "Installation");
        choice = "0";
        if (this.schedule_type_selected.equals("Installation")) {
            choice = "1";
        }
        typeMap.put("choice",choice);
        data.add(typeMap);

        // Five rows are added in fixed order: All Schedule, Trouble, Maintenance, Calibration,
        // Installation.
        this.adapterChoiceScheduleType.notifyDataSetChanged();
    }
}
