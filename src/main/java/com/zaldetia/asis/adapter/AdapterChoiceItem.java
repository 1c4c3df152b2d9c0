/*
 * Lists items by type name, id and serial number and lets the user pick one, stored as choice "1"
 * in the caller's maps. Binding shows the check icon from that flag. Tapping a card clears every
 * flag, marks the tapped row and rebinds everything, and getCheckedData returns the marked maps.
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
import com.zaldetia.asis.libs.Helper;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterChoiceItem extends RecyclerView.Adapter<AdapterChoiceItem.ViewHolder> {

    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView txt_item_name, txt_item_sn;
        ImageView i_checking1;
        MaterialCardView btn_list;

        ViewHolder(View itemView){
            super(itemView);
            txt_item_name = itemView.findViewById(R.id.txt_item_name);
            i_checking1 = itemView.findViewById(R.id.i_checking1);
            btn_list = itemView.findViewById(R.id.btn_list);
            txt_item_sn = itemView.findViewById(R.id.txt_item_sn);
        }
    }

    /**
     * The list is kept by reference, so selection flags are written into the caller's own maps.
     */
    public AdapterChoiceItem(Context context, ArrayList<HashMap<String, String>> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_choice_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HashMap<String, String> dt = data.get(position);

        // The type name is taken from the row's type value through Helper.parse_from_object with
        // the key intype_name. For example, type name Printer with item_id 12 gives the label
        // "Printer 12".
        String type_name = Helper.parse_from_object("intype_name", dt.get("type"));
        holder.txt_item_name.setText(type_name + " " + dt.get("item_id"));
        holder.txt_item_sn.setText(dt.get("item_serial_number"));

        // Hidden first so that a recycled holder does not keep another row's check; every map
        // needs a non-null choice.
        holder.i_checking1.setVisibility(View.GONE);
        if(dt.get("choice").equals("1")){
            holder.i_checking1.setVisibility(View.VISIBLE);
        }

        holder.btn_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < data.size(); i++) {
                    data.get(i).put("choice", "0");
                }
                // The position comes from getAdapterPosition at tap time, so it matches the row's
                // current place even after the list shifts.
                data.get(holder.getAdapterPosition()).put("choice", "1");

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the adapter's own marked maps; a missing choice reads as "null" and is not counted.
     */
    public ArrayList<HashMap<String, String>> getCheckedData() {
        ArrayList<HashMap<String, String>> checkedData = new ArrayList<>();
        for (HashMap<String, String> item : data) {
            if (String.valueOf(item.get("choice")).equals("1")) {
                checkedData.add(item);
            }
        }
        return checkedData;
    }

    public int getItemCount() {
        return data.size();
    }

}
