/*
 * Account login for LoginActivity1. login posts the username, password and SMS code, hands the
 * reply to LoginModelHeNan.loginResult, which saves the session, and then tells the view the
 * outcome. sendMessage asks CommonUtil to send the code. destroy drops the view so that later
 * replies are ignored.
 */
package com.fentador.qcdzhapp.login.dao;

import android.content.Context;
import android.os.Handler;

import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.login.view.LoginActivity1;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.CommonUtil;

import java.util.HashMap;

/**
 * 账号登录：用户名、密码、短信验证码
 */
public class LoginPresenter {

    /**
     * Null after destroy; every callback checks it before touching the screen.
     */
    private LoginActivity1 view;

    public LoginPresenter(LoginActivity1 view) {
        this.view = view;
    }

    /**
     * 登录，成功后保存登录信息
     */
    public void login(Context context, String name, String password, String smsCode) {
        HashMap<String, String> map = new HashMap<>(3);
        // The username and code are trimmed, while the password is sent exactly as typed.
        map.put("username", name.trim());
        map.put("password", password);
        map.put("code", smsCode.trim());
        AppUtils.getInstance().doVolley(AppUtils.getInstance().getUrl("login"), map, new Handler(msg -> {
            LoginModelHeNan.loginResult(msg.what, msg.getData().getString("value"), new MessageCallback<String, String>() {
                @Override
                public void success(String s) {
                    if (view != null) {
                        view.loginSuccess();
                    }
                }

                @Override
                public void fail(String s) {
                    if (view != null) {
                        view.loginFail(s);
                    }
                }
            });
            return true;
        }));
    }

    /**
     * 向账号绑定的手机发送登录短信
     */
    public void sendMessage(String name, String password) {
        CommonUtil.getInstance().sendMessageUsername(name.trim(), password, 2, new MessageCallback<String, String>() {
            @Override
            public void success(String s) {
                if (view != null) {
                    // Success and failure both go to sendMsg, so the view shows the returned text
                    // in either case.
                    view.sendMsg(s);
                }
            }

            @Override
            public void fail(String s) {
                if (view != null) {
                    view.sendMsg(s);
                }
            }
        });
    }

    public void destroy() {
        view = null;
    }
}
