/*
 * Shows schedule entries as RecyclerView rows. Each row draws customer, item type, dates, type
 * icon and status colour from a string map, reading nested values through
 * Helper.parse_from_object. Delay, priority, finish-date and technician blocks are shown or hidden
 * per row from the map's fields. A tap is routed by the user type from SessionManager. A "teknisi"
 * user on an open row gets BottomFragmentHome, gets a warning on a cancel-related row, and
 * otherwise opens ActivityFormService with schedule_id. Every other user always opens the form.
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.zaldetia.asis.R;
import com.zaldetia.asis.activity.ActivityFormService;
import com.zaldetia.asis.bottomFragment.BottomFragmentHome;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.moduleInterface.InterfaceReload;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterOnTheSpot extends RecyclerView.Adapter<AdapterOnTheSpot.ViewHolder> {
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    private FragmentManager fragmentManager;
    private SessionManager sessionManager;
    private InterfaceReload interfaceReload;

    /**
     * The SessionManager is built once here. The user type is read from it again on every bind and
     * every click, not cached.
     */
    public AdapterOnTheSpot(Context context, ArrayList<HashMap<String,String>> data,FragmentManager fragmentManager,InterfaceReload interfaceReload) {

        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.sessionManager = new SessionManager(context);
        this.interfaceReload = interfaceReload;
    }

    /**
     * Handed to BottomFragmentHome along with this adapter. It only forwards to the
     * InterfaceReload given at construction, so refreshing the list is left to whoever implements
     * that interface.
     */
    public void reload_data(){
        this.interfaceReload.reload_data();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.item_handle_request, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final HashMap<String, String> dt = data.get(position);

        holder.txt_name.setText(Helper.parse_from_object("customer_name",dt.get("customer")));

        // item holds a nested "type" value, which is parsed again for intype_name. For example, a
        // type name "Printer" and item_id "12" show as "Printer 12".
        String type_json = Helper.parse_from_object("type",dt.get("item"));
        String type_name = Helper.parse_from_object("intype_name",type_json);
        holder.txt_desc.setText(type_name+" "+dt.get("item_id"));
        holder.txt_date.setText(Helper.date_format(dt.get("schedule_date"),"yyyy-MM-dd"));
        holder.ic_type.setImageDrawable(Helper.ic_type(context, dt.get("schedule_type")));
        // Cleared on every bind so a recycled row shows no leftover ticket text.
        holder.txt_ticket.setText("");

        // The server status is mapped to a display status. Only "closed", "request-cancel" and
        // "cancel" pass through unchanged; any other value becomes "open", or "on-progress" once
        // the "service" field is non-empty. Views are recycled, so lyt_finish is hidden here and
        // shown again only on a closed row with a finish date.
        holder.lyt_finish.setVisibility(View.GONE);
        String schedule_status = "open";
        if (dt.get("schedule_status").equals("closed")){
            schedule_status = "closed";
            // service must be present in the map, since length() is called on it. The finish date
            // is parsed only when service is non-empty.
            if (dt.get("service").length() > 0){
                String date_finish = Helper.parse_from_object("servicere_date_hour_finished",dt.get("service"));
                if (date_finish.length() > 0){
                    holder.lyt_finish.setVisibility(View.VISIBLE);
                    holder.txt_date_finish.setText(Helper.date_format(date_finish,"yyyy-MM-dd HH:mm:ss"));
                }
            }
        }else if (dt.get("schedule_status").equals("request-cancel")){
            schedule_status = "request-cancel";
        }else if (dt.get("schedule_status").equals("cancel")){
            schedule_status = "cancel";
        }else{
            if (dt.get("service").length() > 0) {
                schedule_status = "on-progress";
            }
        }

        // final copy for use inside the click listener
        final String s_status = schedule_status;

        // Colours by the mapped status, not the raw one. An unlisted raw status with a non-empty
        // service therefore colours as "on-progress".
        holder.card_status.setCardBackgroundColor(Helper.status_color(context, schedule_status));


        // Only the exact string "true" marks a delay.
        if (dt.get("schedule_delay").equals("true")) {
            // Both delay views are toggled together in each branch so a recycled row never keeps
            // another row's delay state. actual_schedule_date is read only when the row is
            // delayed.
            holder.lyt_delay.setVisibility(View.VISIBLE);
            holder.lyt_date_delay.setVisibility(View.VISIBLE);
            holder.txt_date_delay.setText(Helper.date_format(dt.get("actual_schedule_date"),"yyyy-MM-dd HH:mm:ss"));
        } else {
            holder.lyt_delay.setVisibility(View.GONE);
            holder.lyt_date_delay.setVisibility(View.GONE);
        }


        // Maintenance rows hide the priority card. Other types set its colour and ucfirst text
        // from schedule_priority and make it visible again, because a recycled maintenance row may
        // have left it hidden.
        if (dt.get("schedule_type").equals("maintenance")){
            holder.lyt_priority.setVisibility(View.GONE);
        }else {
            holder.lyt_priority.setCardBackgroundColor(Helper.priority_color(context,dt.get("schedule_priority")));
            holder.txt_priority.setText(Helper.ucfirst(dt.get("schedule_priority")));
            holder.lyt_priority.setVisibility(View.VISIBLE);
        }

       // lyt_teknisi is only ever made visible here, never hidden, so for a technician it keeps
       // whatever visibility the layout gives it.
       if (!sessionManager.get_type_user().equals("teknisi")){
            holder.lyt_teknisi.setVisibility(View.VISIBLE);
            holder.txt_teknisi.setText(Helper.parse_from_object("user_fname",dt.get("user")));
        }

        // Routing uses s_status, the mapped status. An on-progress or closed row therefore sends a
        // technician to the form, while an open row opens the bottom sheet.
        holder.btn_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sessionManager.get_type_user().equals("teknisi")){

                    if (s_status.equals("open")){
                        // The sheet gets the row's map and this adapter, and it is shown through
                        // the FragmentManager passed to the constructor.
                        BottomFragmentHome.newInstance(dt,AdapterOnTheSpot.this).show(fragmentManager, "BottomFragmentHome");
                    } else if (s_status.equals("request-cancel")) {
                        // request-cancel and cancel rows only show a long warning toast and open
                        // nothing.
                        Toasty.warning(context, "Permintaan pembatalan tiket sedang diproses oleh leader. Anda tidak dapat mengakses tiket ini selama proses peninjauan berlangsung.",Toast.LENGTH_LONG).show();
                    }else if (s_status.equals("cancel")) {
                        Toasty.warning(context, "Tiket telah dibatalkan dan tidak dapat diakses kembali. Silakan hubungi leader jika Anda ingin mengakses tiket ini.",Toast.LENGTH_LONG).show();
                    }else{
                        // Only the closed and on-progress statuses reach this branch.
                        Intent intent = new Intent(context, ActivityFormService.class);
                        intent.putExtra("schedule_id",dt.get("schedule_id"));
                        context.startActivity(intent);
                    }
                }else{
                    // Non-technician users open the form for every status, including cancelled
                    // ones.
                    Intent intent = new Intent(context, ActivityFormService.class);
                    intent.putExtra("schedule_id",dt.get("schedule_id"));
                    context.startActivity(intent);
                }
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
        /**
         * lyt_priority is a CardView so that its background colour can show the priority.
         */
        CardView card_status;
        ImageView ic_type;
        CardView lyt_priority;
        TextView txt_name, txt_ticket,txt_priority,txt_date,txt_desc,txt_teknisi,txt_date_delay,txt_date_finish;
        MaterialCardView btn_list;
        View lyt_delay;
        LinearLayout lyt_teknisi,lyt_date_delay,lyt_finish;

        ViewHolder(View itemView) {
            super(itemView);
            lyt_delay = itemView.findViewById(R.id.lyt_delay);
            card_status = itemView.findViewById(R.id.card_status);
            ic_type = itemView.findViewById(R.id.ic_type);
            lyt_priority = itemView.findViewById(R.id.lyt_priority);

            txt_name = itemView.findViewById(R.id.txt_name);
            txt_ticket = itemView.findViewById(R.id.txt_ticket);
            txt_priority = itemView.findViewById(R.id.txt_priority);
            txt_date = itemView.findViewById(R.id.txt_date);
            txt_desc = itemView.findViewById(R.id.txt_desc);
            btn_list = itemView.findViewById(R.id.btn_list);
            txt_teknisi = itemView.findViewById(R.id.txt_teknisi);
            lyt_teknisi = itemView.findViewById(R.id.lyt_teknisi);
            lyt_date_delay = itemView.findViewById(R.id.lyt_date_delay);
            txt_date_delay = itemView.findViewById(R.id.txt_date_delay);
            lyt_finish = itemView.findViewById(R.id.lyt_finish);
            txt_date_finish = itemView.findViewById(R.id.txt_date_finish);

        }
    }
}
