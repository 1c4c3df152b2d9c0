package com.zaldetia.asis.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterSparepart extends RecyclerView.Adapter<AdapterSparepart.ViewHolder> {
    private ArrayList<HashMap<String, String>> data;

    public AdapterSparepart(Context context, ArrayList<HashMap<String, String>> data) {
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new View(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public ArrayList<HashMap<String, String>> getCheckedData() {
        return new ArrayList<>();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
