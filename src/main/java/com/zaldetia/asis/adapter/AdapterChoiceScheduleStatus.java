/*
 * Shows each map in the list as a single-choice row, labeled by its "schedule_status" value, with
 * a check icon on rows whose "choice" is "1". A tap sets "choice" to "0" in every map and to "1"
 * in the tapped one, then redraws the whole list. After any tap, getCheckedData returns just the
 * tapped map.
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.zaldetia.asis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterChoiceScheduleStatus extends RecyclerView.Adapter<AdapterChoiceScheduleStatus.ViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's own list object, so the "choice"
     * writes below change the caller's maps too.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    public AdapterChoiceScheduleStatus(Context context, ArrayList<HashMap<String, String>> data){
        this.mInflater = LayoutInflater.from(context);
        this.data =  data;
        this.context = context;
    }

    @Override
    public AdapterChoiceScheduleStatus.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_month, parent, false);
        return new AdapterChoiceScheduleStatus.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdapterChoiceScheduleStatus.ViewHolder holder, int position) {
        final HashMap<String, String> dt = data.get(position);

        holder.txt_month_name.setText(dt.get("schedule_status"));

        // The icon is hidden first because a recycled holder may still show it from the row it was
        // last bound to.
        holder.i_checking1.setVisibility(View.GONE);
        // Every map needs a "choice" key, or equals throws a NullPointerException; any value but
        // "1" keeps the icon hidden.
        if(dt.get("choice").equals("1")){
            holder.i_checking1.setVisibility(View.VISIBLE);
        }
        holder.btn_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // single choice: clear all, then mark the tapped item
                for(int i=0;i<data.size();i++){
                    data.get(i).put("choice","0");
                }
                data.get(holder.getAdapterPosition()).put("choice","1");
                // A full refresh is used because the row that loses its check can be anywhere in
                // the list.
                notifyDataSetChanged();
            }
        });


    }


    /**
     * String.valueOf turns a missing "choice" into "null", so that map is skipped rather than
     * throwing. Example: choices "0","1","0" give a list holding only the second map.
     */
    public ArrayList<HashMap<String, String>> getCheckedData(){
        ArrayList<HashMap<String, String>> checkedData = new ArrayList<>();
        for(HashMap<String, String> item_data : data) {
            if(String.valueOf(item_data.get("choice")).equals("1")){
                checkedData.add(item_data);
            }
        }
        return checkedData;
    }


    @Override
    public int getItemCount() {
        return data.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txt_month_name;
        ImageView i_checking1;
        MaterialCardView btn_list;
        ViewHolder(View view){
            super(view);

            txt_month_name = view.findViewById(R.id.txt_month_name);
            i_checking1 = view.findViewById(R.id.i_checking1);
            btn_list = view.findViewById(R.id.btn_list);
        }
    }
}
