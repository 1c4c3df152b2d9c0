/*
 * Shows each map as a single-choice row labeled by its "intype_name" value, with a check icon on
 * rows whose "choice" is "1". Tapping a row writes "0" into every map's "choice" and "1" into the
 * tapped map's, then redraws the list. Because the adapter holds the caller's list object itself,
 * the caller sees these flags, and getCheckedData collects the maps still marked "1".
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

public class AdapterChoiceType extends RecyclerView.Adapter<AdapterChoiceType.ViewHolder> {

    /**
     * Replaced in the constructor by the caller's list object, which is neither copied nor
     * filtered.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    public AdapterChoiceType(Context context, ArrayList<HashMap<String, String>> data){
            this.mInflater = LayoutInflater.from(context);
            this.data =  data;
            this.context = context;
    }

    @Override
    public AdapterChoiceType.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows use item_choice_item, whose holder looks up txt_item_sn as well as the name, icon
        // and card.
        View view = mInflater.inflate(R.layout.item_choice_item, parent, false);
        return new AdapterChoiceType.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdapterChoiceType.ViewHolder holder, int position) {
        final HashMap<String, String> dt = data.get(position);


            
            holder.txt_item_name.setText(dt.get("intype_name"));


        // Reset before the check because recycled holders carry over the previous row's icon
        // state.
        holder.i_checking1.setVisibility(View.GONE);
        // Each map must contain "choice", or equals throws a NullPointerException.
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
                // Rebinding everything lets the old checked row, wherever it is, drop its icon.
                notifyDataSetChanged();
            }
        });


    }


    /**
     * A missing "choice" is read as the string "null" and skipped. Example: "0","0","1" returns a
     * list with just the third map.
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

        TextView txt_item_name,txt_item_sn;
        ImageView i_checking1;
        MaterialCardView btn_list;
        ViewHolder(View view){
            super(view);

            txt_item_name = view.findViewById(R.id.txt_item_name);
            txt_item_sn = view.findViewById(R.id.txt_item_sn);
            i_checking1 = view.findViewById(R.id.i_checking1);
            btn_list = view.findViewById(R.id.btn_list);
        }
    }
}
