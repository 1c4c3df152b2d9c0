/*
 * Shows the photo thumbnails for ActivityFormService. Each trphoto_file is loaded through
 * Helper.ImagePiccaso and opens full size in a PopupImageView on tap. The delete button calls back
 * into the activity's delete_photo with the row's trphoto_id. The button is hidden when the
 * activity's editable flag is false.
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.kv.popupimageview.PopupImageView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zaldetia.asis.R;
import com.zaldetia.asis.activity.ActivityFormService;
import com.zaldetia.asis.libs.Helper;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterPhoto extends RecyclerView.Adapter<AdapterPhoto.ViewHolder> {
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    private ActivityFormService activityFormService;

    public AdapterPhoto(Context context, ArrayList<HashMap<String,String>> data) {

        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
        // Because of this cast, the context must be an ActivityFormService; any other context
        // throws ClassCastException while the adapter is built.
        this.activityFormService = (ActivityFormService)context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.item_photo, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final HashMap<String, String> dt = data.get(position);

        // The listener captures this row's map, so the id it sends belongs to the row last bound
        // to this holder.
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityFormService.delete_photo(dt.get("trphoto_id"));
            }
        });

        // editable is read from the activity on each bind and is not stored in this adapter.
        if (!activityFormService.editable){
            holder.btn_delete.setVisibility(View.GONE);
        }

        Helper.ImagePiccaso(dt.get("trphoto_file"),holder.item_photo);

        holder.item_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is anchored to the tapped view and receives the same file value the
                // thumbnail was loaded from.
                new PopupImageView(context, view, dt.get("trphoto_file"));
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
        ImageView btn_delete;
        RoundedImageView item_photo;
        ViewHolder(View itemView) {
            super(itemView);
            btn_delete = itemView.findViewById(R.id.btn_delete);
            item_photo = itemView.findViewById(R.id.item_photo);

        }
    }
}
