/*
 * Drives the login screens end to end against the test server: each test sets server config,
 * builds MainActivity through fromMain, clicks a login button and opens the started activity with
 * open, which first asserts the intent targets the expected class. Most steps pair typed input
 * with a click and the toast text that click must produce, so a step finishes only once its toast
 * has appeared. The isNoUserNameRegister value set before fromMain decides the screen: N leads to
 * LoginActivity1, Y to LoginActivity3. Success is read back from shared preferences (isLogin,
 * token, userName, sometimes entName or userNumber).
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
import android.view.KeyEvent;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.login.view.LoginActivity1;
import com.fentador.qcdzhapp.login.view.LoginActivity2;
import com.fentador.qcdzhapp.login.view.LoginActivity3;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.regist.view.RegisterPhoneActivity;
import com.fentador.qcdzhapp.utils.SystemUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Account, SMS and Alipay login from MainActivity against the stub server. */
public class LoginJobsTest extends LoginBase {

    /**
     * The config must be set before fromMain, because fromMain waits for MainActivity to load the
     * config before clicking, and open fails its class assertion if the button started a different
     * login screen.
     */
    private LoginActivity1 login1() {
        server.setConfig("001", "isNoUserNameRegister", "N");
        return open(LoginActivity1.class, fromMain(R.id.btn_login));
    }

    private LoginActivity3 login3() {
        server.setConfig("001", "isNoUserNameRegister", "Y");
        return open(LoginActivity3.class, fromMain(R.id.btn_login));
    }

    /**
     * Waits for the screen to finish before reading preferences, so the stored values come from
     * the completed login; userName is the display name saved by the app, e.g. account zs01 is
     * checked as 张三.
     */
    private static void assertLoggedIn(Activity a, String userName) {
        waitFor(a::isFinishing);
        assertTrue(SystemUtil.getSharedBoolean("isLogin", false));
        assertNotNull(pref("token"));
        assertEquals(userName, pref("userName"));
    }

    /** User name, password and the SMS code sent to the account; wrong code refused. */
    @Test
    public void accountLogin() {
        // Order matters here: the empty-field check fires first, a wrong password leaves btn_msg
        // enabled, logging in without a code asks for one, and only a successful send disables
        // btn_msg for its countdown.
        LoginActivity1 a = login1();
        click(a, R.id.btn_msg, "用户名或密码不可为空");
        type(a, R.id.et_name, "zs01");
        type(a, R.id.et_password, "654321");
        click(a, R.id.btn_msg, "用户名或密码错误");
        assertTrue(a.findViewById(R.id.btn_msg).isEnabled());
        type(a, R.id.et_password, "123456");
        click(a, R.id.btn_login, "请输入短信验证码");
        click(a, R.id.btn_msg, "短信发送成功");
        assertFalse(a.findViewById(R.id.btn_msg).isEnabled());
        type(a, R.id.et_ver, "000000");
        click(a, R.id.btn_login, "短信验证码错误");
        // Default true makes this fail if isLogin is missing as well, so the refused code must
        // leave a stored false.
        assertFalse(SystemUtil.getSharedBoolean("isLogin", true));
        // The SMS code is read from the server for account zs01, so the test never hardcodes a
        // valid code.
        type(a, R.id.et_ver, server.lastSmsCode("zs01"));
        click(a, R.id.btn_login, "登录成功!");
        assertLoggedIn(a, "张三");
        assertEquals("410101199001011238", pref("userNumber"));
    }

    /** LoginActivity2 by phone (two accounts: picker cancelled, no user kept; one account), ID numbers accepted too. */
    @Test
    public void smsLoginActivity2() {
        // Ten digits fail the format check, an 18-digit ID number passes it but is unknown, and
        // 13800138000 has two accounts, so a user picker appears.
        LoginActivity2 a = open(LoginActivity2.class, fromMain(R.id.btn_sms_login));
        type(a, R.id.et_name2, "1390013900");
        click(a, R.id.btn_msg2, "不是有效的手机号或身份证号");
        type(a, R.id.et_name2, "410101198001010010");
        click(a, R.id.btn_msg2, "该手机号或证件号未注册");
        type(a, R.id.et_name2, "13800138000");
        click(a, R.id.btn_msg2, "请选择登录用户");
        // Cancelling the picker leaves no user chosen, so the later login click on that number
        // asks for a user again instead of logging in.
        ShadowDialog.getLatestDialog().cancel();
        waitForToast("未选择登录用户");
        type(a, R.id.et_ver2, "123456");
        click(a, R.id.btn_login2, "请选择登录用户");
        // A number with a single account skips the picker and the code is sent at once.
        type(a, R.id.et_name2, "13900139000");
        click(a, R.id.btn_msg2, "短信发送成功");
        type(a, R.id.et_ver2, server.lastSmsCode("13900139000"));
        click(a, R.id.btn_login2, "登录成功");
        // Success on LoginActivity2 is checked by the MainActivity it starts and the stored
        // userName, not by assertLoggedIn.
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals("李四", pref("userName"));
    }

    /** LoginActivity3 (loginType 3) by ID number with two accounts: 请选择登录用户, pick zs02. */
    @Test
    public void smsLoginActivity3TwoAccounts() {
        // This ID number belongs to two accounts; pick(1) selects the second entry, whose SMS code
        // is read under zs02, and the stored entName belongs to that account.
        LoginActivity3 a = login3();
        type(a, R.id.et_name, "4101011990");
        click(a, R.id.btn_msg, "请输入正确格式的手机号或者证件号");
        type(a, R.id.et_name, "410101199001011238");
        click(a, R.id.btn_msg, "请选择登录用户");
        pick(1);
        waitForToast("短信发送成功");
        assertFalse(a.findViewById(R.id.btn_msg).isEnabled());
        type(a, R.id.et_ver, server.lastSmsCode("zs02"));
        click(a, R.id.btn_login, "登录成功");
        assertLoggedIn(a, "张三");
        assertEquals("某某商贸有限公司", pref("entName"));
    }

