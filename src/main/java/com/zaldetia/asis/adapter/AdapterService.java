package com.zaldetia.asis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A checklist whose check states are written back into the shared row maps, so getCheckedData
 * shows what the user has ticked.
 */
public class AdapterService extends RecyclerView.Adapter<AdapterService.ViewHolder> {
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public AdapterService(Context context, ArrayList<HashMap<String,String>> data) {

        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.item_service, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final HashMap<String, String> dt = data.get(position);
        holder.check_data.setText(dt.get("stchecking_name"));

        // Only "1" counts as checked. A recycled holder's last listener still fires here, but it
        // reads the holder's current position, so it writes this row's own value back.
        if (dt.get("checking_checked").equals("1")){
            holder.check_data.setChecked(true);
        }else{
            holder.check_data.setChecked(false);
        }

        holder.check_data.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The current adapter position is used because the bound position can go stale; after
            // a removal, or until the list is laid out again, it is NO_POSITION (-1), and such a
            // toggle is not stored.
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                data.get(holder.getAdapterPosition()).put("checking_checked", isChecked ? "1" : "0");
            }

        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Returns the same map objects that are in the list, not copies, in list order; it is empty if
     * nothing is ticked.
     */
    public ArrayList<HashMap<String,String>> getCheckedData(){
        ArrayList<HashMap<String,String>>checked_data = new ArrayList<>();
        for (HashMap<String, String> item : data) {
            if (item.get("checking_checked").equals("1")) {
                checked_data.add(item);
            }
        }
        return checked_data;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox check_data;

        ViewHolder(View itemView) {
            super(itemView);
            check_data = itemView.findViewById(R.id.check_data);

        }
    }
}
