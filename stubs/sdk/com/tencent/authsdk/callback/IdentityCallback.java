// Stand-in for the Tencent face-check SDK result callback.
package com.tencent.authsdk.callback;

import android.content.Intent;

public interface IdentityCallback {
    /** extra_identity_status (boolean)、extra_token (String) */
    void onIdentityResult(Intent intent);
}
