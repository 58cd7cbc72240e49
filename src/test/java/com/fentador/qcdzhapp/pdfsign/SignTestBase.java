package com.fentador.qcdzhapp.pdfsign;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fentador.qcdzhapp.AppTest;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.pdfsign.view.SignListActivity;
import com.fentador.qcdzhapp.utils.SystemUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared steps of the signing tests: permissions, a signed-in session, following started screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class SignTestBase extends AppTest {

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SystemUtil.setSharedString("caServerUrl", server.caUrl());
        SystemUtil.setSharedString("caServerCert", server.caCertBase64());
        ShadowAlertDialog.reset();
    }

    /** Like waitFor, but lets the main looper's clock run on (delayed posts: polls, 500 ms waits). */
    protected static void waitClock(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            SystemClock.sleep(10);
        }
    }

    /** Passes the real-name check a screen asks for: confirm, first method, the check screen answers 199. */
    protected static void passRealName(Activity host) {
        waitClock(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitClock(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.reset();
        waitClock(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent check = shadowOf(host).getNextStartedActivity();
        shadowOf(host).receiveResult(check, 199, new Intent().putExtra("phone", check.getStringExtra("phone")));
    }

    /** Fills the certificate application dialog (PIN twice, phone) and submits it. */
    protected static void applyCert(String pin, String phone) {
        waitClock(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et_pin1) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.et_pin1)).setText(pin);
        ((TextView) d.findViewById(R.id.et_pin2)).setText(pin);
        ((TextView) d.findViewById(R.id.et_phone)).setText(phone);
        d.findViewById(R.id.btn_submit).performClick();
    }

    /** Types the PIN into the CA SDK's own PIN page. */
    protected static void enterPin(String pin) {
        waitClock(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(pin);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    /** Picks item i of the sign-method picker. */
    protected static void pick(int i) {
        waitClock(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        ShadowAlertDialog.reset();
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

    /** On the hand-signing screen: write on the pad, submit, wait until it answers. */
    protected static void signOnHandScreen(Activity hand) throws Exception {
        hand.findViewById(R.id.btn_sign).performClick();
        Activity pad = follow(hand);
        handWrite(pad);
        answer(hand, pad);
        hand.findViewById(R.id.btn_submit).performClick();
        waitFor(hand::isFinishing);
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

    /** Row i of a signer list once the list holds it. */
    protected static View row(Activity list, int i) {
        ListView lv = list.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter().getCount() > i);
        return lv.getAdapter().getView(i, null, lv);
    }

    /** 签名 on the preview, then 签名 on the first signer's row; the signer list. */
    protected static Activity signFirst(Activity preview) throws Exception {
        preview.findViewById(R.id.btn_sign).performClick();
        Activity list = follow(preview);
        assertTrue(list instanceof SignListActivity);
        row(list, 0).findViewById(R.id.btn_sign).performClick();
        return list;
    }

    /** Every signature box in the PDF lies whole on its 595 x 842 page. */
    protected static void assertOnPage(String pdf) {
        Matcher m = Pattern.compile("/Rect \\[(\\S+) (\\S+) (\\S+) (\\S+)\\]").matcher(pdf);
        assertTrue(pdf, m.find());
        do {
            for (int i = 1; i <= 4; i++) {
                float v = Float.parseFloat(m.group(i));
                assertTrue(m.group(), v >= 0 && v <= (i % 2 == 1 ? 595 : 842));
            }
        } while (m.find());
    }

    /** The business PDF as the server now holds it (Latin-1, to look for the signature objects). */
    protected static String serverPdf(String busiId, String pdfFlag) {
        return new String(server.pdf(busiId, pdfFlag), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    protected static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
