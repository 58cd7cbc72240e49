/*
 * Signature pad screen where the user draws with a finger; saving writes the strokes as a PNG
 * under Constant.SDPATH. PadView records touches into one Path and draws it. save refuses an empty
 * path, renders the view to a bitmap and returns the file name as picName. The results are
 * RESULT_OK with picName, RESULT_FIRST_USER when writing fails and RESULT_CANCELED on back, the
 * three cases HandSignActivity tells apart.
 */
package com.fentador.qcdzhapp.pdfsign.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.Constant;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 手写签名板：保存为透明底PNG（Constant.SDPATH），返回文件名 picName
 */
public class HandWriteActivity extends BaseActivity {

    private PadView pad;

    @Override
    protected int setViewId() {
        return R.layout.activity_hand_write;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("手写签名");
        // Created in code and sized to fill fl_pad, so the drawing area matches that container.
        pad = new PadView(this);
        ((FrameLayout) findViewById(R.id.fl_pad)).addView(pad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_clear).setOnClickListener(v -> pad.clear());
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 保存签名图片
     */
    private void save() {
        // The Path starts empty and clear empties it again, so nothing is saved until at least one
        // stroke exists.
        if (pad.path.isEmpty()) {
            ToastUtil.getInstance().showMsg("请先签名");
            return;
        }
        // The time in milliseconds keeps each saved name distinct from earlier ones.
        String picName = "hand_" + System.currentTimeMillis() + ".png";
        try {
            File dir = new File(Constant.SDPATH);
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, picName))) {
                // PNG is lossless, so the quality value 100 has no effect.
                pad.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            LogUtil.e("签名图片保存失败：" + e.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("picName", picName));
        finish();
    }

    /**
     * 手写板
     */
    static class PadView extends View {
        /**
         * Package-visible so that save can test whether anything was drawn.
         */
        final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PadView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Each touch-down starts a new subpath, so separate strokes are not joined by a
                // line.
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true for the down event is what lets the view receive the following move
            // and up events.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        void clear() {
            path.reset();
            invalidate();
        }

        Bitmap toBitmap() {
            // The bitmap is at least 300 by 150 pixels even when the view is laid out smaller; it
            // starts fully transparent, and only what draw paints appears on it.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 300), Math.max(getHeight(), 150), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
