/*
 * Shows toast messages through one Toast held by a process-wide singleton, so a new message reuses
 * the toast on screen instead of stacking another. The text overloads create the toast on first
 * use with the application instance and a long duration, or else swap its text, then set position
 * and show it. showView builds a toast that carries a custom view and clears the field afterwards,
 * so the next text call creates a fresh toast. cancelT hides whichever toast is currently held.
 */
package com.fentador.qcdzhapp.utils;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.fentador.qcdzhapp.base.QcdzhApplication;

public class ToastUtil {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static ToastUtil util;
    /**
     * Shared by every show method. It is null until the first show, and null again right after
     * each showView call.
     */
    private Toast mToast = null;

    private ToastUtil() {
    }

    /**
     * Synchronized so that two threads making the first call at the same moment still end up with
     * a single instance.
     */
    public static synchronized ToastUtil getInstance() {
        if (util == null) {
            util = new ToastUtil();
        }
        return util;
    }

    /**
     * 取消提示
     */
    public void cancelT() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     * 显示提示文字
     *
     * @param msg 提示信息
     */
    public void showMsg(String msg) {
        // Plain text defaults to the centre of the screen, while resource-id text and custom views
        // default to the bottom.
        showMsg(msg, Gravity.CENTER);
    }

    /**
     * 显示提示文字
     *
     * @param msg     提示信息
     * @param gravity 位置
     */
    @SuppressLint("ShowToast")
    public void showMsg(String msg, int gravity) {
        showMsg(msg, gravity, 0, 0);
    }

    /**
     * 显示提示文字
     *
     * @param msg     提示信息
     * @param gravity 位置
     * @param x       x轴方向的偏移量
     * @param y       y轴方向的偏移量
     */
    @SuppressLint("ShowToast")
    public void showMsg(String msg, int gravity, int x, int y) {
        if (mToast == null) {
            // Takes the application instance as its context, so callers never pass a Context and
            // no Activity is held by the cached toast.
            mToast = Toast.makeText(QcdzhApplication.getInstance(), msg, Toast.LENGTH_LONG);
        } else {
            mToast.setText(msg);
        }
        // Gravity and offsets are set on every call because a reused toast would otherwise keep
        // the position from the previous call.
        mToast.setGravity(gravity, x, y);
        mToast.show();
    }

    /**
     * 显示提示文字
     *
     * @param resId 提示信息
     */
    public void showMsg(int resId) {
        showMsg(resId, Gravity.BOTTOM);
    }

    /**
     * 显示提示文字
     *
     * @param resId   提示信息
     * @param gravity 位置
     */
    @SuppressLint("ShowToast")
    public void showMsg(int resId, int gravity) {
        if (mToast == null) {
            mToast = Toast.makeText(QcdzhApplication.getInstance(), resId, Toast.LENGTH_LONG);
        } else {
            mToast.setText(resId);
        }
        mToast.setText(resId);
        mToast.setGravity(gravity, 0, 0);
        mToast.show();
    }

    /**
     * 显示自定义视图
     *
     * @param view 自定义的view
     */
    public void showView(View view) {
        showView(view, Gravity.BOTTOM);
    }

    /**
     * 显示自定义视图
     *
     * @param view    自定义的view
     * @param gravity 位置
     */
    public void showView(View view, int gravity) {
        // Creation and reuse both end with the same setup below, so a view toast always gets this
        // call's gravity and view.
        if (mToast == null) {
            mToast = new Toast(QcdzhApplication.getInstance());
            mToast.setGravity(gravity, 0, 0);
            mToast.setDuration(Toast.LENGTH_LONG);
            mToast.setView(view);
        } else {
            mToast.setView(view);
        }
        mToast.setGravity(gravity, 0, 0);
        mToast.setView(view);
        mToast.show();
        // 带自定义视图的提示不能再设文字，之后的文字提示重新创建
        mToast = null;
    }
}
