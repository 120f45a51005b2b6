/*
 * Shows pricing packages as cards and tracks a single selected index: the selected card gets the
 * makingrecord_qing background and the others get normal_item_color. A click moves the index and
 * rebinds the old and new cards, so only one stays highlighted. getSelectedItemId turns the index
 * into the chosen package's id for the caller.
 */
package com.garnevex.xxwulian.ui.mycar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnevex.xxwulian.R;

import java.util.List;

/**
 * Package grid of the booking sheet. One package is selected at a time; the first one at start.
 */
public class PackagesAdapter extends RecyclerView.Adapter<PackagesAdapter.ViewHolder> {
    private Context context;
    private List<PackageOption> packages;
    /**
     * Starts at 0, so the first package is chosen before any click. Nothing in this class resets
     * it when the list changes.
     */
    private int selectedPosition = 0;

    public PackagesAdapter(Context context, List<PackageOption> packages) {
        this.context = context;
        this.packages = packages;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView title, minutes, battery, notes;

        ViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.package_card);
            title = itemView.findViewById(R.id.package_title);
            minutes = itemView.findViewById(R.id.package_minutes);
            battery = itemView.findViewById(R.id.package_battery);
            notes = itemView.findViewById(R.id.package_notes);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_package, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PackageOption option = packages.get(position);
        holder.title.setText(option.getTitle());
        holder.minutes.setText(context.getString(R.string.package_minutes, option.getMinutes()));
        holder.battery.setText(option.getBattery());
        holder.notes.setText(option.getNotes());
        holder.card.setCardBackgroundColor(ContextCompat.getColor(context,
                position == selectedPosition ? R.color.makingrecord_qing : R.color.normal_item_color));
        holder.itemView.setOnClickListener(v -> {
            int old = selectedPosition;
            // getAdapterPosition() gives the row's current place, while the position captured at
            // bind time can be stale after items move.
            selectedPosition = holder.getAdapterPosition();
            // Both rows are rebound: the old one to clear its colour and the new one to show it.
            // Clicking the already selected card notifies the same row twice.
            notifyItemChanged(old);
            notifyItemChanged(selectedPosition);
        });
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    // 选中套餐的 ID；没有套餐时为 -1
    public int getSelectedItemId() {
        // With an empty list, 0 < 0 fails, so -1 is returned instead of an index error.
        return selectedPosition < packages.size() ? packages.get(selectedPosition).getId() : -1;
    }
}
