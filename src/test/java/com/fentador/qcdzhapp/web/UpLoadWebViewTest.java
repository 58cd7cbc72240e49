/*
 * Feeds scanned QR contents into UpLoadWebView and checks where each kind of content ends. A web
 * address loads in the WebView; key/value contents start certificate application, real-name
 * checks, CA signing, hand-signing and partner flows; an error extra returns at once with a
 * result. scan drives MainActivity's scan button and hands the result back, so every case starts
 * from the main screen. endsAtMain then waits for the closing toast and checks that the screen
 * finished and that the last screen it started was MainActivity. Server behaviour is switched per
 * area through setConfig, and dialogs are answered through Robolectric's latest-dialog shadows
 * once they appear.
 */
package com.fentador.qcdzhapp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ccit.www.mobileshieldsdk.ShieldSDK;
import com.fentador.qcdzhapp.AppTest;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.bean.Constant;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.web.view.UpLoadWebView;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** 扫码内容交给 UpLoadWebView 的各项业务；CA 服务用 JDK 的 TLS */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpLoadWebViewTest extends AppTest {

    /**
     * Query-string fields of one applicant; tests append area, applyType or flag to pick the
     * business.
     */
    private static final String ZS = "name=张三&paperNumber=410101199001011238&phone=13800138000";

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The CA address and certificate are read from these shared strings by the certificate
        // flows.
        SystemUtil.setSharedString("caServerUrl", server.caUrl());
        SystemUtil.setSharedString("caServerCert", server.caCertBase64());
    }

    /** 首页扫码，扫码程序返回 content，打开 UpLoadWebView */
    private UpLoadWebView scan(String content) {
        // Reset so endsAtMain compares only toasts raised after this scan.
        ShadowToast.reset();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btn_scan).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        // The scan button must launch the ZXing scan action; answering it with RESULT_OK and
        // SCAN_RESULT makes MainActivity start the next screen with the text as its content extra.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(content, next.getStringExtra("content"));
        // The started intent drives a fresh UpLoadWebView, then the main looper is drained so work
        // posted during setup runs before the caller asserts.
        UpLoadWebView web = Robolectric.buildActivity(UpLoadWebView.class, next).setup().get();
        idle();
        return web;
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** 以提示 msg 结束并回到首页 */
    private static void endsAtMain(Activity act, String msg) {
        // On a timeout the error is replaced by one quoting the toast actually shown, so a failing
        // case shows where the flow ended.
        try {
            waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError("提示为：" + ShadowToast.getTextOfLatestToast());
        }
        // Keeps the last of all started intents, since a flow may start other screens before
        // returning to MainActivity.
        Intent main = shadowOf(act).getNextStartedActivity();
        while (shadowOf(act).peekNextStartedActivity() != null) {
            main = shadowOf(act).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    /**
     * Waits for the next started screen, checks its class and returns the intent so the test can
     * feed a result back.
     */
    private static Intent started(Activity act, Class<?> cls) {
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** 证书申请弹框：填写密码后提交 */
    private static void fillPin() {
        // Matches only the application dialog, the one with et_pin1, and only once it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et_pin1) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_pin1)).setText("123456");
        ((EditText) d.findViewById(R.id.et_pin2)).setText("123456");
        EditText phone = d.findViewById(R.id.et_phone);
        // The phone is typed only when the field is blank, so a number already in the dialog is
        // kept.
        if (phone.getText().length() == 0) {
            phone.setText("13600136000");
        }
        d.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void webAddressErrorAndRules() throws Exception {
        // 网址：加载、JS 提示、确认、文件选择
        String url = server.url() + "/qcdzh/web/index.action";
        UpLoadWebView web = scan(url);
        WebView webView = web.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The chrome client's hooks are called directly: an alert must surface as a toast and a
        // confirm as a showing AlertDialog.
        JsResult result = new JsResult(null) { };
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, url, "保存成功", result);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, url, "确认提交？", result);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Uri[][] chosen = new Uri[1][];
        // The chooser callback stores the picked Uri array; answering the chooser with RESULT_OK
        // and a data Uri must deliver that Uri as the first element.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, v -> chosen[0] = v, null);
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen[0][0]);
        // 证照上传链接
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                url + "?zzlx=1&clname=%E8%BA%AB%E4%BB%BD%E8%AF%81&busiId=B1"));
        Intent take = shadowOf(web).getNextStartedActivity();
        HashMap<?, ?> map = (HashMap<?, ?>) take.getSerializableExtra("map");
        assertEquals("身份证", map.get("idcardName"));
        assertEquals("/reg/ruleUploadPersonAjax.action", map.get("uploadUrl"));
        // 出错返回（不再继续初始化）
        ShadowToast.reset();
        // With an error extra the screen sets result code 100 carrying the message and raises no
        // toast.
        Activity err = Robolectric.buildActivity(UpLoadWebView.class, new Intent().putExtra("error", "获取当前地区认证方式失败")).setup().get();
        idle();
        assertEquals(100, shadowOf(err).getResultCode());
        assertEquals("获取当前地区认证方式失败", shadowOf(err).getResultIntent().getStringExtra("error"));
        assertNull(ShadowToast.getTextOfLatestToast());
        // 规则：contentToMap / parseUrl
        Map<String, String> m = AppUtils.getInstance().contentToMap("smca&busiId=B1&x0=1=2&=v&id=");
        assertEquals("B1", m.get("busiId"));
        assertEquals("1=2", m.get("x0"));
        assertEquals("", m.get("id"));
        assertEquals(3, m.size());
        // parseUrl reads the query after '?'; a URL without one gives an empty map.
        assertEquals("1", AppUtils.getInstance().parseUrl("http://h/a?zzlx=1&b=2").get("zzlx"));
        assertTrue(AppUtils.getInstance().parseUrl("http://h/a").isEmpty());
    }

    /** 照片文件夹无法创建（存储不可用）：提示，本次选择以空结束，页面不卡死（本例单独的沙箱里重读 Constant.SDPATH） */
    @Test
    @Config(instrumentedPackages = "com.fentador.qcdzhapp.bean")
    public void chooserWithoutPhotoFolder() throws Exception {
        UpLoadWebView web = scan(server.url() + "/qcdzh/web/index.action");
        WebView webView = web.findViewById(R.id.webView);
        // A plain file as the parent of the storage directory means no folder can be created under
        // it.
        File plain = File.createTempFile("sdfile", null); // 存储目录处是一个普通文件
        plain.deleteOnExit();
        ShadowEnvironment.setExternalStorageDirectory(plain.toPath().resolve("sd"));
        // Constant's static initializer runs again to read the new storage directory; the
        // instrumentedPackages setting gives this test its own copy of that class.
        RobolectricInternals.performStaticInitialization(Constant.class);
        // chosen starts non-null, so the null check below proves the callback was called with
        // null.
        Uri[][] chosen = {{}};
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, v -> chosen[0] = v, null);
        assertEquals("无法创建照片文件夹，请检查存储权限", ShadowToast.getTextOfLatestToast());
        assertNull(chosen[0]);
    }

    @Test
    public void certificateApplication() {
        // applyType 1：旧版信安（newXinAn N）与新版（Y）
        server.setConfig("001", "useNewXinAnCA", "N");
        // With useNewXinAnCA N an applyType 1 content applies straight through; with Y, content
        // without applyType opens the PIN dialog first.
        endsAtMain(scan(ZS + "&area=001&applyType=1"), "证书申请成功！");
        server.setConfig("001", "useNewXinAnCA", "Y");
        UpLoadWebView web = scan("name=李四&paperNumber=410101199202021248&phone=13900139000&area=001");
        fillPin();
        endsAtMain(web, "证书申请成功！");
        // applyType 2 北京CA：注册，再次申请时“已经存在”→找回
        endsAtMain(scan(ZS + "&area=001&applyType=2"), "证书申请成功");
        assertTrue(server.bjcaRegistered("410101199001011238"));
        web = scan(ZS + "&area=001&applyType=2");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        endsAtMain(web, "证书申请成功");
        // Any other applyType, here 3, ends with the unknown-type message.
        endsAtMain(scan(ZS + "&area=001&applyType=3"), "申请证书失败：未知的证书类型");
        // 北京CA数据签名；信息缺失
        web = scan("data=abc123&signcerno=410101199001011238&signname=张三&areaCode=001");
        // The data-signing flow waits on delayed posts, so 600 ms of main-looper time is run
        // before the toast is checked; an empty signname ends with the missing-info message.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        endsAtMain(web, "签名成功");
        endsAtMain(scan("data=abc123&signcerno=410101199001011238&signname=&areaCode=001"), "签名信息丢失");
    }

    @Test
    public void xinAnSigning() throws Exception {
        // 旧格式：本机信安证书签名后上传签名服务器
        String card = "410101198505051239";
        server.setConfig("001", "useNewXinAnCA", "N");
        endsAtMain(scan("name=王五&paperNumber=" + card + "&phone=13700137000&area=001&applyType=1"), "证书申请成功！");
        // The serial in the content is the SDK's serial for this card in hex with two leading
        // zeros, so it names the certificate just applied.
        String serial = "00" + Long.toHexString(ShieldSDK.serialOf(card).longValue());
        endsAtMain(scan("certId=" + card + "&businessNo=BN1&hash=aGFzaA==&serial=" + serial + "&area=001"), "签名成功");
        assertTrue(server.legacySigned("BN1"));
        // The next saveData call reports failure, so BN3 ends with the upload error and the server
        // records no signature for it.
        server.answerOnce("/signDataService/saveData.do", "{\"success\":false,\"msg\":\"服务器繁忙\"}");
        endsAtMain(scan("certId=" + card + "&businessNo=BN3&hash=aGFzaA==&serial=" + serial + "&area=001"), "签名上传失败");
        assertFalse(server.legacySigned("BN3"));
        // An empty hash is refused before any signing.
        endsAtMain(scan("certId=" + card + "&businessNo=BN2&hash=&serial=" + serial + "&area=001"), "签名hash为空");
    }

    @Test
    public void xinAnSigningWithoutCertificate() {
        // 新格式：没有证书 → 实名认证 → 申请证书 → 继续签名（取 hash、输入证书密码、回传签名值）
        server.setConfig("001", "useNewXinAnCA", "Y");
        // No certificate exists for this card yet, so the flow asks for a real-name check first:
        // the confirm dialog, item 0 of the method list, then BankFourElementVerify answered with
        // code 199 and a phone.
        UpLoadWebView web = scan("smca=1&busiId=B1&userName=赵六&cerNo=450100198808081233&id=H9&area=001&flag=smca");
        waitAdvancing(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent bank = started(web, com.fentador.qcdzhapp.certification.BankFourElementVerify.class);
        shadowOf(web).receiveResult(bank, 199, new Intent().putExtra("phone", "13600136000"));
        fillPin();
        // waitAdvancing lets the delayed polling for the hash run; the dialog with et_num then
        // takes the certificate PIN.
        waitAdvancing(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_num) != null);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.et_num)).setText("123456");
        pin.findViewById(R.id.btn_submit).performClick();
        endsAtMain(web, "签名成功");
        // The server must hold a signature for hash id H9.
        assertTrue(server.hashSigned("H9"));
        // 证书已有；取 hash 时网络异常：提示并回到首页
        web = scan("smca=1&busiId=B2&userName=赵六&cerNo=450100198808081233&id=H10&area=001&flag=smca");
        waitFor(() -> "加载中".equals(loading()));
        SystemUtil.setSharedString("config", SystemUtil.getSharedString("config").replace(server.url(), "http://127.0.0.1:1"));
        waitAdvancing(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        endsAtMain(web, "网络异常");
    }

    /** 正在显示的加载框的提示 */
    private static String loading() {
        // Returns the text of the showing LoadingDialog, read as the second child of its content's
        // first view, or null when another dialog or none is showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof LoadingDialog && d.isShowing() ? ((TextView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(1)).getText().toString() : null;
    }

    /** 等待，同时推进时钟（轮询用 postDelayed） */
    private static void waitAdvancing(java.util.function.BooleanSupplier cond) {
        // Each poll first runs 200 ms of main-looper time, so delayed posts come due while
        // waiting.
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            return cond.getAsBoolean();
        });
    }

    @Test
    public void handSignAndPartnerApply() {
        // 手写签名：短信验证后打开 HandSignActivity
        UpLoadWebView web = scan("sxqm&area=001&cerNo=410101199001011238&userName=张三&busiId=B1&hztzs=&nPageNo=1"
                + "&x0=300&y0=700&x1=455&y1=610&phoneNumber=13800138000&pdfFlag=sqs&pdfCode=&pdfVersion=0");
        // The hand-sign content sends an SMS code to phoneNumber first; the test reads it from the
        // server and enters it in the code dialog.
        waitFor(() -> server.lastSmsCode("13800138000") != null && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_num) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_num)).setText(server.lastSmsCode("13800138000"));
        d.findViewById(R.id.btn_submit).performClick();
        // After the code, HandSignActivity opens with the card number as userId and the busiId
        // from the content.
        Intent hand = started(web, com.fentador.qcdzhapp.certification.HandSignActivity.class);
        assertEquals("410101199001011238", hand.getStringExtra("userId"));
        assertEquals("B1", hand.getStringExtra("busiId"));
        // Answering with code 899 and no data leads to a dialog whose positive button starts
        // MainActivity.
        shadowOf(web).receiveResult(hand, 899, null);
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // 合作方申请链接
        server.setConfig("001", "useNewXinAnCA", "N");
        // A partner link with uId, pId and bu applies a certificate under the legacy setting.
        endsAtMain(scan("uId=U1&pId=410102199503035674&bu=" + server.url() + "/partner/cb"), "证书申请成功！");
    }

    @Test
    public void realNameWithAndWithoutCertificate() {
        // 公安认证，仅实名
        UpLoadWebView web = scan(ZS + "&area=001&flag=gajgrz&cloudApply=false");
        // Flag gajgrz opens NewIdCardCertify in qrCode mode; code 199 with cloudApply=false ends
        // after the real-name check alone.
        Intent check = started(web, com.fentador.qcdzhapp.IDCardCertify.NewIdCardCertify.class);
        assertEquals("qrCode", check.getStringExtra("certifyFlag"));
        shadowOf(web).receiveResult(check, 199, new Intent().putExtra("phone", "13800138000"));
        endsAtMain(web, "实名认证已成功");
        // 腾讯认证 + 另一地区的北京CA证书
        web = scan("name=李四&paperNumber=410101199202021248&phone=13900139000&area=410100&flag=TXHY&cloudApply=true&applyType=2");
        // TXHY opens TencentVerify; with cloudApply=true and applyType 2, success continues into
        // certificate application for that other area.
        check = started(web, com.fentador.qcdzhapp.certification.TencentVerify.class);
        shadowOf(web).receiveResult(check, 199, new Intent().putExtra("phone", "13900139000"));
        endsAtMain(web, "证书申请成功");
        // 认证失败、南宁认证无密码、未知类型
        web = scan(ZS + "&area=001&flag=txhy&cloudApply=true");
        // Lowercase txhy also opens TencentVerify; answering with code 198 counts as a failed
        // check.
        shadowOf(web).receiveResult(started(web, com.fentador.qcdzhapp.certification.TencentVerify.class), 198, new Intent());
        endsAtMain(web, "实名认证未成功");
        // With the nnpwd preference empty, flag srrz ends with the failure toast; an unrecognised
        // flag ends with the unknown-business message.
        SystemUtil.setSharedString("nnpwd", "");
        endsAtMain(scan(ZS + "&area=001&flag=srrz"), "获取验证失败");
        endsAtMain(scan(ZS + "&area=001&flag=abc"), "未知业务类型");
    }
}
