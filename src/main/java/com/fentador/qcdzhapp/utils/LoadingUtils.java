package com.fentador.qcdzhapp.utils;

import android.app.Dialog;
import android.content.Context;

import com.fentador.qcdzhapp.weigt.LoadingDialog;

/**
 * 加载中对话框
 */
public class LoadingUtils {

    /**
     * 创建并显示加载框
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        LoadingDialog dialog = new LoadingDialog(context, msg);
        dialog.show();
        return dialog;
    }
}
