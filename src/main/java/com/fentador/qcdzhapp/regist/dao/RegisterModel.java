/*
 * Sends a user-registration request: loadRegister puts the seven form values into a map under the
 * server's field names and posts them through AppUtils.doVolley to the URL looked up by key
 * "yhzc". It then turns the Handler reply into exactly one call on the MessageCallback.
 */
package com.fentador.qcdzhapp.regist.dao;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.fentador.qcdzhapp.bean.BaseInfo;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.utils.AppUtils;

import java.util.HashMap;

/**
 * 注册model
 */

public class RegisterModel {

    @SuppressLint("HandlerLeak")
    public void loadRegister(String name, String pwd, String verificationCode, String email, String nameInCA
            , String cerNo, String phone, final MessageCallback<String, String> callback) {
        String url = AppUtils.getInstance().getUrl("yhzc");
        HashMap<String, String> params = new HashMap<>(7);
        params.put("username", name);
        params.put("password", pwd);
        params.put("agentName", nameInCA);
        params.put("agentCerNo", cerNo);
        params.put("phone", phone);
        params.put("email", email);
        params.put("phoneCode", verificationCode);
        AppUtils.getInstance().doVolley(url, params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A message whose what is not 1 is reported as a network failure with a fixed
                // text. Otherwise the "value" string is parsed as BaseInfo JSON, and its success
                // flag picks success or fail, each carrying the server's msg.
                if (msg.what != 1) {
                    callback.fail("网络异常");
                } else {
                    String value = msg.getData().getString("value");
                    BaseInfo baseInfo = new Gson().fromJson(value, BaseInfo.class);
                    if (baseInfo.isSuccess()) {
                        callback.success(baseInfo.getMsg());
                    } else {
                        callback.fail(baseInfo.getMsg());
                    }
                }
            }
        });
    }

}
