/*
 * Shows notifications as RecyclerView rows, each row backed by a string map. Unread rows, where
 * notification_read is "0", get a white background and read ones a light grey. Tapping a row first
 * posts a read request if the notification is unread, using Connect and an asynchronous OkHttp
 * call. It then starts MainActivity with the "fragment_notif" extra set to "1".
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.zaldetia.asis.R;
import com.zaldetia.asis.activity.MainActivity;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AdapterNotification extends RecyclerView.Adapter<AdapterNotification.ViewHolder> {
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;


    public AdapterNotification(Context context, ArrayList<HashMap<String,String>> data) {

        this.mInflater = LayoutInflater.from(context);
        // Holds the caller's list by reference rather than a copy, so edits the caller makes show
        // here once the adapter is notified.
        this.data = data;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.item_list_notification, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final HashMap<String, String> dt = data.get(position);

        // Any value other than "0" counts as read. Both branches set a colour because a recycled
        // row would otherwise keep the previous row's background. The key must be present, since
        // equals is called on the value.
        if (dt.get("notification_read").equals("0")){
            holder.card_parent.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }else{
            holder.card_parent.setBackgroundColor(Color.parseColor("#EEEEEE"));
        }

        holder.txt_title.setText(dt.get("notification_title"));
        holder.txt_message.setText(dt.get("notification_message"));

        holder.txt_time.setText(Helper.covertTimeToText(dt.get("notification_created")));

        // dt is captured at bind time, and each bind replaces the listener, so a tap always acts
        // on the map this holder was last bound to.
        holder.rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only unread rows send the read request. The map itself is not changed here.
                if (dt.get("notification_read").equals("0")){
                    read_notif(dt.get("notification_id"));
                }

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("fragment_notif","1");
                context.startActivity(intent);

            }
        });
    }

    /**
     * Posts notification_id as a form field to /notification/read through Connect.postDataToken.
     * enqueue runs the call off the main thread, and its callbacks also run off it, so they must
     * not touch views.
     */
    private void read_notif(String notif_id) {


        RequestBody formBody = new FormBody.Builder()
                .add("notification_id", String.valueOf(notif_id))
                .build();

        Call call = Connect.postDataToken(formBody,"/notification/read", context);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // string() reads the whole body and can be called only once per response.
                Log.d("THINDHA", response.body().string());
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
         * card_parent carries the read or unread background, and rippleLayout receives the tap.
         */
        RelativeLayout card_parent;
        MaterialRippleLayout rippleLayout;
        TextView txt_time,txt_title,txt_message;

        ViewHolder(View itemView) {
            super(itemView);
            card_parent = itemView.findViewById(R.id.card_parent);
            rippleLayout = itemView.findViewById(R.id.ripple_layout);
            txt_title = itemView.findViewById(R.id.txt_title);
            txt_message = itemView.findViewById(R.id.txt_message);
            txt_time = itemView.findViewById(R.id.txt_time);

        }
    }
}
