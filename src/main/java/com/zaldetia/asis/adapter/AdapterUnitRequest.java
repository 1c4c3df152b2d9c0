/*
 * Turns each unit-request map into a card. The customer and type names are read with
 * Helper.parse_from_object from the customer and intype values, the request date goes through
 * Helper.date_format, and the status shows both as text and as a card colour. For users whose type
 * is not teknisi, the card also shows the teknisi's name. A tap opens ActivityDetailUnitRequest
 * with the request's id.
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.zaldetia.asis.R;
import com.zaldetia.asis.activity.ActivityDetailUnitRequest;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists unit requests; a tap opens the request's detail.
 */
public class AdapterUnitRequest extends RecyclerView.Adapter<AdapterUnitRequest.ViewHolder> {
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    private SessionManager sessionManager;

    public AdapterUnitRequest(Context context, ArrayList<HashMap<String,String>> data) {

        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
        // Kept so that the user type can be read on every bind.
        this.sessionManager = new SessionManager(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.item_unit_request, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final HashMap<String, String> dt = data.get(position);
        holder.txt_name.setText(Helper.parse_from_object("customer_name",dt.get("customer")));
        holder.txt_desc.setText(Helper.parse_from_object("intype_name",dt.get("intype")));
        // The pattern yyyy-MM-dd is handed to Helper.date_format together with the raw
        // request_date.
        holder.txt_date.setText(Helper.date_format(dt.get("request_date"),"yyyy-MM-dd"));
        holder.card_status.setCardBackgroundColor(Helper.status_unit_request(context, dt.get("unitrequest_status")));
        holder.txt_status.setText(Helper.ucfirst(dt.get("unitrequest_status")));

        // Only non-teknisi users see who handles each request. get_type_user is called on directly
        // here, so it must not return null.
        if (!sessionManager.get_type_user().equals("teknisi")){
            holder.lyt_teknisi.setVisibility(View.VISIBLE);
            holder.txt_teknisi.setText(Helper.parse_from_object("user_fname",dt.get("teknisi")));
        }

        // A new listener is set on each bind and dt is captured with it, so a recycled card opens
        // the request it currently shows.
        holder.btn_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityDetailUnitRequest.class);
                // The detail screen receives only the id, under the unitrequest_id key.
                intent.putExtra("unitrequest_id",dt.get("unitrequest_id"));
                context.startActivity(intent);
            }
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return data.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView card_status;
        TextView txt_status,txt_name,txt_desc,txt_date,txt_teknisi;
        MaterialCardView btn_list;
        LinearLayout lyt_teknisi;
        ViewHolder(View itemView) {
            super(itemView);
            card_status = itemView.findViewById(R.id.card_status);
            txt_status = itemView.findViewById(R.id.txt_status);
            txt_name = itemView.findViewById(R.id.txt_name);
            txt_desc = itemView.findViewById(R.id.txt_desc);
            txt_date = itemView.findViewById(R.id.txt_date);
            btn_list = itemView.findViewById(R.id.btn_list);
            lyt_teknisi = itemView.findViewById(R.id.lyt_teknisi);
            txt_teknisi = itemView.findViewById(R.id.txt_teknisi);
        }
    }
}
