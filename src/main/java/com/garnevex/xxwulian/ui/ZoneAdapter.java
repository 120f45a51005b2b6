/*
 * Binds a list of ZoneItem to item_zone rows. Glide loads each zone's image URL, the partition
 * name goes into the title, and every bind is logged with its position, name and URL. The details
 * line is fixed text and is not read from the item.
 */
package com.garnevex.xxwulian.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garnevex.xxwulian.R;

import java.util.List;

public class ZoneAdapter extends RecyclerView.Adapter<ZoneAdapter.ZoneViewHolder> {

    private List<ZoneItem> zoneItems;

    public ZoneAdapter(List<ZoneItem> zoneItems) {
        // Keeps the caller's list reference, so later changes to that list need a notify call
        // before the RecyclerView shows them. The list must be non-null, because getItemCount
        // reads its size.
        this.zoneItems = zoneItems;
    }

    @NonNull
    @Override
    public ZoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zone, parent, false);
        return new ZoneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ZoneViewHolder holder, int position) {
        ZoneItem item = zoneItems.get(position);
        Glide.with(holder.itemView.getContext()).load(item.getZoneImage()).into(holder.zoneImage);
        holder.zoneName.setText(item.getPartitionName());
        holder.zoneDetails.setText("分区数: 3 | 车辆数: 10");

        Log.d("ZoneAdapter", "Item " + position + ": " + item.getPartitionName() + ", Image URL: " + item.getZoneImage());
    }

    @Override
    public int getItemCount() {
        return zoneItems.size();
    }

    static class ZoneViewHolder extends RecyclerView.ViewHolder {
        ImageView zoneImage;
        TextView zoneName;
        TextView zoneDetails;

        ZoneViewHolder(View itemView) {
            super(itemView);
            zoneImage = itemView.findViewById(R.id.zoneImage);
            zoneName = itemView.findViewById(R.id.zoneName);
            zoneDetails = itemView.findViewById(R.id.zoneDetails);
        }
    }
}
