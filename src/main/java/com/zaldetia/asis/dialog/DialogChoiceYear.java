/*
 * Shows a non-cancelable pick-one list of the years 2024 through 2045 and returns the checked year
 * together with the month the caller passed in. get_data fills the list shared with the adapter
 * and marks the caller's year. Save forwards the first checked year through submitMonthYear;
 * cancel closes without calling back.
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
import com.zaldetia.asis.adapter.AdapterChoiceYear;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceMonthYear;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogChoiceYear extends Dialog {
    public Activity activity;
    private RecyclerView list_year;
    private  ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private AdapterChoiceYear adapterChoiceYear;
    Button btn_save;
    Button btn_cancel;
    int year_selected;
    /**
     * Never shown or changed here; it is passed back unchanged alongside the chosen year.
     */
    int month_selected;
    InterfaceChoiceMonthYear interfaceChoiceMonthYear;
    public DialogChoiceYear(Activity activity, int month_selected, int year_selected, InterfaceChoiceMonthYear interfaceChoiceMonthYear) {
        super(activity);
        this.activity = activity;
        this.month_selected = month_selected;
        this.year_selected = year_selected;
        this.interfaceChoiceMonthYear = interfaceChoiceMonthYear;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_year);
        setCancelable(false);
        this.btn_save = findViewById(R.id.btn_save);
        this.btn_cancel = findViewById(R.id.btn_cancel);
        this.list_year = findViewById(R.id.list_month);
        this.data = new ArrayList<>();
        this.adapterChoiceYear = new AdapterChoiceYear(activity,data);
        list_year.setLayoutManager(new GridLayoutManager(activity, 1));
        list_year.setAdapter(adapterChoiceYear);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked, a warning toast is shown and the dialog stays open.
                if (adapterChoiceYear.getCheckedData().size()<1){
                    Toasty.warning(activity,"No Year choice",Toast.LENGTH_SHORT).show();
                }else{
                    // Rows store the year as a string, so it is parsed back to an int. Only the
                    // first checked row is used.
                    int year = Integer.valueOf(adapterChoiceYear.getCheckedData().get(0).get("year"));
                    interfaceChoiceMonthYear.submitMonthYear(month_selected,year);
                    dismiss();
                }
            }
        });

        get_data();
    }
    /*
     * Loading Data
     * */
    private  void get_data(){
        // Both bounds are inclusive, so the loop adds 22 rows. A year_selected outside 2024 to
        // 2045 leaves every row's choice at "0".
        int year = 2024;
        int new_year = 2045;
        for (int i=year;i<=new_year;i++){
            HashMap<String, String> yearMap = new HashMap<>();
            yearMap.put("year", String.valueOf(i));
            String choice = "0";
            // Example: a year_selected of 2025 marks only the second row with "1".
            if (this.year_selected == Integer.valueOf(yearMap.get("year"))) {
                choice = "1";
            }
            yearMap.put("choice",choice);
            data.add(yearMap);
        }

        // The adapter was attached in onCreate before this call, so this notify shows all 22 rows
        // at once.
        this.adapterChoiceYear.notifyDataSetChanged();
    }
}
