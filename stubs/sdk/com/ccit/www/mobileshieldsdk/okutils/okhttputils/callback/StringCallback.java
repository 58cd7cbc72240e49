// Stand-in for the okhttputils StringCallback bundled in the CCIT SDK; called on the main thread.
package com.ccit.www.mobileshieldsdk.okutils.okhttputils.callback;

import com.ccit.www.mobileshieldsdk.okutils.okhttp3.Call;

public abstract class StringCallback {
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
