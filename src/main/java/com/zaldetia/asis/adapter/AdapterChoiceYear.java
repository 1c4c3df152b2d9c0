/*
 * Shows each map as a single-choice row labeled by its "year" value, with a check icon where
 * "choice" is "1". A tap sets "choice" to "0" in every map and "1" in the tapped one, then redraws
 * all rows. These flags are written into the caller's own maps, and getCheckedData returns those
 * marked "1".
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

public class AdapterChoiceYear extends RecyclerView.Adapter<AdapterChoiceYear.ViewHolder> {

    /**
     * The constructor replaces this with the caller's list object, so later writes to "choice"
     * reach the caller's maps.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    public AdapterChoiceYear(Context context, ArrayList<HashMap<String, String>> data){
        this.mInflater = LayoutInflater.from(context);
        this.data =  data;
        this.context = context;
    }

    @Override
    public AdapterChoiceYear.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_month, parent, false);
        return new AdapterChoiceYear.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdapterChoiceYear.ViewHolder holder, int position) {
        final HashMap<String, String> dt = data.get(position);


            
            holder.txt_month_name.setText(dt.get("year"));


        // Hidden first because a recycled holder may still show the icon from an earlier row.
        holder.i_checking1.setVisibility(View.GONE);
        // A map without "choice" makes this equals throw a NullPointerException.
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
                // A full redraw clears the icon from the previously chosen row wherever it sits.
                notifyDataSetChanged();
            }
        });


    }


    /**
     * A missing "choice" becomes "null" and is skipped. Example: "1","1" before any tap returns
     * both maps; after a tap only one.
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
