// Stand-in for the Alipay sign-in SDK: authorises at once; the auth_code is taken from the orderInfo
// the server issued (its auth_code, else target_id, else a hash of it).
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class AuthTask {

    public AuthTask(Activity activity) {
    }

    /**
     * Returns success at once, ignoring the activity and showLoading; the Alipay SDK's authV2
     * instead blocks while the user authorises in Alipay.
     */
    public Map<String, String> authV2(String orderInfo, boolean showLoading) {
        Map<String, String> map = new HashMap<>();
        if (orderInfo == null || orderInfo.isEmpty()) {
            map.put("resultStatus", "4000");
            map.put("result", "");
            map.put("memo", "参数错误");
            return map;
        }
        Uri u = Uri.parse("x:/?" + orderInfo);
        String code = u.getQueryParameter("auth_code");
        if (code == null) {
            code = u.getQueryParameter("target_id");
        }
        if (code == null) {
            try {
                byte[] h = MessageDigest.getInstance("SHA-1").digest(orderInfo.getBytes(StandardCharsets.UTF_8));
                code = String.format("%040x", new BigInteger(1, h));
            } catch (Exception e) {
                code = Integer.toHexString(orderInfo.hashCode());
            }
        }
        map.put("resultStatus", "9000");
        map.put("result", "success=true&result_code=200&auth_code=" + code + "&user_id=" + code);
        map.put("memo", "");
        return map;
    }
}
