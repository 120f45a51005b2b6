/*
 * Customizes the library's scan-code screen by supplying its own layout and wiring a close button
 * that ends the activity.
 */
package com.garnevex.xxwulian.ui;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.garnevex.xxwulian.R;
import com.yxing.ScanCodeActivity;

public class MyScanActivity extends ScanCodeActivity {

    private AppCompatButton mCloseBtn;

    @Override
    public int getLayoutId() {
        return R.layout.activity_myscan;
    }

    @Override
    public void initData() {
        // Base setup runs first, then the close button is looked up in the layout returned by
        // getLayoutId.
        super.initData();
        mCloseBtn = findViewById(R.id.x);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
