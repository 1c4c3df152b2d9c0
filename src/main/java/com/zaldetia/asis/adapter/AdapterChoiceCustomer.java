/*
 * Lists customers with a logo and an assigned technician and lets the user pick one, stored as
 * choice "1" in the caller's maps. Tapping a row's card clears every row's flag, marks that row
 * and rebinds all rows, so only that row's check icon shows. getCheckedData reads the flags back.
 * When the session user type is teknisi, the technician line is hidden in every row.
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.zaldetia.asis.R;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterChoiceCustomer extends RecyclerView.Adapter<AdapterChoiceCustomer.ViewHolder> {

    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Assigned in the constructor, before RecyclerView can request any holder, which the
     * ViewHolder constructor relies on when it reads the user type.
     */
    private SessionManager sessionManager;

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView txt_name, txt_teknisi;
        ImageView logo;
        ImageView i_checking1;
        MaterialCardView btn_list;
        LinearLayout lyt_texnisi;

        ViewHolder(View itemView){
            super(itemView);
            txt_name = itemView.findViewById(R.id.txt_name);
            txt_teknisi = itemView.findViewById(R.id.txt_teknisi);
            logo = itemView.findViewById(R.id.logo);
            i_checking1 = itemView.findViewById(R.id.i_checking1);
            btn_list = itemView.findViewById(R.id.btn_list);
            lyt_texnisi = itemView.findViewById(R.id.lyt_teknisi);

            // Set once when the holder is created and never reset in onBindViewHolder, so it
            // reflects the user type at creation time.
            if(sessionManager.get_type_user().equals("teknisi")){
                lyt_texnisi.setVisibility(View.GONE);
            }
        }
    }

    public AdapterChoiceCustomer(Context context, ArrayList<HashMap<String, String>> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;

        sessionManager = new SessionManager(context);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_choice_customer, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HashMap<String, String> dt = data.get(position);

        holder.txt_name.setText(dt.get("customer_name"));
        // The technician label comes from the row's teknisi value passed to
        // Helper.parse_from_object with the key user_fname.
        holder.txt_teknisi.setText(Helper.parse_from_object("user_fname", dt.get("teknisi")));
        Helper.ImagePiccaso(dt.get("customer_logo"), holder.logo);

        // Reset before the flag is tested so that a recycled holder does not keep another row's
        // check; choice must be present, or equals throws.
        holder.i_checking1.setVisibility(View.GONE);
        if(dt.get("choice").equals("1")){
            holder.i_checking1.setVisibility(View.VISIBLE);
        }

        // The listener sits on the card btn_list rather than the whole item view, and the position
        // is read at tap time through getAdapterPosition.
        holder.btn_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < data.size(); i++) {
                    data.get(i).put("choice", "0");
                }
                data.get(holder.getAdapterPosition()).put("choice", "1");

                notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the marked maps themselves; String.valueOf turns a missing choice into "null", so
     * such rows count as unmarked.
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
