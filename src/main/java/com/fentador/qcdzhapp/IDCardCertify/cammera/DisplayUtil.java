/*
 * Converts dp to pixels with the screen density, rounding to the nearest pixel.
 */
package com.fentador.qcdzhapp.IDCardCertify.cammera;

import android.content.Context;

/**
 * 尺寸换算工具
 */
public class DisplayUtil {

    /**
     * dp 转 px
     */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds the value: 10dp at density 2.75 is 27.5, which gives
        // 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
