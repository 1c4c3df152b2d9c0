/*
 * Lists error entries, each showing code, name and a description that folds open or shut, and each
 * row can also be picked as a single choice. Two pieces of state drive the display:
 * expandedPosition, an adapter field naming the one open row, and the "choice" flags in the
 * caller's maps. Toggling a description rebinds only the rows it affects, while picking a row
 * rebinds every row. Each rebind re-reads expandedPosition, so an open description stays open.
 * getCheckedData returns the maps whose "choice" is "1".
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;

import java.util.ArrayList;
import java.util.HashMap;

import net.cachapa.expandablelayout.ExpandableLayout;

public class AdapterErrorMessage extends RecyclerView.Adapter<AdapterErrorMessage.ViewHolder> {

    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    /**
     * -1 means no description is open; any other value is the position of the single open row.
     */
    private int expandedPosition = -1;

    /**
     * The RecyclerView argument is accepted but not stored; only the inflater, list and context
     * are kept.
     */
    public AdapterErrorMessage(Context context, ArrayList<HashMap<String, String>> data, RecyclerView rv){
            this.mInflater = LayoutInflater.from(context);
            this.data =  data;
            this.context = context;
    }

    @Override
    public AdapterErrorMessage.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_error_message, parent, false);
        return new AdapterErrorMessage.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdapterErrorMessage.ViewHolder holder, int position) {
        final HashMap<String, String> dt = data.get(position);


            
            holder.txt_error_code.setText(dt.get("error_code"));


            
            holder.txt_error_name.setText(dt.get("error_name"));


            
            holder.txt_error_desc.setText(dt.get("error_desc"));


        // Example: with expandedPosition 3, row 3 binds open with "Hide Description" and the up
        // icon, and every other row binds shut with "Show Description" and the down icon.
        boolean isExpanded = (position == expandedPosition);
        holder.expandable_layout.setExpanded(isExpanded,true);
        if(isExpanded){
            holder.txt_toogle.setText("Hide Description");
            holder.btn_toogle.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.i_up));
        }else{
            holder.txt_toogle.setText("Show Description");
            holder.btn_toogle.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.i_down));
        }
        // isExpanded is captured at bind time; the click relies on a rebind via notifyItemChanged
        // to refresh this value.
        holder.btn_expendable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // only one description is expanded at a time
                if (isExpanded){
                    // Closing the open row needs only that row rebound, since no other row was
                    // open.
                    expandedPosition = -1;
                    notifyItemChanged(position);
                }else{
                    // The old value is saved before it is overwritten so the previously open row
                    // can be told to rebind shut. Example: row 2 open, tap row 5: pos is 2,
                    // expandedPosition becomes 5, then row 2 rebinds shut and row 5 rebinds open.
                    int pos = expandedPosition;
                    expandedPosition = position;
                    notifyItemChanged(pos);
                    notifyItemChanged(position);
                }
            }
        });


        // Reset first because recycled holders keep the last row's icon.
        holder.i_checking1.setVisibility(View.GONE);
        // Each map must have a "choice" key, or equals throws a NullPointerException.
        if(dt.get("choice").equals("1")){
            holder.i_checking1.setVisibility(View.VISIBLE);
        }
        // The choice listener is on the whole row, separate from btn_expendable, which only
        // toggles the description.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // single choice: clear all, then mark the tapped item
                for(int i=0;i<data.size();i++){
                    data.get(i).put("choice","0");
                }
                data.get(holder.getAdapterPosition()).put("choice","1");
                // Rebinding every row also rebuilds the toggle listeners, with isExpanded read
                // fresh from expandedPosition.
                notifyDataSetChanged();
            }
        });


    }


    /**
     * String.valueOf turns a missing "choice" into "null", which is skipped. Example: "0","1"
     * returns the second map only.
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

        TextView txt_error_code,txt_error_name,txt_error_desc, txt_toogle;
        ExpandableLayout expandable_layout;
        RelativeLayout btn_expendable;
        ImageView btn_toogle,i_checking1;
        ViewHolder(View view){
            super(view);

            txt_error_code = view.findViewById(R.id.txt_error_code);
            txt_error_name = view.findViewById(R.id.txt_error_name);
            txt_error_desc = view.findViewById(R.id.txt_error_desc);
            expandable_layout = view.findViewById(R.id.expandable_layout);
            btn_expendable = view.findViewById(R.id.btn_expendable);
            txt_toogle = view.findViewById(R.id.txt_toogle);
            btn_toogle = view.findViewById(R.id.btn_toogle);
            i_checking1 = view.findViewById(R.id.i_checking1);
        }
    }
}
