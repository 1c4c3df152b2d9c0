/*
 * Shows each map as a single-choice row labeled by its "schedule_type" value, with a check icon
 * where "choice" is "1". A tap clears "choice" to "0" in every map, sets the tapped map's to "1"
 * and redraws all rows. The flags live in the caller's own maps, and getCheckedData reads them
 * back.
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

public class AdapterChoiceScheduleType extends RecyclerView.Adapter<AdapterChoiceScheduleType.ViewHolder> {

    /**
     * The constructor swaps this empty list for the caller's list object itself, so taps rewrite
     * the caller's maps.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    public AdapterChoiceScheduleType(Context context, ArrayList<HashMap<String, String>> data){
        this.mInflater = LayoutInflater.from(context);
        this.data =  data;
        this.context = context;
    }

    @Override
    public AdapterChoiceScheduleType.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_month, parent, false);
        return new AdapterChoiceScheduleType.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdapterChoiceScheduleType.ViewHolder holder, int position) {
        final HashMap<String, String> dt = data.get(position);

        holder.txt_month_name.setText(dt.get("schedule_type"));

        // Hiding first matters because a recycled holder keeps whatever visibility its previous
        // row left behind.
        holder.i_checking1.setVisibility(View.GONE);
        // A map without a "choice" key makes equals throw a NullPointerException.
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
                // getAdapterPosition is read at tap time, so the mark lands on the row's current
                // position, not the one captured when it was bound.
                data.get(holder.getAdapterPosition()).put("choice","1");
                // Every row is rebound because the previously checked row may be off screen or
                // anywhere in the list.
                notifyDataSetChanged();
            }
        });


    }


    /**
     * Keeps list order, and a missing "choice" becomes the string "null" and is skipped. Example:
     * "1","0" gives the first map alone.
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
