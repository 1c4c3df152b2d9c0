/*
 * Shows spare parts with plus and minus buttons that edit each row's quantity in place. The
 * quantity is stored as a decimal string under sparepart_qty in the caller's maps. The buttons
 * update the stored string and the row's text directly without rebinding, and getCheckedData later
 * picks the rows whose quantity is above zero.
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterAddSparepart extends RecyclerView.Adapter<AdapterAddSparepart.ViewHolder> {

    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView txt_sparepart, txt_qty;
        Button btn_plus, btn_min;

        ViewHolder(View itemView){
            super(itemView);
            txt_sparepart = itemView.findViewById(R.id.txt_sparepart);
            txt_qty = itemView.findViewById(R.id.txt_qty);
            btn_plus = itemView.findViewById(R.id.btn_plus);
            btn_min = itemView.findViewById(R.id.btn_min);
        }
    }

    /**
     * The list is kept by reference, so quantity edits land in the caller's own maps.
     */
    public AdapterAddSparepart(Context context, ArrayList<HashMap<String, String>> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_add_sparepart, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HashMap<String, String> dt = data.get(position);

        holder.txt_sparepart.setText(dt.get("sparepart_name"));
        holder.txt_qty.setText(dt.get("sparepart_qty"));

        // Reads the count from the bound map dt and writes it to the map at the holder's current
        // position; the two are the same object while the list is unchanged. For example, "2"
        // becomes 3, which is stored as "3" and shown at once.
        holder.btn_plus.setOnClickListener(buttonView -> {
            int qty = Integer.valueOf(dt.get("sparepart_qty")) + 1;
            data.get(holder.getAdapterPosition()).put("sparepart_qty", String.valueOf(qty));
            holder.txt_qty.setText(String.valueOf(qty));
        });

        // Minus stops at zero: from "0" the result -1 fails the check, and neither the map nor the
        // text changes.
        holder.btn_min.setOnClickListener(buttonView -> {
            int qty = Integer.valueOf(dt.get("sparepart_qty")) - 1;
            if(qty >= 0)
            {
                data.get(holder.getAdapterPosition()).put("sparepart_qty", String.valueOf(qty));
                holder.txt_qty.setText(String.valueOf(qty));
            }
        });

    }

    /**
     * Every sparepart_qty must parse as an integer, or Integer.valueOf throws. Rows at 0 are left
     * out, and the returned maps are the adapter's own objects.
     */
    public ArrayList<HashMap<String, String>> getCheckedData() {
        ArrayList<HashMap<String, String>> checkedData = new ArrayList<>();
        for (HashMap<String, String> item : data) {
            if (Integer.valueOf(item.get("sparepart_qty")) > 0) {
                checkedData.add(item);
            }
        }
        return checkedData;
    }

    public int getItemCount() {
        return data.size();
    }

}
