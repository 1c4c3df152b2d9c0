package com.zaldetia.asis.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.zaldetia.asis.R;
import com.zaldetia.asis.dialog.DialogUpdateStockSparepart;
import com.zaldetia.asis.fragment.FragmentSparepart;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists spare parts by name and quantity. Tapping a row opens a new DialogUpdateStockSparepart,
 * built from that row's quantity, id, name and description and given the owning FragmentSparepart.
 * The Context passed in must be an Activity, since the constructor casts it to one to give to the
 * dialog. getCheckedData filters on the "trsparepart_qty" value rather than the displayed
 * quantity.
 */
public class AdapterListSparepart extends RecyclerView.Adapter<AdapterListSparepart.ViewHolder> {

    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    private Activity activity;
    public AdapterListSparepart(Context context, ArrayList<HashMap<String, String>> data, FragmentSparepart fragmentSparepart){
        this.mInflater = LayoutInflater.from(context);
        this.data =  data;
        this.context = context;
        // A Context that is not an Activity makes this cast throw a ClassCastException when the
        // adapter is built.
        this.activity = (Activity)context;
        this.fragmentSparepart = fragmentSparepart;
    }

    @Override
    public AdapterListSparepart.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_list_sparepart, parent, false);
        return new AdapterListSparepart.ViewHolder(view);
    }

    /**
     * Holds only the most recent dialog; each tap builds a new one and replaces this reference.
     */
    private DialogUpdateStockSparepart dialogUpdateStockSparepart;
    private FragmentSparepart fragmentSparepart;
    @Override
    public void onBindViewHolder(final AdapterListSparepart.ViewHolder holder, int position) {
        final HashMap<String, String> dt = data.get(position);



            
            holder.txt_sparepart.setText(dt.get("sparepart_name"));


            
            // The quantity is shown as the raw string from the map, with no parsing.
            holder.txt_qty.setText(dt.get("sparepart_qty"));


        holder.btn_sparepart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "sparepart_qty" must parse as an int, or Integer.valueOf throws a
                // NumberFormatException when the row is tapped. Example: "12" passes 12, while ""
                // or "2.5" throws.
                dialogUpdateStockSparepart = new DialogUpdateStockSparepart(activity,fragmentSparepart,Integer.valueOf(dt.get("sparepart_qty")),dt.get("usparepart_id"),dt.get("sparepart_name"),dt.get("sparepart_desc"));
                dialogUpdateStockSparepart.show();
            }
        });


    }


    public ArrayList<HashMap<String, String>> getCheckedData(){
        ArrayList<HashMap<String, String>> checkedData = new ArrayList<>();
        for(HashMap<String, String> item_data : data) {
             // Keeps maps whose "trsparepart_qty" parses above zero: "3" is kept and "0" is
             // dropped. A missing or non-numeric value throws a NumberFormatException, which stops
             // the whole scan.
             if(Integer.valueOf(item_data.get("trsparepart_qty"))>0){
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

        TextView txt_sparepart,txt_qty;
        MaterialRippleLayout btn_sparepart;
        ViewHolder(View view){
            super(view);

            txt_sparepart = view.findViewById(R.id.txt_sparepart);
            txt_qty = view.findViewById(R.id.txt_qty);
            btn_sparepart = view.findViewById(R.id.btn_sparepart);
        }
    }
}
