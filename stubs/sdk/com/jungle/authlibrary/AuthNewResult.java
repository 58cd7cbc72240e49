// Stand-in for the Nanning face-check service: no face check here; it answers with the name, ID
// number and phone it was given, so the app's own comparison and server decide.
package com.jungle.authlibrary;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthNewResult {
    private static AuthNewResult instance;

    public static synchronized AuthNewResult getInstance() {
        if (instance == null) {
            instance = new AuthNewResult();
        }
        return instance;
    }

    public void startAuth(Activity activity, String idCardNumber, String userName, String phone, String password, final AuthCallback callback) throws JSONException {
        final JSONObject r = new JSONObject();
        if (TextUtils.isEmpty(idCardNumber) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            r.put("State", 1).put("Msg", "认证信息不完整");
        } else {
            JSONObject c = new JSONObject().put("LZZT", "1").put("name", userName).put("ID", idCardNumber)
                    .put("Mobile", phone == null ? "" : phone).put("frontpic", "").put("backpic", "");
            r.put("State", 0).put("Msg", "认证成功").put("Content", c.toString());
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(r.toString()));
    }
}
