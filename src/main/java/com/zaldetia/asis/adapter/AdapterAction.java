/*
 * Lists actions in a RecyclerView and lets the user pick exactly one, storing the pick as choice
 * "1" inside the caller's own maps. Each bind shows the check icon from that flag. A tap clears
 * every flag, sets the tapped row's flag and rebinds all rows, and getCheckedData later reads the
 * flags back.
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterAction extends RecyclerView.Adapter<AdapterAction.ViewHolder> {

    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView txt_action;
        ImageView i_checking1;

        ViewHolder(View itemView){
            super(itemView);
            txt_action = itemView.findViewById(R.id.txt_action_name);
            i_checking1 = itemView.findViewById(R.id.i_checking1);
        }
    }

    /**
     * The list is kept by reference, so selection changes are written into the caller's maps and
     * are visible through any other reference to that list.
     */
    public AdapterAction(Context context, ArrayList<HashMap<String, String>> data, RecyclerView recyclerView) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_action, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HashMap<String, String> dt = data.get(position);

        holder.txt_action.setText(dt.get("action_desc"));
        // The icon is hidden first because a recycled holder may still show another row's check;
        // every map needs a non-null choice, or the equals call throws.
        holder.i_checking1.setVisibility(View.GONE);

        if(dt.get("choice").equals("1")){
            holder.i_checking1.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < data.size(); i++) {
                    data.get(i).put("choice", "0");
                }
                // The position is read at tap time through getAdapterPosition rather than taken
                // from the bind, since the bound position can be stale after list changes.
                data.get(holder.getAdapterPosition()).put("choice", "1");

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the marked maps themselves: one after any tap, or as many as the caller preset to
     * "1" before. String.valueOf turns a missing choice into "null", so such rows count as
     * unmarked.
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
