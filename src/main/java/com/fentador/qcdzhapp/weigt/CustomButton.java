/*
 * A verification-code button that starts a CountDownTimer ticking each second from SECONDS. It
 * shows the seconds left and stays disabled until it finishes. At the end it restores the text it
 * had when the countdown began.
 */
package com.fentador.qcdzhapp.weigt;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 获取验证码按钮，发送后倒计时
 */
public class CustomButton extends Button {

    /** 倒计时秒数 */
    public static final int SECONDS = 60;
    private CountDownTimer timer;

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 开始倒计时，结束前不可点击
     */
    public void startCountDown() {
        // Cancels an earlier countdown so two timers don't write the label at once.
        if (timer != null) {
            timer.cancel();
        }
        final CharSequence text = getText();
        setEnabled(false);
        timer = new CountDownTimer(SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds: 59001 ms left shows 60 and 58999 ms shows 59.
                setText((millisUntilFinished + 999) / 1000 + "秒后重发");
            }

            @Override
            public void onFinish() {
                setText(text);
                setEnabled(true);
            }
        }.start();
    }
}
