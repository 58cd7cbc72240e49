/*
 * Asks the server to render a name-stamp image for a signer and saves it as a PNG file.
 * createSignPic posts the certificate number and name to signPic.action, decodes the Base64 pic
 * field of a successful reply, writes it under dir and reports the file name through the callback.
 * Every failure goes to callback.fail instead.
 */
package com.fentador.qcdzhapp.old;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.LogUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * 签名图片工具：由服务器生成签名人的姓名章图片
 */
public class SignUtils {

    private static SignUtils util;

    private SignUtils() {
    }

    /**
     * Lazily created shared instance.
     */
    public static synchronized SignUtils getInstance(Context context) {
        if (util == null) {
            util = new SignUtils();
        }
        return util;
    }

    /**
     * 生成签名图片，保存到 dir 下，成功时回调文件名
     *
     * @param appServer 服务器地址
     */
    @SuppressLint("HandlerLeak")
    public void createSignPic(String appServer, final String dir, final String cerNo, String userName,
                              final MessageCallback<String, String> callback) {
        String url = appServer + Api.PROJECT_NAME + "/app/signPic.action?area=" + Config.AREA;
        HashMap<String, String> map = new HashMap<>();
        map.put("cerNo", cerNo);
        map.put("userName", userName);
        // what 1 marks a delivered response; anything else is reported as a failure to fetch the
        // image.
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String value = msg.getData().getString("value");
                if (msg.what != 1) {
                    callback.fail("获取签名图片失败");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(value);
                    // A reply without success true reports the server's msg, or a default text
                    // when msg is absent.
                    if (!json.optBoolean("success")) {
                        callback.fail(json.optString("msg", "获取签名图片失败"));
                        return;
                    }
                    // A missing pic field or bad Base64 throws here and ends in the catch below.
                    byte[] pic = Base64.decode(json.getString("pic"), Base64.DEFAULT);
                    File folder = new File(dir);
                    // The return value is not checked; a folder that cannot be created makes the
                    // write below throw.
                    folder.mkdirs();
                    // cerNo "123" gives sign_123.png, and a file of that name from an earlier call
                    // is overwritten.
                    String name = "sign_" + cerNo + ".png";
                    try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                        out.write(pic);
                    }
                    callback.success(name);
                } catch (Exception e) {
                    LogUtil.e("签名图片保存失败：" + e.getMessage());
                    callback.fail("签名图片保存失败");
                }
            }
        });
    }
}
