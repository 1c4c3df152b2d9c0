/*
 * Binds each spare-part map to a row with a name, the stock, a quantity and a description field,
 * and edits those maps in place. The plus and minus buttons step trsparepart_qty, and the
 * description watcher writes trsparepart_ket. getCheckedData then walks the same list for the
 * parts whose quantity is above zero.
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A service record's spare parts: the stock ("sparepart_qty"), the quantity used
 * ("trsparepart_qty", from zero up to the stock) and its description ("trsparepart_ket").
 */
public class AdapterSparepart extends RecyclerView.Adapter<AdapterSparepart.ViewHolder> {
    /**
     * Holds the caller's list itself; the initial empty list is replaced in the constructor.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public AdapterSparepart(Context context, ArrayList<HashMap<String, String>> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_sparepart, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> dt = data.get(position);
        holder.txt_sparepart.setText(dt.get("sparepart_name"));
        // Only the label gets the "Stock " prefix; the value in the map stays the raw string.
        holder.txt_count_1.setText("Stock " + dt.get("sparepart_qty"));
        holder.txt_qty.setText(dt.get("trsparepart_qty"));
        // Setting the text also fires the holder's watcher, which writes the same description back
        // into the row.
        holder.description.setText(dt.get("trsparepart_ket"));

        // The listener works on the dt captured at this bind and reads the quantity fresh from it
        // on each tap. For example, with stock 3 and 3 used, plus computes 4, fails the check, and
        // leaves both the map and the label unchanged.
        holder.btn_plus.setOnClickListener(buttonView -> {
            // Both keys must hold integer strings, because they are parsed on every tap.
            int qty = Integer.valueOf(dt.get("trsparepart_qty")) + 1;
            if (qty <= Integer.valueOf(dt.get("sparepart_qty"))) {
                dt.put("trsparepart_qty", String.valueOf(qty));
                holder.txt_qty.setText(String.valueOf(qty));
            }
        });

        holder.btn_min.setOnClickListener(buttonView -> {
            // With 0 used, minus computes -1, which is refused, so the quantity never goes below
            // zero.
            int qty = Integer.valueOf(dt.get("trsparepart_qty")) - 1;
            if (qty >= 0) {
                dt.put("trsparepart_qty", String.valueOf(qty));
                holder.txt_qty.setText(String.valueOf(qty));
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Rows with a quantity used above zero, the same maps as in the list. */
    public ArrayList<HashMap<String, String>> getCheckedData() {
        ArrayList<HashMap<String, String>> checked_data = new ArrayList<>();
        for (HashMap<String, String> item : data) {
            // Parsed the same way as in the buttons, so every row needs an integer trsparepart_qty
            // here as well. A row at 0 is left out.
            if (Integer.valueOf(item.get("trsparepart_qty")) > 0) {
                checked_data.add(item);
            }
        }
        return checked_data;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txt_sparepart, txt_count_1, txt_qty;
        Button btn_min, btn_plus;
        EditText description;

        ViewHolder(View itemView) {
            super(itemView);
            txt_sparepart = itemView.findViewById(R.id.txt_sparepart);
            txt_count_1 = itemView.findViewById(R.id.txt_count_1);
            txt_qty = itemView.findViewById(R.id.txt_qty);
            btn_min = itemView.findViewById(R.id.btn_min);
            btn_plus = itemView.findViewById(R.id.btn_plus);
            description = itemView.findViewById(R.id.description);
            // One watcher a holder, writing into the row bound at the time of typing.
            description.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        data.get(getAdapterPosition()).put("trsparepart_ket", s.toString());
                    }
                }
            });
        }
    }
}
