/*
 * Runs the real-name check the way MainActivity starts it. offer sets the area's smrzfs on the
 * test server, starts MainActivity, waits for the stored config, starts the check with request
 * code 199, confirms the first dialog and returns the labels of the method picker. pick clicks one
 * label and builds the activity MainActivity started for result. assertResult then waits for that
 * activity to finish and checks its result code and one extra. Success answers 199 with the phone,
 * while failures and cancels answer 198 with a msg extra.
 */
package com.fentador.qcdzhapp.certification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fentador.qcdzhapp.IDCardCertify.NewIdCardCertify;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Real-name check from the app's start: each method the area offers, run to its result. */
public class RealNameTest extends CertTestBase {

    /**
     * Replaced by every offer call, so pick always reads from the MainActivity of the latest
     * offer.
     */
    private MainActivity main;

    /** The app starts (area config loaded), then asks for a real-name check with the area's methods smrzfs. */
    private List<String> offer(String smrzfs, String name, String cerNo, String phone) {
        // The config is set for area 001, the same area code passed to startToRealCertifyCheck
        // below.
        server.setConfig("001", "smrzfs", smrzfs);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The config preference stays null until MainActivity has loaded the area config from the
        // server.
        waitFor(() -> SystemUtil.getSharedString("config") != null);
        // Kept so the wait below can tell a newly shown dialog from an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        // The arguments go in the order cerNo, name, phone, area code. The 199 request code comes
        // back as the success result code.
        CommonUtil.getInstance().startToRealCertifyCheck(main, cerNo, name, phone, "001", "", 199);
        // Waits for a new support-library AlertDialog; its positive button leads to the method
        // picker.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence c : shadowOf(picker).getItems()) {
            items.add(c.toString());
        }
        return items;
    }

    /** Picks a method and opens the screen it started. */
    private Activity pick(String method, List<String> items) {
        // The label's position in the picker selects the method; a label not offered gives index
        // -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(method));
        // This consumes the request main started, so each pick needs its own offer.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    private static void assertResult(Activity a, int code, String key, String value) {
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(a::isFinishing);
        assertEquals(code, shadowOf(a).getResultCode());
        assertEquals(value, shadowOf(a).getResultIntent().getStringExtra(key));
    }

    @Test
    public void methodListFollowsSmrzfs() {
        // The digits select methods: 1 is the bank card, 2 and 4 the two face checks, 3 the police
        // check. The labels come in a fixed order, not in the order of the digits.
        assertEquals(Arrays.asList("银行卡认证", "腾讯认证", "公安认证", "腾讯慧眼(南宁)"), offer("4321", "王五", "410101198505051239", "13700137000"));
        // An empty smrzfs offers three methods, in an order different from "4321".
        assertEquals(Arrays.asList("银行卡认证", "公安认证", "腾讯认证"), offer("", "王五", "410101198505051239", "13700137000"));
        assertEquals(Arrays.asList("公安认证"), offer("3", "王五", "410101198505051239", "13700137000"));
    }

    @Test
    public void bankCard() {
        Activity bank = pick("银行卡认证", offer("1", "王五", "410101198505051239", "13700137000"));
        ((EditText) bank.findViewById(R.id.et_bank_card)).setText("");
        bank.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入银行卡号", ShadowToast.getTextOfLatestToast());
        assertFalse(bank.isFinishing());
        ((EditText) bank.findViewById(R.id.et_bank_card)).setText("6222020200112233446");
        bank.findViewById(R.id.btn_submit).performClick();
        // On success the phone goes back with 199 and the server records the ID number as
        // verified.
        assertResult(bank, 199, "phone", "13700137000");
        assertTrue(server.isVerified("410101198505051239"));

        // 张三's card on record differs: the server refuses, the reason goes back
        bank = pick("银行卡认证", offer("1", "张三", "410101199001011238", "13800138000"));
        ((EditText) bank.findViewById(R.id.et_bank_card)).setText("4111111111111111");
        bank.findViewById(R.id.btn_submit).performClick();
        assertResult(bank, 198, "msg", "银行卡信息核验失败");

        bank = pick("银行卡认证", offer("1", "张三", "410101199001011238", "13800138000"));
        // Backing out answers 198 with a cancel message.
        bank.findViewById(R.id.iv_back).performClick();
        assertResult(bank, 198, "msg", "认证取消");
    }

    @Test
    public void policeIdPhotos() throws Exception {
        Activity check = pick("公安认证", offer("3", "钱七", "410102199503035674", "13500135000"));
        // Submitting before all three photos gives a toast and does nothing else.
        check.findViewById(R.id.btn_submit).performClick();
        assertEquals("请先拍摄身份证正反面及人脸照片", ShadowToast.getTextOfLatestToast());
        check.findViewById(R.id.iv_front).performClick();
        // Overlay types are 1 for the front, 2 for the back and 0 for the face. The front's path
        // points at a compressed copy.
        assertTrue(shoot(check, 1, jpeg(1600, 1000, Color.BLUE)).getStringExtra("picture_z").contains("compress_"));
        check.findViewById(R.id.iv_back_side).performClick();
        assertTrue(shoot(check, 2, jpeg(1600, 1000, Color.RED)).hasExtra("picture_f"));
        check.findViewById(R.id.iv_face).performClick();
        assertTrue(shoot(check, 0, jpeg(900, 1200, Color.GRAY)).hasExtra("picture_x"));
        check.findViewById(R.id.btn_submit).performClick();
        assertResult(check, 199, "phone", "13500135000");
        assertTrue(server.isVerified("410102199503035674"));
    }

    @Test
    public void policeFromQrCodeRefusedForUnknownPerson() throws Exception {
        // The screen is started directly with certifyFlag qrCode, without MainActivity or the
        // picker.
        Intent intent = new Intent().putExtra("userName", "孙八").putExtra("idCardNumber", "410101199909099999")
                .putExtra("phone", "13400134000").putExtra("areaCode", "001").putExtra("certifyFlag", "qrCode");
        Activity check = Robolectric.buildActivity(NewIdCardCertify.class, intent.setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), NewIdCardCertify.class)).setup().get();
        check.findViewById(R.id.iv_front).performClick();
        // The qrCode origin is passed on to the photo screen as takenFrom.
        assertEquals("qrCode", shadowOf(check).peekNextStartedActivity().getStringExtra("takenFrom"));
        Intent front = shoot(check, 1, jpeg(800, 500, Color.BLUE));
        // The photo screen's answer carries the ID number it was given.
        assertEquals("410101199909099999", front.getStringExtra("idCardNumber"));
        check.findViewById(R.id.iv_back_side).performClick();
        shoot(check, 2, jpeg(800, 500, Color.RED));
        check.findViewById(R.id.iv_face).performClick();
        shoot(check, 0, jpeg(600, 800, Color.GRAY));
        check.findViewById(R.id.btn_submit).performClick();
        assertResult(check, 198, "msg", "未查询到该身份信息");
    }

    @Test
    public void tencentFaceCheck() {
        // The person is registered on the server first, so the face check can succeed.
        server.addPerson("周九", "410101199109091234", "13300133000", false);
        Activity face = pick("腾讯认证", offer("2", "周九", "410101199109091234", "13300133000"));
        assertResult(face, 199, "phone", "13300133000");
        assertTrue(server.isVerified("410101199109091234"));

        // no one of that ID number: the comparison fails with the server's reason
        face = pick("腾讯认证", offer("2", "孙八", "410101199909099999", "13400134000"));
        assertResult(face, 198, "msg", "未查询到该身份信息");

        face = pick("腾讯认证", offer("2", "李四", "410101199202021248", "13900139000"));
        // cancelled while the check still runs: what counts is the result given at finish
        face.findViewById(R.id.iv_back).performClick();
        assertTrue(face.isFinishing());
        assertEquals(198, shadowOf(face).getResultCode());
        assertEquals("认证取消", shadowOf(face).getResultIntent().getStringExtra("msg"));

        // the server can't be reached for the check's signature: the check ends with the reason
        List<String> items = offer("2", "李四", "410101199202021248", "13900139000");
        // Port 1 on loopback is unreachable. The URL is changed after offer, so the config still
        // loads, but before pick, so the signature request fails.
        SystemUtil.setSharedString("serverUrl", "http://127.0.0.1:1");
        face = pick("腾讯认证", items);
        assertResult(face, 198, "msg", "获取认证签名失败请稍后重试");
    }

    @Test
    public void tencentRefusedWithoutAppId() {
        // An empty appTxId makes the screen show a toast and finish without setting any result
        // intent.
        server.setConfig("001", "appTxId", "");
        Activity face = pick("腾讯认证", offer("2", "李四", "410101199202021248", "13900139000"));
        assertEquals("当前地区appID为空", ShadowToast.getTextOfLatestToast());
        assertTrue(face.isFinishing());
        assertNull(shadowOf(face).getResultIntent());
    }

    @Test
    public void nanningCheck() {
        // The area gets an nnpwd value before this check's method is offered.
        server.setConfig("001", "nnpwd", "NNPWD01");
        Activity face = pick("腾讯慧眼(南宁)", offer("4", "赵六", "450100198808081233", "13600136000"));
        assertResult(face, 199, "phone", "13600136000");

        // the service answers but the save step refuses an invalid ID number
        face = pick("腾讯慧眼(南宁)", offer("4", "赵六", "4501001988", "13600136000"));
        waitFor(face::isFinishing);
        assertEquals(198, shadowOf(face).getResultCode());
        assertEquals("保存认证信息失败：姓名或证件号无效", ShadowToast.getTextOfLatestToast());
    }
}
