/*
 * Checks the rules the login jobs depend on, mostly without screens. BaseUtil's phone and ID
 * checks and AuthResult's parsing are called directly, smsCountdown advances the paused main
 * looper clock on a real LoginActivity2, and configFlags calls CommonUtil.initConfig with a
 * callback and polls an int array that the callback writes.
 */
package com.fentador.qcdzhapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.login.util.AuthResult;
import com.fentador.qcdzhapp.login.view.LoginActivity2;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.weigt.CustomButton;

import org.junit.Test;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Rules the login jobs rest on: phone/ID checks, the SMS countdown, Alipay result parsing, initConfig's flags. */
public class LoginRulesTest extends LoginBase {

    @Test
    public void phoneAndIdChecks() {
        BaseUtil u = BaseUtil.getInstance();
        // An 11-digit number starting 13 passes, while a second digit of 2, ten digits or null is
        // refused, with null giving false rather than an exception.
        assertTrue(u.isPhone("13800138000"));
        assertFalse(u.isPhone("12800138000"));
        assertFalse(u.isPhone("1380013800"));
        assertFalse(u.isPhone(null));
        // 18 digits, 18 with a lowercase x last, and the 15-digit form pass; 16 digits or a final
        // Y fail.
        assertTrue(u.isIdCard("410101199001011238"));
        assertTrue(u.isIdCard("41010119900101123x"));
        assertTrue(u.isIdCard("410101900101123"));
        assertFalse(u.isIdCard("4101011990010112"));
        assertFalse(u.isIdCard("41010119900101123Y"));
    }

    /** The button counts down 60 s after a send, then is usable again with its label back. */
    @Test
    public void smsCountdown() {
        LoginActivity2 a = open(LoginActivity2.class, fromMain(R.id.btn_sms_login));
        CustomButton b = a.findViewById(R.id.btn_msg2);
        CharSequence label = b.getText();
        type(a, R.id.et_name2, "13900139000");
        click(a, R.id.btn_msg2, "短信发送成功");
        assertFalse(b.isEnabled());
        // idleFor moves the main looper clock 30 s, halfway through the 60 s countdown, so the
        // label shows remaining seconds ending in 秒后重发.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(b.getText().toString().endsWith("秒后重发"));
        // Another 31 s makes 61 s in all, past the 60 s mark, so the button is enabled again and
        // shows the label captured before the send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(b.isEnabled());
        assertEquals(label, b.getText());
    }

    @Test
    public void alipayResult() {
        // The result string is &-separated key="value" pairs; with true as the second argument the
        // quotes are removed (AC1), with false they are kept ("AC1" in quotes).
        Map<String, String> m = new HashMap<>();
        m.put("resultStatus", "9000");
        m.put("result", "success=\"true\"&result_code=\"200\"&auth_code=\"AC1\"&user_id=\"2088\"");
        AuthResult r = new AuthResult(m, true);
        assertEquals("9000", r.getResultStatus());
        assertEquals("200", r.getResultCode());
        assertEquals("AC1", r.getAuthCode());
        assertEquals("\"AC1\"", new AuthResult(m, false).getAuthCode());
        // Status 6001 with an empty result still yields its status, while authCode stays null
        // instead of failing.
        m.put("resultStatus", "6001");
        m.put("result", "");
        r = new AuthResult(m, true);
        assertEquals("6001", r.getResultStatus());
        assertNull(r.getAuthCode());
    }

    /** initConfig stores the server's flags: Y/N (case-blind except isUseEntRepSignature), registApply, loginType. */
    @Test
    public void configFlags() {
        // Lowercase y for zfbLogin and n for forwordNoIndex still count (zfbLogin true,
        // forwordIndex true), but y for isUseEntRepSignature leaves replace false, as that flag is
        // matched case-sensitively; an empty registApply is stored as 0.
        server.setConfig("001", "zfbLogin", "y");
        server.setConfig("001", "registApply", "");
        server.setConfig("001", "isNoUserNameRegister", "Y");
        server.setConfig("001", "isUseEntRepSignature", "y");
        server.setConfig("001", "forwordNoIndex", "n");
        server.setConfig("001", "useNewXinAnCA", "Y");
        // type stays 0 until a callback runs, success writes the login type and fail writes -1, so
        // waitFor polls for any change; an array lets the anonymous class write to it.
        int[] type = {0};
        CommonUtil.getInstance().initConfig(new MessageCallback<Integer, String>() {
            @Override
            public void success(Integer t) {
                type[0] = t;
            }

            @Override
            public void fail(String s) {
                type[0] = -1;
            }
        });
        waitFor(() -> type[0] != 0);
        assertEquals(3, type[0]);
        assertEquals(3, SystemUtil.getSharedInt("loginType", 0));
        assertTrue(SystemUtil.getSharedBoolean("zfbLogin", false));
        assertEquals("0", pref("registApply"));
        assertFalse(SystemUtil.getSharedBoolean("replace", true));
        assertTrue(SystemUtil.getSharedBoolean("forwordIndex", false));
        assertTrue(SystemUtil.getSharedBoolean("newXinAn", false));
        // The server now says N, but with the argument 999 initConfig fails (-1) and loginType
        // keeps 3, so a failed call leaves the stored value in place.
        server.setConfig("001", "isNoUserNameRegister", "N");
        type[0] = 0;
        CommonUtil.getInstance().initConfig("999", new MessageCallback<Integer, String>() {
            @Override
            public void success(Integer t) {
                type[0] = t;
            }

            @Override
            public void fail(String s) {
                type[0] = -1;
            }
        });
        waitFor(() -> type[0] != 0);
        assertEquals(-1, type[0]);
        assertEquals(3, SystemUtil.getSharedInt("loginType", 0));
    }
}
