/*
 * Turns each Site into a grid cell from the city_car layout, filling in the name, online vehicle
 * count, status and image, and styling the status as open or closed. The list is held by
 * reference, so getItemCount and onBindViewHolder read the list object last passed to the
 * constructor. Whoever changes that list must then call a notify method. A click on a cell opens
 * ReusableFragmentActivity with the venue id as a string extra.
 */
package com.garnevex.xxwulian.ui.myset;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.mycar.ReusableFragmentActivity;

import java.util.List;
import java.util.Objects;

public class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.ViewHolder> {

    /**
     * The field is static, so every SiteAdapter and the static ViewHolder click handler below
     * share it, and each constructor call replaces it.
     */
    private static List<Site> sites;
    private Context context;

    public SiteAdapter(Context context, List<Site> venues) {
        this.context = context;
        this.sites = venues;
    }

    @Override
    public SiteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.city_car, parent, false);
        return new SiteAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Site venue = sites.get(position);
        holder.venue_name.setText(venue.getVenueName());
        // The int count is turned into text first, because passing an int straight to setText is
        // read as a string resource id.
        holder.online_vehicles.setText(String.valueOf(venue.getOnlineVehicles()));
        holder.status.setText(venue.getStatus());

        // Only the exact text "营业中" gets the layout's open style back (a recycled row may carry the
        // closed one). Any other value, including null, gets gray text and the dark background.
        if (!Objects.equals(venue.getStatus(), "营业中")) {
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.gray_line));
            holder.status.setBackground(ContextCompat.getDrawable(context,R.drawable.common_button_selector_bark));
        } else {
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.status.setBackground(ContextCompat.getDrawable(context,R.drawable.venue_status_open));
        }

        // Glide loads the URL asynchronously. On a recycled row, it replaces the request still
        // pending for the earlier venue.
        Glide.with(context).load(venue.getImageUrl()).into(holder.image_url);
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView venue_name, driving_vehicles, queue_length, status, venue_description, online_vehicles;
        ImageView image_url;

        public ViewHolder(View itemView) {
            super(itemView);
            venue_name = itemView.findViewById(R.id.venue_name);
            online_vehicles = itemView.findViewById(R.id.online_vehicles);
            image_url = itemView.findViewById(R.id.image_url);
            status = itemView.findViewById(R.id.status);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION is returned while the item is being removed or a data change
                    // awaits layout. The check keeps sites.get from receiving -1.
                    int position = getAdapterPosition(); // 获取当前位置
                    if (position != RecyclerView.NO_POSITION) {
                        // This reads the shared list at click time, so the venue is the one now at
                        // that position.
                        Site clickedVenue = sites.get(position);
                        // 定义Intent并传递ID
                        Intent intent = new Intent(view.getContext(), ReusableFragmentActivity.class);
                        // The id goes in as a String, so the receiver must read it with
                        // getStringExtra, not getIntExtra.
                        intent.putExtra("id", String.valueOf(clickedVenue.getId())); // 将ID传递到Intent
                        view.getContext().startActivity(intent);
                    }
                }
            });
        }
    }
}
