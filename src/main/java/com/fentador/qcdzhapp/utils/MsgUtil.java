package com.fentador.qcdzhapp.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * 提示对话框
 */
public class MsgUtil {

    private static MsgUtil util;

    private MsgUtil() {
    }

    public static synchronized MsgUtil getInstance() {
        if (util == null) {
            util = new MsgUtil();
        }
        return util;
    }

    /**
     * 显示提示，点确定后执行回调
     */
    public void showDialog(Context context, String msg, final DialogCallBack callBack) {
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> callBack.execEvent())
                .show();
    }

    public interface DialogCallBack {
        void execEvent();
    }
}
