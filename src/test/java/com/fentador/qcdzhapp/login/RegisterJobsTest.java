/*
 * Covers registration started from the login screens, through the real-name check, to the screen
 * reached afterwards. verified drives RegisterActivity2 from the screen that isNoUserNameRegister
 * picks: phone and SMS checks, ID check, a confirm dialog and a list pick, then
 * BankFourElementVerify, whose result 199 is handed back with receiveResult. apply adds the
 * person, runs verified with Y, waits for the registration toast and presses the negative button
 * of the next alert; the certificate tests then follow the path chosen by registApply and
 * useNewXinAnCA, and atLogin checks the end at LoginActivity3.
 */
package com.fentador.qcdzhapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Dialog;
import android.os.Handler;
import android.widget.EditText;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.certification.BankFourElementVerify;
import com.fentador.qcdzhapp.login.view.LoginActivity1;
import com.fentador.qcdzhapp.login.view.LoginActivity2;
import com.fentador.qcdzhapp.login.view.LoginActivity3;
import com.fentador.qcdzhapp.regist.view.RegisterActivity;
import com.fentador.qcdzhapp.regist.view.RegisterActivity2;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.SystemUtil;

import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** Registration from the login screens against the stub server. */
public class RegisterJobsTest extends LoginBase {

    /** From the login screen that loginType picks; SMS code; up to the real-name result. */
    private RegisterActivity2 verified(String loginType, String apply, String name, String cerNo, String phone) {
        // Both values go to the server before fromMain so MainActivity loads them; Y opens
        // LoginActivity3, anything else LoginActivity1.
        server.setConfig("001", "isNoUserNameRegister", loginType);
        server.setConfig("001", "registApply", apply);
        Activity login = "Y".equals(loginType) ? open(LoginActivity3.class, fromMain(R.id.btn_login))
                : open(LoginActivity1.class, fromMain(R.id.btn_login));
        click(login, R.id.btn_register);
        RegisterActivity2 r = open(RegisterActivity2.class, next(login));
        // Ten digits are refused, then 13800138000 is refused as already registered, before the
        // given phone gets its code.
        type(r, R.id.et_phone, "1380013800");
        click(r, R.id.btn_msg, "请输入正确的手机号");
        type(r, R.id.et_phone, "13800138000");
        click(r, R.id.btn_msg, "该手机号已注册");
        type(r, R.id.et_phone, phone);
        click(r, R.id.btn_msg, "短信发送成功");
        assertFalse(r.findViewById(R.id.btn_msg).isEnabled());
        type(r, R.id.et_name, name);
        // A 17-digit ID is refused by format before any SMS code is checked.
        type(r, R.id.et_card, "41010219950303567");
        click(r, R.id.btn_checkReal, "身份证号格式不正确");
        type(r, R.id.et_card, cerNo);
        // A wrong code 1 must fail before the real one is typed.
        type(r, R.id.et_ver, "1");
        click(r, R.id.btn_checkReal, "短信验证失败");
        type(r, R.id.et_ver, server.lastSmsCode(phone));
        click(r, R.id.btn_checkReal);
        waitForAlert();
        // The positive button then pick(0) chooses the first verification entry, which starts
        // BankFourElementVerify for result with cerNo as idCardNumber.
        confirm(DialogInterface.BUTTON_POSITIVE);
        pick(0);
        ShadowActivity.IntentForResult started = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(BankFourElementVerify.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(cerNo, started.intent.getStringExtra("idCardNumber"));
        BankFourElementVerify v = open(BankFourElementVerify.class, started.intent);
        type(v, R.id.et_bank_card, "4111111111111111");
        click(v, R.id.btn_submit);
        waitFor(v::isFinishing);
        // BankFourElementVerify finishes with result code 199, and the server must then hold cerNo
        // as verified.
        assertEquals(199, shadowOf(v).getResultCode());
        assertTrue(server.isVerified(cerNo));
        // Results are delivered by hand, since separately built activities do not pass results to
        // each other.
        shadowOf(r).receiveResult(started.intent, 199, shadowOf(v).getResultIntent());
        return r;
    }

    /** With loginType 3: registered at once, registApply 0 → LoginActivity3. */
    @Test
    public void registerNoUserName() {
        // With Y and registApply 0 the person is registered right after verification, with no
        // certificate step, and the screen finishes into LoginActivity3.
        RegisterActivity2 r = verified("Y", "0", "钱七", "410102199503035674", "13500135000");
        waitForToast("注册成功");
        waitFor(r::isFinishing);
        assertEquals(LoginActivity3.class.getName(), next(r).getComponent().getClassName());
    }

    /** With loginType 1 → RegisterActivity: short and taken names refused, then registered → LoginActivity1. */
    @Test
    public void registerWithUserName() {
        // With N, RegisterActivity2 finishes and starts RegisterActivity with the ID number as the
        // cerNo extra.
        RegisterActivity2 r = verified("N", "0", "王五", "410101198505051239", "13700137000");
        Intent i = next(r);
        assertTrue(r.isFinishing());
        assertEquals("410101198505051239", i.getStringExtra("cerNo"));
        RegisterActivity a = open(RegisterActivity.class, i);
        // A one-character name is refused, then mismatched passwords, then zs01, which already
        // exists, before wangwu succeeds.
        type(a, R.id.et_name, "w");
        click(a, R.id.btn_submit, "用户名长度应该在2~15位之间");
        type(a, R.id.et_name, "zs01");
        type(a, R.id.et_password1, "abc123");
        type(a, R.id.et_password2, "abc124");
        click(a, R.id.btn_submit, "两次密码不一致");
        type(a, R.id.et_password2, "abc123");
        click(a, R.id.btn_submit, "该用户已存在");
        type(a, R.id.et_name, "wangwu");
        click(a, R.id.btn_submit, "注册成功");
        waitFor(a::isFinishing);
        assertEquals(LoginActivity1.class.getName(), next(a).getComponent().getClassName());
    }

    /** Registered with loginType 3, then 马上申请 for the certificate kind registApply names. */
    private RegisterActivity2 apply(String apply, String name, String cerNo, String phone) {
        server.addPerson(name, cerNo, phone, false);
        RegisterActivity2 r = verified("Y", apply, name, cerNo, phone);
        waitForToast("注册成功");
        waitForAlert();
        // The negative button is the one these tests take into the certificate step.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        return r;
    }

    private static void atLogin(RegisterActivity2 r) {
        waitForToast("证书申请同步成功");
        waitFor(r::isFinishing);
        assertEquals(LoginActivity3.class.getName(), next(r).getComponent().getClassName());
    }

    /** registApply 1 with newXinAn N: ShieldSDK. */
    @Test
    public void certificateShield() {
        // With useNewXinAnCA N and registApply 1, the server must record 1 as the applied value
        // for this ID number.
        server.setConfig("001", "useNewXinAnCA", "N");
        atLogin(apply("1", "周八", "410102199001010011", "13300133001"));
        assertEquals("1", server.applied("410102199001010011"));
    }

    /** registApply 1 with newXinAn Y: the CA SDK gets its certificate from the CA server, PIN pair checked. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void certificateCaSdk() {
        server.setConfig("001", "useNewXinAnCA", "Y");
        // The CA address and certificate from the server are stored before apply, so they are in
        // place when the CA step runs.
        SystemUtil.setSharedString("caServerUrl", server.caUrl());
        SystemUtil.setSharedString("caServerCert", server.caCertBase64());
        RegisterActivity2 r = apply("1", "吴九", "410102199001010022", "13300133002");
        waitForAlert();
        // The PIN dialog refuses 123456 against 123457 with a toast and stays open, so the same
        // dialog is reused for the matching pair.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_pin1)).setText("123456");
        ((EditText) d.findViewById(R.id.et_pin2)).setText("123457");
        d.findViewById(R.id.btn_submit).performClick();
        waitForToast("对不起，您两次输入的 pin码不一致");
        ((EditText) d.findViewById(R.id.et_pin2)).setText("123456");
        d.findViewById(R.id.btn_submit).performClick();
        atLogin(r);
        assertNotNull(server.certificateOf("410102199001010022"));
    }

    /** registApply 2: BJCA registration; then a second person already known to BJCA recovers (已经存在). */
    @Test
    public void certificateBjca() {
        atLogin(apply("2", "郑十", "410102199001010033", "13300133003"));
        assertTrue(server.bjcaRegistered("410102199001010033"));
        HashMap<String, String> known = new HashMap<>();
        known.put("name", "冯一");
        known.put("paperNumber", "410102199001010044");
        known.put("phone", "13300133000");
        boolean[] done = {false};
        // Calling getBeiJinCA directly for 冯一 makes that person known before registering; the
        // Handler callback only sets done when the reply arrives.
        AppUtils.getInstance().doVolley(AppUtils.getInstance().getUrl("getBeiJinCA"), known, new Handler(m -> done[0] = true));
        waitFor(() -> done[0]);
        RegisterActivity2 r = apply("2", "冯一", "410102199001010044", "13300133004");
        // For the already-known person an extra alert appears, and its positive button lets the
        // application finish.
        waitForAlert();
        confirm(DialogInterface.BUTTON_POSITIVE);
        atLogin(r);
        assertEquals("1", server.applied("410102199001010044"));
    }

    /** registApply 2 when getBeiJinCA answers an empty body, then a failure without msg: told, back at login. */
    @Test
    public void certificateBjcaBadAnswers() {
        // answerOnce replaces only the next reply: an empty body gives 数据异常, then a false success
        // without msg gives 获取注册码失败; each still ends at LoginActivity3.
        server.answerOnce("/qcdzh/app/getBeiJinCA.action", "");
        RegisterActivity2 r = apply("2", "陈一", "410102199001010055", "13300133005");
        waitForToast("数据异常，您可以再稍后办理业务时重新申请");
        assertEquals(LoginActivity3.class.getName(), next(r).getComponent().getClassName());
        server.answerOnce("/qcdzh/app/getBeiJinCA.action", "{\"success\":false}");
        r = apply("2", "陈二", "410102199001010066", "13300133006");
        waitForToast("获取注册码失败，您可以再稍后办理业务时重新申请");
        assertEquals(LoginActivity3.class.getName(), next(r).getComponent().getClassName());
    }

    /** When the SMS send answers an empty body: told 数据异常. */
    @Test
    public void smsCodeEmptyAnswer() {
        LoginActivity2 l = open(LoginActivity2.class, fromMain(R.id.btn_sms_login));
        click(l, R.id.btn_register);
        RegisterActivity2 r = open(RegisterActivity2.class, next(l));
        type(r, R.id.et_phone, "13200132000");
        // Set just before the click, so only the SMS send gets the empty body.
        server.answerOnce("/qcdzh/app/fsdx.action", "");
        click(r, R.id.btn_msg, "数据异常");
    }

    /** From LoginActivity2; back on both registration screens. */
    @Test
    public void openAndBack() {
        LoginActivity2 l = open(LoginActivity2.class, fromMain(R.id.btn_sms_login));
        click(l, R.id.btn_register);
        RegisterActivity2 r = open(RegisterActivity2.class, next(l));
        click(r, R.id.iv_back);
        assertTrue(r.isFinishing());
        // A second RegisterActivity2 is built from an explicit intent because the first has
        // finished; btn_login must also close it.
        r = open(RegisterActivity2.class, new Intent(l, RegisterActivity2.class));
        click(r, R.id.btn_login);
        assertTrue(r.isFinishing());
        RegisterActivity a = open(RegisterActivity.class, new Intent(l, RegisterActivity.class));
        click(a, R.id.iv_back);
        assertTrue(a.isFinishing());
    }
}
