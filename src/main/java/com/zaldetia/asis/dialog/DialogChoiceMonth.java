/*
 * Shows a list of the twelve months in the device's language that cannot be cancelled, with the
 * month passed in already ticked. On save it returns the chosen month to an
 * InterfaceChoiceMonthYear together with the year it was given. Months use Calendar's zero-based
 * numbering throughout, so 0 is January and 11 is December.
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
import com.zaldetia.asis.adapter.AdapterChoiceMonth;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceMonthYear;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class DialogChoiceMonth extends Dialog {
    public Activity activity;

    Button btn_save, btn_cancel;

    private AdapterChoiceMonth adapterChoiceMonth;
    private RecyclerView list_month;
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    InterfaceChoiceMonthYear interfaceChoiceMonthYear;
    /**
     * Zero-based month to preselect. year_selected is only set in the constructor and is passed
     * back unchanged on save.
     */
    int month_selected;
    int year_selected;

    public DialogChoiceMonth(Activity activity, int month,int year,  InterfaceChoiceMonthYear interfaceChoiceMonthYear) {
        super(activity);
        this.activity = activity;
        this.month_selected = month;
        this.year_selected = year;
        this.interfaceChoiceMonthYear = interfaceChoiceMonthYear;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choice_month);
        setCancelable(false);

        btn_save = findViewById(R.id.btn_save);
        btn_cancel = findViewById(R.id.btn_cancel);
        list_month = findViewById(R.id.list_month);
        data = new ArrayList<>();

        adapterChoiceMonth = new AdapterChoiceMonth(activity, data);
        list_month.setLayoutManager(new GridLayoutManager(activity, 1));
        list_month.setAdapter(adapterChoiceMonth);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adapterChoiceMonth.getCheckedData().size() < 1){
                    Toasty.warning(activity, "No Month choice", Toast.LENGTH_SHORT).show();
                }else{
                    // month_int holds the zero-based index as text, so it is parsed back to an
                    // int. Only the first checked row counts.
                    int month = Integer.valueOf(adapterChoiceMonth.getCheckedData().get(0).get("month_int"));
                    interfaceChoiceMonthYear.submitMonthYear(month, year_selected);
                    dismiss();
                }
            }
        });

        get_data();

    }

    /**
     * Fills data with one row per month, in calendar order. Example: with month_selected 2, only
     * the third row (March in an English locale, month_int "2") gets choice "1".
     */
    private void get_data(){
        Calendar calendar = Calendar.getInstance();
        // first day keeps short months from rolling over into the next one
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            //here we can set the month we want the name
            calendar.set(Calendar.MONTH, i);
            HashMap<String, String> monthMap = new HashMap<>();
            // The full month name comes from the default locale, so the labels follow the device
            // language.
            monthMap.put("month_name", calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
            monthMap.put("month_int", String.valueOf(i));

            String choice = "0";
            // A month_selected outside 0 to 11 leaves every row unchecked.
            if(month_selected ==  Integer.valueOf(monthMap.get("month_int"))){
                 choice = "1";
            }
            monthMap.put("choice", choice);


            data.add(monthMap);
        }
        adapterChoiceMonth.notifyDataSetChanged();

    }
}
