/*
 * ViewPager calls instantiateItem for each page it needs. That method inflates image_slider_item,
 * fixes the image height at 130dp and loads the image URL through Glide with a rounded-corner
 * transform (radius 20, margin 0). It then sets the click handler and adds the page to the
 * container. The returned view itself is the page key: isViewFromObject compares by identity, and
 * destroyItem removes that same view.
 */
package com.garnevex.xxwulian.ui.frag;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garnevex.xxwulian.R;

import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/**
 * Pager that shows one rounded image per ImageData. Tapping it opens the item's redirect URL in
 * CustomerServiceActivity.
 */
public class ImageAdapter extends PagerAdapter {

    private Context context;
    /**
     * Kept by reference, and getCount reads its size each time it is called.
     */
    private List<ImageData> imageDataList;
    private LayoutInflater layoutInflater;

    public ImageAdapter(Context context, List<ImageData> imageDataList) {
        this.context = context;
        this.imageDataList = imageDataList;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return imageDataList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = layoutInflater.inflate(R.layout.image_slider_item, container, false);
        ImageView imageView = view.findViewById(R.id.imageView);

        // 获取图片数据
        ImageData imageData = imageDataList.get(position);

        // 获取屏幕密度
        float density = context.getResources().getDisplayMetrics().density;

        // 设置 ImageView 的高度，130dp 换算为 px
        int heightInPx = (int) (130 * density);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // Relies on the view inflated with the container as parent having layout params, so this
        // is non-null.
        layoutParams.height = heightInPx;
        imageView.setLayoutParams(layoutParams);

        // 使用 Glide 加载图片数据
        Glide.with(context)
                .load(imageData.getImageUrl())
                .apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(20, 0))) // 设置圆角
                .into(imageView);

        // 设置点击事件
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 有跳转地址时才打开
                if (!imageData.getRedirectUrl().isEmpty()) {
                    // 创建 Intent 跳转到 CustomerServiceActivity
                    Intent intent = new Intent(context, CustomerServiceActivity.class);
                    intent.putExtra("URL", imageData.getRedirectUrl());
                    context.startActivity(intent);
                }
            }
        });

        // The adapter must add the page to the container itself; ViewPager then finds it through
        // the returned object.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem for this position.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
