/*
 * Sends login SMS codes and performs SMS login, reporting through MessageCallback. sendMsg posts
 * the phone or certificate number. When the server answers that several accounts match, sendMsg
 * reports that text, shows LoginUtil's chooser and sends again through sendMsgToUser with the
 * chosen username. login posts the code, and loginResult, which LoginPresenter also calls, parses
 * the reply and saves the session values to shared preferences.
 */
package com.fentador.qcdzhapp.login.dao;

import android.content.Context;
import android.os.Handler;

import com.fentador.qcdzhapp.bean.UserBean;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.login.util.LoginUtil;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 短信验证码登录（手机号或证件号）
 */
public class LoginModelHeNan {

    /**
     * 发送登录短信。回调“短信发送成功”；一个号码对应多个账号时先回调“请选择登录用户”，
     * 用户选定后重新发送，再回调选中的用户名
     */
    public static void sendMsg(final Context context, String type, final String phoneOrId, final MessageCallback<String, String> callback) {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("phoneOrId", phoneOrId);
        // The Handler callback returns true to mark the message handled; any what other than 1 is
        // reported as a network failure.
        AppUtils.getInstance().doVolley(AppUtils.getInstance().getUrl("smsLoginCode"), map, new Handler(msg -> {
            String value = msg.getData().getString("value");
            LogUtil.e("登录短信返回值：" + value);
            if (msg.what != 1) {
                callback.fail("网络异常，短信发送失败");
                return true;
            }
            try {
                JSONObject json = new JSONObject(value);
                String info = json.optString("msg", "短信发送失败");
                // A reply with success false and msg exactly 请选择登录用户 is the account-choice case
                // below; any other failure passes msg to fail.
                if (json.optBoolean("success", false)) {
                    callback.success(info);
                } else if ("请选择登录用户".equals(info)) {
                    JSONArray array = json.optJSONArray("usernames");
                    List<String> names = new ArrayList<>();
                    // A missing usernames array leaves the list empty, so the chooser shows no
                    // names and can only be cancelled.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        names.add(array.getString(i));
                    }
                    // The caller hears success twice in this path: now with this prompt text, and
                    // later with the username once the chosen account's SMS is sent.
                    callback.success(info);
                    LoginUtil.getInstance().selectUser(context, names, new MessageCallback<String, String>() {
                        @Override
                        public void success(String username) {
                            // With usernames ["a","b"], choosing "b" posts phoneOrId together with
                            // username "b"; a failed second request or a cancelled chooser reaches
                            // callback.fail.
                            sendMsgToUser(phoneOrId, username, callback);
                        }

                        @Override
                        public void fail(String s) {
                            callback.fail(s);
                        }
                    });
                } else {
                    callback.fail(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.fail("数据异常");
            }
            return true;
        }));
    }

    /**
     * 向选中的用户发送短信，成功回调用户名
     */
    private static void sendMsgToUser(String phoneOrId, String username, final MessageCallback<String, String> callback) {
        HashMap<String, String> map = new HashMap<>(2);
        map.put("phoneOrId", phoneOrId);
        map.put("username", username);
        AppUtils.getInstance().doVolley(AppUtils.getInstance().getUrl("smsLoginCode"), map, new Handler(msg -> {
            String value = msg.getData().getString("value");
            if (msg.what != 1) {
                callback.fail("网络异常，短信发送失败");
                return true;
            }
            try {
                JSONObject json = new JSONObject(value);
                if (json.optBoolean("success", false)) {
                    // Falls back to the chosen name when the reply carries no username.
                    callback.success(json.optString("username", username));
                } else {
                    callback.fail(json.optString("msg", "短信发送失败"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.fail("数据异常");
            }
            return true;
        }));
    }

    /**
     * 短信登录：type "1" 手机号或证件号，"2" 用户名；成功后保存登录信息
     */
    public static void login(String type, String loginName, String smsCode, final MessageCallback<String, String> callback) {
        HashMap<String, String> map = new HashMap<>(3);
        map.put("type", type);
        map.put("loginName", loginName);
        map.put("code", smsCode);
        AppUtils.getInstance().doVolley(AppUtils.getInstance().getUrl("smsLogin"), map, new Handler(msg -> {
            // Shared with LoginPresenter's account login, so both paths parse and save the reply
            // the same way.
            loginResult(msg.what, msg.getData().getString("value"), callback);
            return true;
        }));
    }

    /**
     * 处理登录返回值：成功时保存 user、token、entName、userName、userNumber、flowTypeSign
     */
    static void loginResult(int what, String value, MessageCallback<String, String> callback) {
        LogUtil.e("登录返回值：" + value);
        if (what != 1) {
            callback.fail("网络异常，请稍后再试");
            return;
        }
        try {
            JSONObject json = new JSONObject(value);
            if (json.optBoolean("success", false)) {
                // entUser is kept as raw JSON text under "user" and is also parsed into
                // EntUserBean for userName and userNumber.
                String entUser = json.optString("entUser");
                Gson gson = new Gson();
                UserBean userBean = gson.fromJson(value, UserBean.class);
                UserBean.EntUserBean entUserBean = gson.fromJson(entUser, UserBean.EntUserBean.class);
                // Values are written one at a time, so an exception part way leaves the keys
                // already written in place and reports 数据异常.
                SystemUtil.setSharedString("user", entUser);
                SystemUtil.setSharedString("token", userBean.getToken());
                SystemUtil.setSharedString("entName", userBean.getEntName());
                SystemUtil.setSharedString("userName", entUserBean.getElename());
                SystemUtil.setSharedString("userNumber", entUserBean.getElepapernumber());
                SystemUtil.setSharedString("flowTypeSign", userBean.getFlowTypeSign());
                callback.success(json.optString("msg", "登录成功"));
            } else {
                callback.fail(json.optString("msg", "登录失败,请稍后再试"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.fail("数据异常");
        }
    }
}