    /** A picked user is kept only for its number; another number then logs in as its own account. */
    @Test
    public void pickedUserOnlyForItsNumber() {
        // A pick made for 13800138000 must not carry over to 13900139000; the same check then runs
        // on LoginActivity3 with 13600136000, which must log in as 赵六.
        LoginActivity2 a = open(LoginActivity2.class, fromMain(R.id.btn_sms_login));
        type(a, R.id.et_name2, "13800138000");
        click(a, R.id.btn_msg2, "请选择登录用户");
        pick(0);
        waitForToast("短信发送成功");
        type(a, R.id.et_name2, "13900139000");
        click(a, R.id.btn_msg2, "短信发送成功");
        type(a, R.id.et_ver2, server.lastSmsCode("13900139000"));
        click(a, R.id.btn_login2, "登录成功");
        assertEquals("李四", pref("userName"));
        LoginActivity3 b = login3();
        type(b, R.id.et_name, "13800138000");
        click(b, R.id.btn_msg, "请选择登录用户");
        pick(1);
        waitForToast("短信发送成功");
        type(b, R.id.et_name, "13600136000");
        click(b, R.id.btn_msg, "短信发送成功");
        type(b, R.id.et_ver, server.lastSmsCode("13600136000"));
        click(b, R.id.btn_login, "登录成功");
        assertLoggedIn(b, "赵六");
    }

    /** Started with the flag username, the 账号登录 link switches to account login. */
    @Test
    public void switchToAccountLogin() {
        // The finished login3() activity serves only as the Context of a new intent; the flag
        // extra username is what this test relies on for tv_change to close the screen and start
        // LoginActivity1.
        LoginActivity3 a = open(LoginActivity3.class, new Intent(login3(), LoginActivity3.class).putExtra("flag", "username"));
        click(a, R.id.tv_change);
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity1.class.getName(), next(a).getComponent().getClassName());
    }

    /** Alipay login on LoginActivity1: a known identity with one account, then one with two accounts. */
    @Test
    public void alipayLoginActivity1() {
        LoginActivity1 a = login1();
        // The identity must be set before the click; a single-account identity logs in with a
        // toast, while a two-account identity shows a support AlertDialog list, hence waitForAlert
        // then pick.
        server.setAlipayIdentity("2088000000000002");
        click(a, R.id.iv_aliPay, "登录成功!");
        assertLoggedIn(a, "李四");
        // A fresh login1() is needed because the first screen finished after its successful login.
        a = login1();
        server.setAlipayIdentity("2088000000000001");
        click(a, R.id.iv_aliPay);
        waitForAlert();
        pick(0);
        assertLoggedIn(a, "张三");
        assertEquals("某某科技有限公司", pref("entName"));
    }

    /** Alipay login on LoginActivity3: two accounts; then an unknown identity registers through RegisterPhoneActivity. */
    @Test
    public void alipayLoginActivity3() {
        LoginActivity3 a = login3();
        server.setAlipayIdentity("2088000000000001");
        click(a, R.id.iv_aliPay);
        waitForAlert();
        pick(1);
        assertLoggedIn(a, "张三");

        // Clearing isLogin makes assertLoggedIn's isLogin check depend on the second login only;
        // it is still true from the first.
        SystemUtil.setSharedBoolean("isLogin", false);
        a = open(LoginActivity3.class, new Intent(a, LoginActivity3.class));
        // An unknown identity brings a confirm dialog whose positive button starts
        // RegisterPhoneActivity for result, carrying an authCode extra.
        server.setAlipayIdentity("2088000000000003");
        click(a, R.id.iv_aliPay);
        waitForAlert();
        confirm(DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertNotNull(started.getStringExtra("authCode"));
        RegisterPhoneActivity r = open(RegisterPhoneActivity.class, started);
        type(r, R.id.et_phone, "13700137000");
        click(r, R.id.btn_msg, "短信发送成功");
        // The code 111 must be refused before the real code is entered.
        type(r, R.id.et_ver, "111");
        click(r, R.id.btn_submit, "短信验证失败");
        type(r, R.id.et_ver, server.lastSmsCode("13700137000"));
        click(r, R.id.btn_submit, "注册成功");
        waitFor(r::isFinishing);
        assertEquals(1, shadowOf(r).getResultCode());
        // Result code 1 is passed back by hand with receiveResult, as activities built separately
        // by Robolectric do not deliver results to each other; only then does LoginActivity3
        // finish logged in as 王五.
        shadowOf(a).receiveResult(started, 1, shadowOf(r).getResultIntent());
        assertLoggedIn(a, "王五");
    }

    /** Back on the login screens goes to MainActivity. */
    @Test
    public void backToMain() {
        LoginActivity1 a = login1();
        // Both back paths are checked: onKeyDown with KEYCODE_BACK on LoginActivity1 and
        // onBackPressed on LoginActivity3; each must finish and start MainActivity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        LoginActivity3 b = login3();
        b.onBackPressed();
        assertTrue(b.isFinishing());
        assertEquals(MainActivity.class.getName(), next(b).getComponent().getClassName());
    }
}
