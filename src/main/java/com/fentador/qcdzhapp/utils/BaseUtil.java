package com.fentador.qcdzhapp.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

/**
 * 常用校验与工具
 */
public class BaseUtil {

    private static BaseUtil util;

    private BaseUtil() {
    }

    public static synchronized BaseUtil getInstance() {
        if (util == null) {
            util = new BaseUtil();
        }
        return util;
    }

    /**
     * 是否为11位手机号
     */
    public boolean isPhone(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /**
     * 是否为15位或18位身份证号
     */
    public boolean isIdCard(String card) {
        return card != null && card.matches("\\d{15}|\\d{17}[\\dXx]");
    }

    /**
     * 屏幕宽度（像素）
     */
    public int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 隐藏软键盘
     */
    public void hideInput(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 姓名只保留汉字和间隔号
     */
    public String stringFilter(String str) {
        return str.replaceAll("[^\\u4E00-\\u9FA5·]", "");
    }

    /**
     * 文件大小（字节）
     */
    public long getFileSize(File file) {
        return file.exists() ? file.length() : 0;
    }

    /**
     * 状态栏高度
     */
    public int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
