/*
 * Draws an overlay sized to the display whose content depends on an integer type set by
 * setCammerTopType. The constructor builds a portrait frame 100 dp narrower than the screen and
 * width × 85.6 / 54 tall, centres it, and decodes three drawable bitmaps once. For any type but 0,
 * onDraw outlines the frame and darkens the area around it, and types 1 and 2 add a guide picture
 * placed as fractions of the frame. Type 0 draws one picture across the top instead. Sizes come
 * from the display rather than the view's measured size, so the frame is centred only when the
 * view fills the display.
 */
package com.fentador.qcdzhapp.IDCardCertify.cammera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.fentador.qcdzhapp.R;

public class CameraTopRectView extends View {

    public int rectWidth;
    public int rectHeght;
    private int lineLen;
    private static final int RIGHT_PADDING = 50;
    private static final int LEFT_PADDING = 50;
    private static final int LINE_WIDTH = 5;
    private Paint linePaint, wordPaint;
    private int viewWidth, viewHeight;
    private Rect rect;
    private int lineWidht;

    private int rectTop, rectBottom, rectLeft, rectRight;
    private Bitmap mHeadBitMapSrc;
    private Bitmap mGhBitMapSrc;
    private int panelWidth, panelHeght;

    //控制显示种类:
    private int CammerTopType = 0;
    private Bitmap mFaceBitMapSrc;

    public CameraTopRectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //获取宽高
        Activity activity = (Activity) context;
        // The context is cast to Activity, so the view must be created with an Activity context;
        // display size is read once here.
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        panelWidth = wm.getDefaultDisplay().getWidth();
        panelHeght = wm.getDefaultDisplay().getHeight();

        // Example: on a 1080 × 1920 display where dp2px returns 300 for 100 dp, rectWidth is 780
        // and rectHeght is (int)(780 × 85.6 / 54) = 1236.
        viewHeight = panelHeght;
        viewWidth = panelWidth;

        //Rect框宽
        rectWidth = panelWidth - DisplayUtil.dp2px(activity, 100);

        //rect框高
        rectHeght = (int) (rectWidth * 85.6 / 54);

        //框在视图中居中
        rectTop = (viewHeight - rectHeght) / 2;
        // Continuing the example: rectTop = (1920 − 1236) / 2 = 342 and rectLeft = (1080 − 780) /
        // 2 = 150, so the frame spans x 150–930 and y 342–1578.
        rectLeft = (viewWidth - rectWidth) / 2;
        rectBottom = rectTop + rectHeght;
        rectRight = rectLeft + rectWidth;

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.parseColor("#FFFFFF"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(LINE_WIDTH);
        linePaint.setAlpha(255);

        wordPaint = new Paint();
        wordPaint.setAntiAlias(true);
        // Black at alpha 0xA0, which is 160 of 255; this paint also draws the guide bitmaps, so
        // they share that partial opacity.
        wordPaint.setColor(0xA0000000);
        wordPaint.setStrokeWidth(3);

        rect = new Rect(rectLeft, rectTop, rectRight, rectBottom);
        mHeadBitMapSrc = BitmapFactory.decodeResource(getResources(), R.drawable.id_card_head);
        mGhBitMapSrc = BitmapFactory.decodeResource(getResources(), R.drawable.id_card_gh);
        mFaceBitMapSrc = BitmapFactory.decodeResource(getResources(), R.drawable.id_card_face);
    }

    //设置类型:
    public void setCammerTopType(int type) {
        // No invalidate is called, so a new type appears on the next redraw; values other than 0,
        // 1 and 2 draw the frame and mask without a picture.
        CammerTopType = type;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (CammerTopType != 0) {

            //中心空白矩形框
            canvas.drawRect(rect, linePaint);

            //下部半透明区域
            canvas.drawRect(new Rect(0, (viewHeight / 2) + (rectHeght / 2), viewWidth, viewHeight), wordPaint);

            //顶部半透明区域
            canvas.drawRect(new Rect(0, 0, viewWidth, (viewHeight / 2) - (rectHeght / 2)), wordPaint);

            //左部半透明区域
            canvas.drawRect(new Rect(0, (viewHeight / 2) - (rectHeght / 2), (viewWidth - rectWidth) / 2, (viewHeight / 2) + (rectHeght / 2)), wordPaint);

            //右部半透明区域
            canvas.drawRect(new Rect(viewWidth - ((viewWidth - rectWidth) / 2), (viewHeight / 2) - (rectHeght / 2), viewWidth, (viewHeight / 2) + (rectHeght / 2)), wordPaint);

        }
        //人像示例图:
        if (CammerTopType == 1) {
            //按框的大小缩放示例图
            Matrix matrix = new Matrix();
            // The head picture becomes about 61 % of the frame width by 32 % of its height, placed
            // 19 % across and 61 % down; in the example that is roughly 477 × 396 px at (301,
            // 1091).
            matrix.postScale(((rectWidth * 0.61130744F) / mHeadBitMapSrc.getWidth()), ((rectHeght * 0.32F) / mHeadBitMapSrc.getHeight()));

            Bitmap resizedBitmap = Bitmap.createBitmap(mHeadBitMapSrc, 0, 0,
                    mHeadBitMapSrc.getWidth(), mHeadBitMapSrc.getHeight(), matrix, true);

            // 相对于rectLeft的左下方。
            canvas.drawBitmap(resizedBitmap, (int) (rectLeft + rectWidth * 0.19434628975265017), (int) (rectTop + rectHeght * 0.6066666666666667), wordPaint);
        }
        //国徽示例图:
        if (CammerTopType == 2) {
            Matrix matrix = new Matrix();
            // Type 2 picture: about 35 % by 20 % of the frame, placed 58 % across and 7 % down,
            // which is roughly 270 × 247 px at (599, 424) in the example.
            matrix.postScale(((rectWidth * 0.34628975F) / mGhBitMapSrc.getWidth()), ((rectHeght * 0.2F) / mGhBitMapSrc.getHeight()));

            Bitmap resizedBitmap = Bitmap.createBitmap(mGhBitMapSrc, 0, 0,
                    mGhBitMapSrc.getWidth(), mGhBitMapSrc.getHeight(), matrix, true);

            // 相对于rectLeft的右方
            canvas.drawBitmap(resizedBitmap, (int) (rectLeft + rectWidth * 0.5759717314487632), (int) (rectTop + rectHeght * 0.06666666666666667), wordPaint);
        }
        if (CammerTopType == 0) {
            Matrix matrix = new Matrix();
            // Stretched to the full display width and about 82 % of its height and drawn from the
            // top-left, for example 1080 × about 1583 px on a 1920-high display.
            matrix.postScale(((panelWidth * 1.0F) / mFaceBitMapSrc.getWidth()), ((panelHeght * .8245877F) / mFaceBitMapSrc.getHeight()));
            Bitmap resizedBitmap = Bitmap.createBitmap(mFaceBitMapSrc, 0, 0,
                    mFaceBitMapSrc.getWidth(), mFaceBitMapSrc.getHeight(), matrix, true);
            // 从左上角开始绘制
            canvas.drawBitmap(resizedBitmap, 0.0f, 0.0f, wordPaint);
        }
    }

    public int getRectLeft() {
        return rectLeft;
    }

    public int getRectTop() {
        return rectTop;
    }

    public int getRectRight() {
        return rectRight;
    }

    public int getRectBottom() {
        return rectBottom;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }
}
