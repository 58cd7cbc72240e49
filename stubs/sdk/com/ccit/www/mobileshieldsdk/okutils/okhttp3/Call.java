// Stand-in for the okhttp3 Call bundled (repackaged) in the CCIT SDK; wraps the served okhttp3.Call.
package com.ccit.www.mobileshieldsdk.okutils.okhttp3;

public class Call {
    private final okhttp3.Call raw;

    public Call(okhttp3.Call raw) {
        this.raw = raw;
    }

    public void cancel() {
        raw.cancel();
    }
}
