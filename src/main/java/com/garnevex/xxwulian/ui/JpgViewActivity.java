/*
 * Shows one image whose location comes in the FilePath intent extra, loaded by Glide without disk
 * caching. A progress bar shows until the image is ready; on failure the bar hides and txtDateTip
 * appears instead. The back text returns to the previous screen.
 */
package com.garnevex.xxwulian.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garnevex.xxwulian.R;

public class JpgViewActivity extends AppCompatActivity {

    ImageView igv_imageView;
    ProgressBar pgb_loading;
    TextView txtDateTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_jpgview);
        setToolbar();

        Intent intent = getIntent();
        String strUrl = intent.getStringExtra("FilePath");

        igv_imageView = findViewById(R.id.igv_imageView);
        pgb_loading = findViewById(R.id.pgb_loading);
        txtDateTip = findViewById(R.id.txtDateTip);
        pgb_loading.setVisibility(View.VISIBLE);
        txtDateTip.setVisibility(View.GONE);
        // DiskCacheStrategy.NONE keeps no disk copy, so reopening cannot be served from Glide's
        // disk cache.
        Glide.with(this).load(strUrl).diskCacheStrategy(DiskCacheStrategy.NONE).into(new ImageViewTarget<Drawable>(igv_imageView) {
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                super.onLoadStarted(placeholder);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                pgb_loading.setVisibility(View.GONE);
                txtDateTip.setVisibility(View.VISIBLE);
            }

            // Left empty, so the base class never sets the image; onResourceReady does it with
            // setImageDrawable.
            @Override
            protected void setResource(@Nullable Drawable resource) {

            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                super.onResourceReady(resource, transition);
                igv_imageView.setImageDrawable(resource);
                pgb_loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void setToolbar() {
        TextView back = findViewById(R.id.nav_Jpg_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
