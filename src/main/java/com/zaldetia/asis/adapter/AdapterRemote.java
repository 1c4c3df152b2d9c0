/*
 * Shows remote tickets as rows with title, description, customer name, status colour and created
 * time. Users whose type is not "teknisi" also see the technician's name. The adapter serves as
 * the InterfaceConfirm for a single DialogConfirm built in the constructor. When a technician taps
 * an open row, the row's remote_id is stored in a field and the dialog is shown, and confirm_close
 * then passes that id to TabFragmentRemote.check_in. Every other tap opens ActivityFormRemote with
 * the remote_id.
 */
package com.zaldetia.asis.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.zaldetia.asis.R;
import com.zaldetia.asis.activity.ActivityFormRemote;
import com.zaldetia.asis.dialog.DialogConfirm;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.moduleInterface.InterfaceConfirm;
import com.zaldetia.asis.tabfragment.TabFragmentRemote;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterRemote extends RecyclerView.Adapter<AdapterRemote.ViewHolder> implements InterfaceConfirm {
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    private FragmentManager fragmentManager;
    private DialogConfirm dialogConfirm;
    private TabFragmentRemote tabFragmentRemote;
    /**
     * Shared between the click handler and confirm_close. It holds the id of the most recently
     * tapped row and stays null until a row is tapped.
     */
    private String remote_id;
    private SessionManager sessionManager;

    public AdapterRemote(Context context, ArrayList<HashMap<String,String>> data,FragmentManager fragmentManager, TabFragmentRemote tabFragmentRemote) {

        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
        this.fragmentManager = fragmentManager;
        // Built once with this adapter as its listener, so the same dialog serves every row. The
        // cast requires the context to be an Activity.
        this.dialogConfirm = new DialogConfirm((Activity) context,this,"Are you sure check in remote ?");
        this.tabFragmentRemote = tabFragmentRemote;
        this.sessionManager = new SessionManager(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.item_remote, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final HashMap<String, String> dt = data.get(position);
        holder.txt_title.setText(dt.get("remote_title"));
        holder.txt_desc.setText(dt.get("remote_desc"));
        holder.txt_name.setText(Helper.parse_from_object("customer_name",dt.get("customer")));
        holder.card_status.setCardBackgroundColor(Helper.status_color(context, dt.get("remote_status")));
        // Uses date_time_format, not the date_format used for other dates, with a full date-time
        // pattern for remote_created.
        holder.txt_date.setText(Helper.date_time_format(dt.get("remote_created"),"yyyy-MM-dd HH:mm:ss"));

        // lyt_teknisi is only made visible here, never hidden. The name comes from the nested
        // teknisi value.
        if (!sessionManager.get_type_user().equals("teknisi")){
            holder.lyt_teknisi.setVisibility(View.VISIBLE);
            holder.txt_teknisi.setText(Helper.parse_from_object("user_fname",dt.get("teknisi")));
        }


        holder.btn_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sessionManager.get_type_user().equals("teknisi")){
                    // Set before the dialog opens so that confirm_close checks in this row. For
                    // example, tapping remote "7" and then confirming calls check_in("7").
                    remote_id = dt.get("remote_id");
                    // An open ticket needs confirmation before check-in, and any other status goes
                    // straight to the form.
                    if (dt.get("remote_status").equals("open")){
                        dialogConfirm.show();
                    }else{
                        Intent intent = new Intent(context, ActivityFormRemote.class);
                        intent.putExtra("remote_id",remote_id);
                        context.startActivity(intent);
                    }
                }else{
                    // Non-technician users skip the dialog for every status.
                    remote_id = dt.get("remote_id");
                    Intent intent = new Intent(context, ActivityFormRemote.class);
                    intent.putExtra("remote_id",remote_id);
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

    /**
     * The InterfaceConfirm callback for dialogConfirm. It hands the stored remote_id, the last row
     * tapped, to the tab fragment's check_in.
     */
    @Override
    public void confirm_close() {
        tabFragmentRemote.check_in(remote_id);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView card_status;
        TextView txt_title,txt_desc,txt_name,txt_date,txt_teknisi;
        ImageView ic_type;
        MaterialCardView btn_list;
        LinearLayout lyt_teknisi;
        ViewHolder(View itemView) {
            super(itemView);
            card_status = itemView.findViewById(R.id.card_status);
            txt_title = itemView.findViewById(R.id.txt_title);
            txt_desc = itemView.findViewById(R.id.txt_desc);
            ic_type = itemView.findViewById(R.id.ic_type);
            txt_name = itemView.findViewById(R.id.txt_name);
            txt_date = itemView.findViewById(R.id.txt_date);
            btn_list = itemView.findViewById(R.id.btn_list);
            lyt_teknisi = itemView.findViewById(R.id.lyt_teknisi);
            txt_teknisi = itemView.findViewById(R.id.txt_teknisi);
        }
    }
}
