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
import android.widget.ListView;
import android.widget.TextView;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.certification.HandSignPreviewActivity;
import com.fentador.qcdzhapp.pdfsign.view.PdfSignPreviewActivity;
import com.fentador.qcdzhapp.pdfsign.view.SignListActivity;
import com.fentador.qcdzhapp.utils.SystemUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** Issue 10: the PDF preview, the signer list, the choice of method and the ways of signing. */
public class PdfSignTest extends SignTestBase {

    private static final String ZS = "410101199001011238";

    private org.robolectric.android.controller.ActivityController<PdfSignPreviewActivity> ctl;

    private PdfSignPreviewActivity preview(String busiId, String busiType, String tag) {
        HashMap<String, String> map = new HashMap<>();
        map.put("uploadUrl", "/namereg/downloadPDF.action");
        map.put("id", busiId);
        map.put("fileType", "pdf");
        map.put("homeUrl", "/qcdzh/web/index.action");
        Intent i = new Intent().putExtra("map", map).putExtra("busiType", busiType).putExtra("tag", tag);
        ctl = org.robolectric.Robolectric.buildActivity(PdfSignPreviewActivity.class, i).setup();
        PdfSignPreviewActivity a = ctl.get();
        waitFor(() -> a.findViewById(R.id.btn_sign).isEnabled());
        return a;
    }

    private static View row(Activity list, int i) {
        ListView lv = list.findViewById(R.id.list_view);
        waitFor(() -> lv.getAdapter().getCount() > i);
        return lv.getAdapter().getView(i, null, lv);
    }

    private static void clickPositive() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** J18-J20, J22, J25 (code 4), J28: hand signing from the list, then submit through gthksbl (type 23). */
    @Test
    public void handSignFromListThenSubmit() throws Exception {
        login();
        server.addBusiness("T1", "001", "23", "4");
        server.addSigner("T1", "Q1", "张三", ZS, "13800138000", "0");
        PdfSignPreviewActivity preview = preview("T1", "23", null);
        assertEquals("预览签名", ((TextView) preview.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(preview.findViewById(R.id.btn_submit).isEnabled());

        preview.findViewById(R.id.btn_sign).performClick();
        Activity list = follow(preview);
        assertTrue(list instanceof SignListActivity);
        row(list, 0).findViewById(R.id.btn_sign).performClick();
        enterSmsCode("13800138000");
        Activity hand = waitStarted(list);
        assertTrue(hand instanceof HandSignPreviewActivity);
        hand.findViewById(R.id.btn_sign).performClick();
        Activity pad = follow(hand);
        handWrite(pad);
        answer(hand, pad);
        hand.findViewById(R.id.btn_submit).performClick();
        waitFor(hand::isFinishing);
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
        assertEquals("/qcdzh/web/index.action", shadowOf(preview).getResultIntent().getStringExtra("url"));
        assertTrue(server.isSubmitted("T1"));
    }

    /** J21, O04 rule: submit stays off while a signer is missing; back returns RESULT_OK. */
    @Test
    public void submitOffUntilAllSignedAndBack() throws Exception {
        login();
        PdfSignPreviewActivity preview = preview("B1", "01", null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        waitFor(() -> true);
        assertFalse(preview.findViewById(R.id.btn_submit).isEnabled());
        preview.findViewById(R.id.iv_back).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }

    /** J24 and the proxy rows: a represented enterprise shows its proxy; without one, "补充代签" adds it. */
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

    /** J25 (code 3), J26, J30: XinAn certificate through ShieldSDK, the PDF signed in MobileSignAty and uploaded. */
    @Test
    public void xinAnSignWithShieldSdk() throws Exception {
        String ls = "410101199202021248";
        server.addBusiness("T3", "001", "01", "3");
        server.addSigner("T3", "Q3", "李四", ls, "13900139000", "0");
        com.ccit.www.mobileshieldsdk.sdkresultvo.User user = new com.ccit.www.mobileshieldsdk.sdkresultvo.User();
        user.setUserName("李四");
        user.setCardNum(ls);
        com.ccit.www.mobileshieldsdk.ShieldSDK.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .applyCert(user, ls, "10005", r -> { });
        waitFor(() -> true);
        String pdfUrl = server.url() + "/qcdzh/namereg/downloadPDF.action?id=T3";
        Activity list = open(SignListActivity.class, new Intent().putExtra("busiId", "T3").putExtra("pdfUrl", pdfUrl).putExtra("busiType", "01"));
        row(list, 0).findViewById(R.id.btn_sign).performClick();
        Activity mobile = waitStarted(list);
        assertEquals("MobileSignAty", mobile.getClass().getSimpleName());
        button(mobile.getWindow().getDecorView(), "签名").performClick();
        waitFor(mobile::isFinishing);
        assertEquals(999, shadowOf(mobile).getResultCode());
        answer(list, mobile);
        waitToast("云证书签名成功");
        assertTrue(server.isSigned("T3", "sqs", ls));
    }
}
