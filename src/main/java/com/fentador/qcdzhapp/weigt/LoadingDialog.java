/*
 * A progress dialog built in code, with no layout resource: a spinner followed by the message
 * text, padded in pixels.
 */
package com.fentador.qcdzhapp.weigt;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        // Back and outside taps can't dismiss it, so the caller must dismiss it when loading ends.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        TextView tv = new TextView(context);
        tv.setText(message);
        tv.setPadding(30, 0, 0, 0);
        layout.addView(tv);
        setContentView(layout);
    }
}
