package com.fentador.qcdzhapp.pdfsign;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fentador.qcdzhapp.AppTest;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.utils.SystemUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Shared steps of the signing tests: permissions, a signed-in session, following started screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class SignTestBase extends AppTest {

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Signs in as zs01 on the server (SMS code + password) and stores the token like the login screens do. */
    protected static void login() throws Exception {
        post("fsdx", "username=zs01&password=123456");
        JSONObject r = new JSONObject(post("login", "username=zs01&password=123456&code=" + server.lastSmsCode("zs01")));
        SystemUtil.setSharedString("token", r.getString("token"));
    }

    protected static String post(String key, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/qcdzh/app/" + key + ".action?area=001").openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    protected static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Opens the screen `from` started last. */
    protected static Activity follow(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null) throw new AssertionError("nothing started");
        return open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
    }

    protected static Activity waitStarted(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    /** Hands the finished child's result back to the screen that started it. */
    protected static void answer(Activity from, Activity child) {
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Draws a stroke on the handwriting pad and saves it. */
    protected static void handWrite(Activity pad) {
        View v = ((ViewGroup) pad.findViewById(R.id.fl_pad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120, 60, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 30, 0));
        pad.findViewById(R.id.btn_save).performClick();
    }

    /** Types the SMS code sent to `phone` into the code dialog and confirms it. */
    protected static void enterSmsCode(String phone) {
        waitFor(() -> server.lastSmsCode(phone) != null && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_num) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.et_num)).setText(server.lastSmsCode(phone));
        d.findViewById(R.id.btn_submit).performClick();
    }

    protected static void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The first button with this text in the view tree. */
    protected static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    protected static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
