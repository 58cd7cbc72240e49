package com.fentador.qcdzhapp.pdfsign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.certification.HandSignActivity;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.pdfsign.view.PdfSignPreviewActivity;
import com.fentador.qcdzhapp.pdfsign.view.SignForwardActivity;
import com.fentador.qcdzhapp.pdfsign.view.SignForwardNoIndexActivity;
import com.fentador.qcdzhapp.pdfsign.view.SignListActivity;
import com.fentador.qcdzhapp.utils.SystemUtil;

import com.fentador.qcdzhapp.utils.EncodeUtil;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A shared sign link, the index page and signing on the forward screen. */
@ConscryptMode(ConscryptMode.Mode.OFF) // the stub's in-process HTTPS CA server needs the JDK's own TLS
public class SignForwardTest extends SignTestBase {

    private static final String ZS = "410101199001011238";

    private static Intent forward(String busiId, String cerNo) {
        return new Intent().putExtra("areaCode", "001").putExtra("cerNo", cerNo).putExtra("busiId", busiId).putExtra("busiType", "01");
    }

    /** Opens the forward screen and waits until the signer is settled: the 签名 button or a toast. */
    private static SignForwardNoIndexActivity forwardScreen(Intent i) {
        SignForwardNoIndexActivity a = open(SignForwardNoIndexActivity.class, i);
        waitFor(() -> button(a.getWindow().getDecorView(), "签名") != null || ShadowToast.getTextOfLatestToast() != null);
        return a;
    }

    /** Waits for the forward screen's 签名 button and clicks it. */
    private static void clickSign(Activity fwd) {
        waitFor(() -> button(fwd.getWindow().getDecorView(), "签名") != null);
        button(fwd.getWindow().getDecorView(), "签名").performClick();
    }

