package com.fentador.qcdzhapp.pdfsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.bean.Constant;
import com.fentador.qcdzhapp.certification.HandSignPreviewActivity;
import com.fentador.qcdzhapp.login.dao.LoginModelHeNan;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.old.MobileSignAty;
import com.fentador.qcdzhapp.pdfsign.view.PdfSignPreviewActivity;
import com.fentador.qcdzhapp.pdfsign.view.SignListActivity;
import com.fentador.qcdzhapp.utils.SystemUtil;

import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.utils.XinAnUtil;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The PDF preview, the signer list, the choice of method and the ways of signing. */
@ConscryptMode(ConscryptMode.Mode.OFF) // the stub's in-process HTTPS CA server needs the JDK's own TLS
public class PdfSignTest extends SignTestBase {

    private static final String ZS = "410101199001011238";

    private org.robolectric.android.controller.ActivityController<PdfSignPreviewActivity> ctl;

    /** From the app's start: 业务办理, then the business page's link `id` (sign-/hztzs-busiId); the preview it opens. */
    private PdfSignPreviewActivity preview(String id) throws Exception {
        Activity main = open(MainActivity.class, new Intent());
        waitFor(() -> SystemUtil.getSharedString("config") != null);
        main.findViewById(R.id.btn_business).performClick();
        Activity web = follow(main);
        WebView wv = web.findViewById(R.id.webView);
        String page;
        try (Scanner in = new Scanner(new URL(shadowOf(wv).getLastLoadedUrl()).openStream(), "UTF-8")) {
            page = in.useDelimiter("\\A").next();
        }
        Matcher m = Pattern.compile("id='" + id + "' href='([^']+)'").matcher(page);
        assertTrue(page, m.find());
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, m.group(1)));
        ctl = org.robolectric.Robolectric.buildActivity(PdfSignPreviewActivity.class, shadowOf(web).getNextStartedActivity()).setup();
        PdfSignPreviewActivity a = ctl.get();
        waitFor(() -> a.findViewById(R.id.btn_sign).isEnabled());
        return a;
    }

    private static void clickPositive() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Hand signing from the list, then submit through gthksbl (type 23). */
    @Test
    public void handSignFromListThenSubmit() throws Exception {
        login();
        server.addBusiness("T1", "001", "23", "4");
        server.addSigner("T1", "Q1", "张三", ZS, "13800138000", "0");
        PdfSignPreviewActivity preview = preview("sign-T1");
        assertEquals("预览签名", ((TextView) preview.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(preview.findViewById(R.id.btn_submit).isEnabled());

        Activity[] screens = signByHand(preview);
        Activity list = screens[0], hand = screens[1];
        assertEquals(899, shadowOf(hand).getResultCode());
        assertTrue(server.isSigned("T1", "sqs", ZS));
        assertEquals(1, server.pdfVersion("T1", "sqs"));

        answer(list, hand);
        clickPositive();
        waitFor(() -> row(list, 0).findViewById(R.id.iv_signed).getVisibility() == View.VISIBLE);

        // back on the preview: the PDF again, and now the server allows the submission
        ctl.pause().resume();
        waitFor(() -> preview.findViewById(R.id.btn_submit).isEnabled());
        preview.findViewById(R.id.btn_submit).performClick();
        waitFor(preview::isFinishing);
        assertEquals(server.url() + "/qcdzh/web/index.action", shadowOf(preview).getResultIntent().getStringExtra("url"));
        assertTrue(server.isSubmitted("T1"));
    }

    /** From the preview to the signer list, the SMS check and the hand signature: the list and the signing screen. */
    private static Activity[] signByHand(PdfSignPreviewActivity preview) throws Exception {
        Activity list = signFirst(preview);
        enterSmsCode("13800138000");
        Activity hand = waitStarted(list);
        assertTrue(hand instanceof HandSignPreviewActivity);
        signOnHandScreen(hand);
        return new Activity[]{list, hand};
    }

    /** The server stamps the hand signature later; the list tells the signer, the signature arrives. */
    @Test
    public void handSignCompletedLater() throws Exception {
        login();
        server.addBusiness("T2", "001", "01", "4");
        server.addSigner("T2", "Q2", "张三", ZS, "13800138000", "0");
        server.setSignLater("T2", true);
        Activity[] screens = signByHand(preview("sign-T2"));
        assertEquals(66, shadowOf(screens[1]).getResultCode());
        answer(screens[0], screens[1]);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> server.isSigned("T2", "sqs", ZS));
    }

    /** Submit stays off while a signer is missing; back returns RESULT_OK. */
    @Test
    public void submitOffUntilAllSignedAndBack() throws Exception {
        login();
        PdfSignPreviewActivity preview = preview("sign-B1");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        waitFor(() -> true);
        assertFalse(preview.findViewById(R.id.btn_submit).isEnabled());
        preview.findViewById(R.id.iv_back).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // an account of flow type "01" (zl01 in the seed; stored at login) only previews
        post("smsLoginCode", "phoneOrId=13600136000");
        LoginModelHeNan.login("1", "13600136000", server.lastSmsCode("13600136000"), new MessageCallback<String, String>() {
            public void success(String s) { }
            public void fail(String s) { throw new AssertionError(s); }
        });
        waitFor(() -> "01".equals(SystemUtil.getSharedString("flowTypeSign")));
        assertEquals(View.GONE, preview("sign-B1").findViewById(R.id.btn_sign).getVisibility());
    }

    /** The signer list and its proxy rows: a represented enterprise shows its proxy; without one, "补充代签" adds it. */
    @Test
    public void proxySignerRows() throws Exception {
        login();
        server.addBusiness("T2", "001", "01", "4");
        server.addSigner("T2", "E1", "某某商贸有限公司", "91410100MA00000022", "", "1");
        SystemUtil.setSharedBoolean("replace", true);
        Activity list = open(SignListActivity.class, new Intent().putExtra("busiId", "T2").putExtra("busiType", "01"));
        assertEquals("某某商贸有限公司(暂无代签信息)", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        row(list, 0).findViewById(R.id.btn_sign).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.et_name)).setText("李四");
        ((TextView) d.findViewById(R.id.et_cerId)).setText("410101199202021248");
        d.findViewById(R.id.btn_submit).performClick();
        waitToast("补充代签信息成功");
        waitFor(() -> "某某商贸有限公司(李四)".equals(((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString()));
    }

    /** XinAn certificate through ShieldSDK, the PDF signed in MobileSignAty and uploaded. */
    @Test
    public void xinAnSignWithShieldSdk() throws Exception {
        String ls = "410101199202021248";
        server.addBusiness("T3", "001", "01", "3");
        server.addSigner("T3", "Q3", "李四", ls, "13900139000", "0");
        server.setConfig("001", "useNewXinAnCA", "N");
        try {
            Activity[] screens = shieldSign("sign-T3", "李四", ls);
            answer(screens[0], screens[1]);
            waitToast("云证书签名成功");
            assertTrue(server.isSigned("T3", "sqs", ls));
            assertOnPage(serverPdf("T3", "sqs"));
            // a file that does not open offers no 签名 (the certificate's answer would find no reader)
            java.nio.file.Files.write(java.nio.file.Paths.get(Constant.SDPATH, screens[1].getIntent().getStringExtra("pdfName")), "<html>".getBytes());
            Activity broken = open(MobileSignAty.class, screens[1].getIntent());
            assertEquals(View.GONE, button(broken.getWindow().getDecorView(), "签名").getVisibility());
        } finally {
            server.setConfig("001", "useNewXinAnCA", "Y");
        }
    }

    /** The folder for the signed PDF can't be made (storage not writable): the upload fails with a message. */
    @Test
    public void signedPdfFolderUnavailable() throws Exception {
        String ls = "410101199202021248";
        server.addBusiness("T4", "001", "01", "3");
        server.addSigner("T4", "Q4", "李四", ls, "13900139000", "0");
        server.setConfig("001", "useNewXinAnCA", "N");
        try {
            Activity[] screens = shieldSign("sign-T4", "李四", ls);
            // storage is now a plain file: no folder can be made in it
            ShadowEnvironment.setExternalStorageDirectory(java.io.File.createTempFile("qcdzh", ".sd").toPath());
            answer(screens[0], screens[1]);
            waitToast("签章上传失败");
            assertFalse(server.isSigned("T4", "sqs", ls));
        } finally {
            server.setConfig("001", "useNewXinAnCA", "Y");
        }
    }

    /** A ShieldSDK certificate for the signer, then from the preview `id` the list's MobileSignAty signs; the list and it. */
    private Activity[] shieldSign(String id, String name, String cerNo) throws Exception {
        com.ccit.www.mobileshieldsdk.sdkresultvo.User user = new com.ccit.www.mobileshieldsdk.sdkresultvo.User();
        user.setUserName(name);
        user.setCardNum(cerNo);
        com.ccit.www.mobileshieldsdk.ShieldSDK.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .applyCert(user, cerNo, "10005", r -> { });
        waitFor(() -> true);
        Activity list = signFirst(preview(id));
        Activity mobile = waitStarted(list);
        assertEquals("MobileSignAty", mobile.getClass().getSimpleName());
        button(mobile.getWindow().getDecorView(), "签名").performClick();
        waitFor(mobile::isFinishing);
        assertEquals(999, shadowOf(mobile).getResultCode());
        return new Activity[]{list, mobile};
    }

    /** Signs the PDF in MobileSignAty with the CA SDK (PIN on its page) and hands the result back to the list. */
    private static void signInMobile(Activity list, boolean handWrite) throws Exception {
        Activity mobile = waitStarted(list);
        assertEquals("MobileSignAty", mobile.getClass().getSimpleName());
        button(mobile.getWindow().getDecorView(), "签名").performClick();
        if (handWrite) {
            Activity pad = follow(mobile);
            handWrite(pad);
            answer(mobile, pad);
        }
        enterPin("123456");
        waitClock(mobile::isFinishing);
        assertEquals(999, shadowOf(mobile).getResultCode());
        answer(list, mobile);
        waitClock(() -> "云证书签名成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The hztzs list (getagentinfo), no certificate → real-name → apply with PIN, digest by rectangle, HZTZS_ACTION. */
    @Test
    public void xinAnApplyThenSignNotice() throws Exception {
        String ww = "410101198505051239";
        login();
        server.addBusiness("T5", "001", "01", "3");
        server.addSigner("T5", "Q5", "王五", ww, "13700137000", "0");
        server.addAgent("T5", "王五", ww, "13700137000");
        Activity list = signFirst(preview("hztzs-T5"));
        assertEquals("王五", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        passRealName(list);
        applyCert("123456", "13700137000");
        signInMobile(list, false);
        assertTrue(server.certificateOf(ww) != null);
        assertTrue(server.isSigned("T5", "hztzs", ww));
        assertTrue(serverPdf("T5", "hztzs").contains("/Type /Sig"));
        assertOnPage(serverPdf("T5", "hztzs"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_signed).getVisibility());
        list.findViewById(R.id.iv_back).performClick(); // After a notice signature the list returns RESULT_OK
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    /** Certificate found (code 1), digest by keyword with handWrite on (HandWriteActivity); list refreshed. */
    @Test
    public void xinAnFoundKeywordHandWrite() throws Exception {
        server.addBusiness("T6", "001", "01", "1");
        server.addSigner("T6", "Q6", "张三", ZS, "13800138000", "0");
        String[] applied = new String[1];
        XinAnUtil.getInstance().applyCerNoPage(open(Activity.class, new Intent()), "张三", ZS, "13800138000", "123456", new MessageCallback<String, String>() {
            public void success(String s) { applied[0] = s; }
            public void fail(String s) { applied[0] = s; }
        });
        waitClock(() -> applied[0] != null);
        assertEquals("申请成功", applied[0]);
        PdfSignPreviewActivity preview = preview("sign-T6");
        SystemUtil.setSharedBoolean("handWrite", true);
        SystemUtil.setSharedBoolean("signOneToMore", true);
        Activity list = signFirst(preview);
        signInMobile(list, true);
        assertTrue(server.isSigned("T6", "sqs", ZS));
        assertTrue(serverPdf("T6", "sqs").contains("/Type /Sig") && serverPdf("T6", "sqs").contains("/Keyword"));
        waitClock(() -> row(list, 0).findViewById(R.id.iv_signed).getVisibility() == View.VISIBLE);
    }

    /** Picker from qmfsAndSmrzfs (no hqywqmfs code), BJCA: registered after real-name; then found by getUserList. */
    @Test
    public void bjcaFromPickerThenUserFound() throws Exception {
        server.addBusiness("T7", "001", "01", "");
        server.addSigner("T7", "Q7", "张三", ZS, "13800138000", "0");
        server.addBusiness("T8", "001", "01", "8");
        server.addSigner("T8", "Q8", "张三", ZS, "13800138000", "0");
        Activity list = signFirst(preview("sign-T7"));
        pick(2);
        passRealName(list);
        waitClock(() -> "签名成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.bjcaRegistered(ZS));
        assertTrue(server.isSigned("T7", "sqs", ZS));
        waitClock(() -> row(list, 0).findViewById(R.id.iv_signed).getVisibility() == View.VISIBLE);

        ShadowToast.reset();
        signFirst(preview("sign-T8"));
        waitClock(() -> "签名成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.isSigned("T8", "sqs", ZS));
    }

    /** Resumed while the PDF loads, each load closes its own dialog; answers after closing are dropped. */
    @Test
    public void previewResumedWhileLoadingThenClosed() throws Exception {
        login();
        server.addBusiness("T9", "001", "01", "4"); // no signers: may be submitted at once
        Intent link = preview("sign-T9").getIntent();
        int shown = ShadowDialog.getShownDialogs().size();
        synchronized (server) { // the server answers nothing while its lock is held: both loads are under way
            ctl = org.robolectric.Robolectric.buildActivity(PdfSignPreviewActivity.class, link).setup().pause().resume();
        }
        PdfSignPreviewActivity preview = ctl.get();
        android.view.ViewGroup frame = preview.findViewById(R.id.frame);
        waitFor(() -> frame.getChildCount() == 2);
        for (android.app.Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
            assertFalse(d.isShowing());
        }

        waitFor(() -> preview.findViewById(R.id.btn_submit).isEnabled());
        preview.findViewById(R.id.btn_submit).performClick();
        ctl.pause().stop().destroy();
        waitFor(() -> server.isSubmitted("T9"));
        org.robolectric.android.controller.ActivityController<SignListActivity> list = org.robolectric.Robolectric.buildActivity(SignListActivity.class,
                new Intent().putExtra("busiId", "T9").putExtra("busiType", "01")).setup();
        list.get().getSignInfo(ZS, "T9");
        list.pause().stop().destroy();
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end); // both answers arrive at closed screens
    }

    /** A submission the network drops is reported. */
    @Test
    public void submitLostIsReported() throws Exception {
        login();
        server.addBusiness("T11", "001", "01", "4"); // no signers: may be submitted at once
        PdfSignPreviewActivity preview = preview("sign-T11");
        waitFor(() -> preview.findViewById(R.id.btn_submit).isEnabled());
        SystemUtil.setSharedString("serverUrl", "http://127.0.0.1:1"); // the network is gone
        preview.findViewById(R.id.btn_submit).performClick();
        waitToast("提交失败：error");
    }

    /** An empty answer to hqywqmfs falls back to the method picker, one to hqrzrxx is reported. */
    @Test
    public void emptyAnswersAreFailures() throws Exception {
        server.addBusiness("T10", "001", "01", "4");
        server.addSigner("T10", "Q10", "张三", ZS, "13800138000", "0");
        server.answerOnce("/qcdzh/app/hqywqmfs.action", "");
        server.answerOnce("/qcdzh/app/hqrzrxx.action", "");
        SignListActivity list = open(SignListActivity.class, new Intent().putExtra("busiId", "T10").putExtra("busiType", "01"));
        row(list, 0).findViewById(R.id.btn_sign).performClick();
        waitClock(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        list.getSignInfo(ZS, "T10");
        waitToast("签名人员信息查询失败");
    }
}
