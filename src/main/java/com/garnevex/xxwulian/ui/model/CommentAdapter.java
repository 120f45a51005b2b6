/*
 * Generic RecyclerView adapter assembled through Builder: the builder collects the list, the row
 * layout and the binding callback, and create() copies them into a new adapter. Each row's holder
 * is a bare ViewHolder, so all view lookup and filling happens in the caller's BindView.
 */
package com.garnevex.xxwulian.ui.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter for any list: each row inflates layoutId and is filled by the caller's
 * BindView. The caller's list is kept by reference, so callers change it and then notify.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.MyViewHolder> {
    private List<?> mDatas;
    private int mLayoutId;
    private BindView mBindView;

    public interface BindView {
        /**
         * data is the element at the row's position, passed as Object because the list is held as
         * List<?>.
         */
        void onBindView(MyViewHolder holder, Object data);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class Builder {
        private List<?> datas;
        private int layoutId;
        private BindView bindView;

        public Builder setDatas(List<?> datas) {
            this.datas = datas;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder bindView(BindView bindView) {
            this.bindView = bindView;
            return this;
        }

        public CommentAdapter create() {
            CommentAdapter adapter = new CommentAdapter();
            adapter.mDatas = datas;
            adapter.mLayoutId = layoutId;
            adapter.mBindView = bindView;
            return adapter;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Without a BindView, rows are still inflated but keep the content their layout defines.
        if (mBindView != null) {
            mBindView.onBindView(holder, mDatas.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder never indexes into it.
        return mDatas == null ? 0 : mDatas.size();
    }
}
