/*
 * Converts dp to whole pixels, rounded: 10 dp at 2.75 gives 28.
 */
package com.garnevex.xxwulian.ui;

import android.content.Context;

public class PixAndDpUtil {
    public static int dp2px(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
