/*
 * Binds a list of FeedbackItem into rows of item_feedback. Each row shows the date, the content
 * and the status, and the status text is coloured by its value. The list is kept by reference, and
 * getItemCount reads its size on each call.
 */
package com.garnevex.xxwulian.ui.frag;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevex.xxwulian.R;

import java.util.List;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.ViewHolder> {

    private List<FeedbackItem> itemList;

    public FeedbackAdapter(List<FeedbackItem> itemList) {
        this.itemList = itemList;
    }

    /**
     * Keeps the row's three TextViews, so findViewById runs once per inflated row rather than on
     * every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textDate;
        TextView textContent;
        TextView textStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            textDate = itemView.findViewById(R.id.text_date);
            textContent = itemView.findViewById(R.id.text_content);
            textStatus = itemView.findViewById(R.id.text_status);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feedback, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedbackItem currentItem = itemList.get(position);
        holder.textDate.setText(currentItem.date);
        holder.textContent.setText(currentItem.content);
        holder.textStatus.setText(currentItem.status);

        // 根据状态设置颜色
        int statusColor;
        // Only the two known status strings get their own colours; any other value, including
        // null, falls to gray. Calling equals on the constant keeps a null status from throwing.
        if ("正在处理".equals(currentItem.status)) {
            statusColor = Color.parseColor("#5B8CFF");
        } else if ("处理完成".equals(currentItem.status)) {
            statusColor = Color.parseColor("#FF5C5C");
        } else {
            statusColor = Color.GRAY;
        }

        // Every branch sets a colour, so a recycled row never keeps the colour of its previous
        // item.
        holder.textStatus.setTextColor(statusColor);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }
}
