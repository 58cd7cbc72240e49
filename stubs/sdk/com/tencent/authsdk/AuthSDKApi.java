// Stand-in for the Tencent face-check service: no face check here; it answers with the server-issued
// signature as the token, which the app posts to its server (Api.TENCETN_CER_INFO) to decide.
package com.tencent.authsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.authsdk.callback.IdentityCallback;

public class AuthSDKApi {

    public static void startMainPage(Activity activity, AuthConfig config, final IdentityCallback callback) {
        boolean ok = !TextUtils.isEmpty(config.appId) && !TextUtils.isEmpty(config.signature);
        final Intent result = new Intent().putExtra("extra_identity_status", ok);
        if (ok) {
            result.putExtra("extra_token", config.signature);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onIdentityResult(result));
    }
}