    /** A sign link with this query as MainActivity receives it (forwordNoIndex Y); the screen it starts. */
    private static Activity signLink(String query) throws Exception {
        server.setConfig("001", "forwordNoIndex", "Y");
        Uri link = Uri.parse(server.url() + "/qcdzh/sign/share.action?" + EncodeUtil.desEncode(query.getBytes("UTF-8")).replaceAll("\\s", ""));
        return waitStarted(open(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)));
    }

    /** Share, link decoding, forwordIndex N → index page (preview, sign by BJCA there), otherwise the forward screen. */
    @Test
    public void shareLinkOpensTheRightScreen() throws Exception {
        String ls = "410101199202021248";
        server.addBusiness("F1", "001", "01", "8");
        server.addSigner("F1", "G1", "李四", ls, "13900139000", "0");
        Activity list = open(SignListActivity.class, new Intent().putExtra("busiId", "F1").putExtra("busiType", "01"));
        ListView lv = list.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_share).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("签名通知:" + server.url() + "/qcdzh/sign/share.action?"));
        Uri link = Uri.parse(text.substring("签名通知:".length()));

        server.setConfig("001", "forwordNoIndex", "N");
        Activity main = open(MainActivity.class, new Intent(Intent.ACTION_VIEW, link));
        Activity index = waitStarted(main);
        assertTrue(index instanceof SignForwardActivity);
        TextView info = index.findViewById(R.id.tv_info);
        waitFor(() -> info.getText().toString().contains("签名方式"));
        assertTrue(info.getText().toString().startsWith("签名人：李四\n状态：待签名"));
        index.findViewById(R.id.btn_preview).performClick();
        Activity preview = follow(index);
        assertTrue(preview instanceof PdfSignPreviewActivity);
        waitFor(() -> preview.findViewById(R.id.btn_sign).isEnabled());
        passRealName(signFirst(preview));
        waitClock(() -> "签名成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.isSigned("F1", "sqs", ls));
        index.findViewById(R.id.btn_sign).performClick();
        Intent sign = shadowOf(index).getNextStartedActivity();
        assertEquals(SignForwardNoIndexActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals(ls, sign.getStringExtra("cerNo"));
        assertEquals("F1", sign.getStringExtra("busiId"));

        server.setConfig("001", "forwordNoIndex", "Y");
        Activity main2 = open(MainActivity.class, new Intent(Intent.ACTION_VIEW, link));
        // only the screen started is checked: built, its requests would run on into the next test
        waitFor(() -> shadowOf(main2).peekNextStartedActivity() != null);
        assertEquals(SignForwardNoIndexActivity.class.getName(), shadowOf(main2).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signer matching and the proxy rules: a proxy with replace on, replace off, a stranger. */
    @Test
    public void signerMatchingAndProxyRules() throws Exception {
        String ent = "91410100MA00000011";
        assertNotNull(button(forwardScreen(forward("B1", ent)).getWindow().getDecorView(), "签名"));

        server.setConfig("001", "isUseEntRepSignature", "N");
        SystemUtil.setSharedString("config", null);
        forwardScreen(forward("B1", ent));
        waitToast("当前地区未开启代签功能");
        server.setConfig("001", "isUseEntRepSignature", "Y");

        forwardScreen(forward("B1", "110101199001010000"));
        waitToast("未找到签名人信息");
    }

    /** Hand signing on the forward screen through HandSignActivity; a second visit finds it signed. */
    @Test
    public void handSignOnForwardScreen() throws Exception {
        server.addBusiness("F2", "001", "01", "4");
        server.addSigner("F2", "G2", "张三", ZS, "13800138000", "0");
        Activity fwd = open(SignForwardNoIndexActivity.class, forward("F2", ZS));
        clickSign(fwd);
        enterSmsCode("13800138000");
        Activity hand = waitStarted(fwd);
        assertTrue(hand instanceof HandSignActivity);
        signOnHandScreen(hand);
        assertEquals(899, shadowOf(hand).getResultCode());
        assertTrue(server.isSigned("F2", "sqs", ZS));
        answer(fwd, hand);
        assertEquals("签名成功!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the signed PDF is downloaded again and shown over the old one
        waitReaderOnTop(fwd);

        forwardScreen(forward("F2", ZS));
        waitToast("当前用户已签名");
    }

    /** From a notice sign link (gzs, pdfCode): signed by hand after the picker; a second visit re-signs after 确定. */
    @Test
    public void noticeSignedThenResigned() throws Exception {
        String ls = "410101199202021248";
        String q = "busiId=B2&areaCode=001&signCerNo=" + ls + "&busiType=23&tag=&pdfFlag=gzs&pdfCode=GZS2";
        Activity fwd = signLink(q);
        clickSign(fwd);
        pick(1);
        enterSmsCode("13900139000");
        signOnHandScreen(waitStarted(fwd));
        assertTrue(server.isSigned("B2", "gzs", ls));

        Activity again = signLink(q);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(!server.isSigned("B2", "gzs", ls));
        pick(1);
        enterSmsCode("13900139000");
        Activity hand = waitStarted(again);
        signOnHandScreen(hand);
        answer(again, hand);
        assertEquals("签名成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.isSigned("B2", "gzs", ls));
    }

    /** Waits until a PDF reader is the topmost view of the forward screen (over its 签名 button). */
    private static void waitReaderOnTop(Activity fwd) {
        android.view.ViewGroup content = fwd.findViewById(android.R.id.content);
        waitFor(() -> content.getChildAt(content.getChildCount() - 1) instanceof com.istyle.pdf.SPReaderViews);
    }

    /** Waits for 签名成功; the server shows the signer signed and its PDF carries a signature. */
    private static void waitSigned(String busiId, String cerNo) {
        waitClock(() -> "签名成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.isSigned(busiId, "sqs", cerNo));
        assertTrue(server.pdfVersion(busiId, "sqs") > 0 && serverPdf(busiId, "sqs").length() > 0);
    }

    /** From the share link: CA SDK, no certificate → real-name → apply with PIN → signed and uploaded. */
    @Test
    public void xinAnCaSdkFromLink() throws Exception {
        String ww = "410101198505051239";
        server.addBusiness("F3", "001", "01", "3");
        server.addSigner("F3", "G3", "王五", ww, "13700137000", "0");
        Activity fwd = signLink("busiId=F3&areaCode=001&signCerNo=" + ww + "&busiType=01&tag=tag");
        assertTrue(fwd instanceof SignForwardNoIndexActivity);
        clickSign(fwd);
        passRealName(fwd);
        applyCert("123456", "13700137000");
        enterPin("123456");
        waitSigned("F3", ww);
        assertTrue(serverPdf("F3", "sqs").contains("/Type /Sig"));
        assertOnPage(serverPdf("F3", "sqs"));
        assertTrue(server.certificateOf(ww) != null);
    }

    /** ShieldSDK branch (useNewXinAnCA N): no certificate → real-name → ShieldSDK.applyCert → signed and uploaded. */
    @Test
    public void xinAnShieldSdkOnForwardScreen() throws Exception {
        String ls = "410101199202021248";
        server.addBusiness("F4", "001", "01", "3");
        server.addSigner("F4", "G4", "李四", ls, "13900139000", "0");
        server.setConfig("001", "useNewXinAnCA", "N");
        try {
            Activity fwd = open(SignForwardNoIndexActivity.class, forward("F4", ls));
            clickSign(fwd);
            passRealName(fwd);
            waitSigned("F4", ls);
            waitReaderOnTop(fwd); // the signed PDF is shown
            assertTrue(serverPdf("F4", "sqs").contains("/Type /Sig"));
            assertOnPage(serverPdf("F4", "sqs"));
        } finally {
            server.setConfig("001", "useNewXinAnCA", "Y");
        }
    }

    /** BJCA on the forward screen: no user → real-name → register → qmjk_bj, signData, bcpdf_bj. */
    @Test
    public void bjcaOnForwardScreen() throws Exception {
        server.addBusiness("F5", "001", "01", "8");
        server.addSigner("F5", "G5", "张三", ZS, "13800138000", "0");
        Activity fwd = open(SignForwardNoIndexActivity.class, forward("F5", ZS));
        clickSign(fwd);
        passRealName(fwd);
        waitSigned("F5", ZS);
        assertTrue(server.bjcaRegistered(ZS));
    }

    /** The forward screen reports a signer list the network dropped. */
    @Test
    public void forwardScreenReportsLostSignerList() throws Exception {
        open(MainActivity.class, new Intent());
        waitFor(() -> SystemUtil.getSharedString("config") != null);
        synchronized (server) { // the server answers nothing while its lock is held: the PDF is on its way
            open(SignForwardNoIndexActivity.class, forward("B1", ZS));
            SystemUtil.setSharedString("serverUrl", "http://127.0.0.1:1"); // when the network goes
        }
        waitToast("获取签名信息失败");
    }

    /** The index page reports that the sign ways could not be had. */
    @Test
    public void indexPageReportsSignWayFailure() throws Exception {
        String ls = "410101199202021248";
        server.addBusiness("F6", "001", "01", "8");
        server.addSigner("F6", "G6", "李四", ls, "13900139000", "0");
        server.answerOnce("/qcdzh/app/qmfsAndSmrzfs.action", "");
        open(SignForwardActivity.class, forward("F6", ls));
        waitToast("获取认证方式失败");
    }
}
