/*
 * Shows an editable name and a checkbox for each row, and writes every edit straight back into the
 * maps of the list given to the constructor, so the caller's list holds the current state. The
 * checkbox listener stores "1" or "0" under checking_checked, the holder's text watcher stores the
 * typed name, and getCheckedData filters those same maps.
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The "other" checks, each a name typed by the user under "checking_other_name"; a row counts as
 * checked until it is unticked ("checking_checked" "0"), so a new row is sent with its name.
 */
public class AdapterOtherChecking extends RecyclerView.Adapter<AdapterOtherChecking.ViewHolder> {
    /**
     * Holds the caller's list itself; the initial empty list is replaced in the constructor.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public AdapterOtherChecking(Context context, ArrayList<HashMap<String, String>> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_other_checking, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> dt = data.get(position);
        // Setting the text also fires the holder's watcher, which writes the same name back into
        // the row.
        holder.txt_other_name.setText(dt.get("checking_other_name"));
        // The old listener is removed first; otherwise setChecked during binding would fire the
        // previous listener and write a value into the data.
        holder.check_data.setOnCheckedChangeListener(null);
        // A missing key, or any value other than "0", shows as ticked; a new row without
        // checking_checked is one example.
        holder.check_data.setChecked(!"0".equals(dt.get("checking_checked")));
        holder.check_data.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The position is read at tap time, since rows can move after binding. NO_POSITION,
            // for example for a row being removed, skips the write.
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                data.get(holder.getAdapterPosition()).put("checking_checked", isChecked ? "1" : "0");
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** The rows not unticked, the same maps as in the list. */
    public ArrayList<HashMap<String, String>> getCheckedData() {
        ArrayList<HashMap<String, String>> checked_data = new ArrayList<>();
        for (HashMap<String, String> item : data) {
            if (!"0".equals(item.get("checking_checked"))) {
                checked_data.add(item);
            }
        }
        return checked_data;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox check_data;
        EditText txt_other_name;

        ViewHolder(View itemView) {
            super(itemView);
            check_data = itemView.findViewById(R.id.check_data);
            txt_other_name = itemView.findViewById(R.id.txt_other_name);
            // One watcher a holder, writing into the row bound at the time of typing.
            txt_other_name.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        data.get(getAdapterPosition()).put("checking_other_name", s.toString());
                    }
                }
            });
        }
    }
}
