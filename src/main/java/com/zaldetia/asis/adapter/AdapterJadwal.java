/*
 * Lists schedule entries by "name" and "time", tinting each time card with a color that
 * Helper.status_color_schedule picks from the entry's "status". Tapping a row puts that row's map
 * into the arguments of one shared BottomFragmentHome and shows it at once with the given
 * FragmentManager. The caller supplies both the fragment and the manager. The fragment must
 * already have an arguments Bundle, because the code calls getArguments() without a null check.
 */
package com.zaldetia.asis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.zaldetia.asis.R;
import com.zaldetia.asis.bottomFragment.BottomFragmentHome;
import com.zaldetia.asis.libs.Helper;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterJadwal extends RecyclerView.Adapter<AdapterJadwal.ViewHolder> {

    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;
    /**
     * This single instance is reused for every row, so only its arguments change between taps.
     */
    private BottomFragmentHome bottomFragmentHome;
    private FragmentManager fragmentManager;

    /**
     * All four references are stored as given; the list is the caller's own object, not a copy.
     */
    public AdapterJadwal(Context context, ArrayList<HashMap<String, String>> data, BottomFragmentHome bottomFragmentHome, FragmentManager fragmentManager){
            this.mInflater = LayoutInflater.from(context);
            this.data =  data;
            this.context = context;
            this.bottomFragmentHome = bottomFragmentHome;
            this.fragmentManager = fragmentManager;
    }

    @Override
    public AdapterJadwal.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_jadwal, parent, false);
        return new AdapterJadwal.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdapterJadwal.ViewHolder holder, int position) {
        final HashMap<String, String> dt = data.get(position);


            
            holder.txt_name.setText(dt.get("name"));


            
            holder.txt_time.setText(dt.get("time"));

            // The color is set on every bind, so a recycled card never keeps the previous row's
            // tint.
            holder.lyt_time.setCardBackgroundColor(Helper.status_color_schedule(context,dt.get("status")));

        holder.btn_jadwal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same fragment instance is shown each time, with an empty tag, whichever row
                // is tapped, handed that row first. It is added at once, so a tap while it is
                // shown (a quick second tap too) is ignored.
                if (bottomFragmentHome.isAdded()) return;
                // HashMap is Serializable, which lets the whole row map go into the Bundle; each
                // tap overwrites the same "arg_data" key, so the fragment gets only the latest
                // row.
                bottomFragmentHome.getArguments().putSerializable("arg_data", dt);
                bottomFragmentHome.showNow(fragmentManager,"");
            }
        });


    }


    @Override
    public int getItemCount() {
        return data.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        CardView lyt_time;
        TextView txt_time,txt_name;
        MaterialRippleLayout btn_jadwal;
        ViewHolder(View view){
            super(view);

            lyt_time = view.findViewById(R.id.lyt_time);
            txt_time = view.findViewById(R.id.txt_time);
            txt_name = view.findViewById(R.id.txt_name);
            btn_jadwal = view.findViewById(R.id.btn_jadwal);
        }
    }
}
