/*
 * Shows month names and lets the user select one, keeping the selection as choice "1" inside the
 * caller's maps. Each bind shows or hides the check icon from that flag. A tap clears all flags,
 * marks the tapped row and rebinds every row, and getCheckedData collects the marked maps.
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

public class AdapterChoiceMonth extends RecyclerView.Adapter<AdapterChoiceMonth.ViewHolder> {

    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView txt_month_name;
        ImageView i_checking1;
        MaterialCardView btn_list;

        ViewHolder(View itemView){
            super(itemView);
            txt_month_name = itemView.findViewById(R.id.txt_month_name);
            i_checking1 = itemView.findViewById(R.id.i_checking1);
            btn_list = itemView.findViewById(R.id.btn_list);
        }
    }

    /**
     * The list is kept by reference, so later changes to the choice flags are visible to the
     * caller.
     */
    public AdapterChoiceMonth(Context context, ArrayList<HashMap<String, String>> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_month, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HashMap<String, String> dt = data.get(position);

        holder.txt_month_name.setText(dt.get("month_name"));

        // Reset before the test because holders are recycled; a row without a choice entry would
        // make equals throw.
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
                // Clearing every flag before setting this one keeps at most one month marked after
                // any tap, and notifyDataSetChanged redraws all icons to match.
                data.get(holder.getAdapterPosition()).put("choice", "1");

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the marked maps themselves, normally a single month after a tap; a missing choice
     * becomes "null" and counts as unmarked.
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
