// Stand-in for the BJCA Signet SDK's result dispatcher: hands a Signet result intent to the
// activity's SignetCallBack methods; null or foreign intents are ignored.
package cn.org.bjca.signet.sdk;

import android.app.Activity;
import android.content.Intent;

public class MessageControler {

    public static void messageHandle(Activity activity, Intent data) {
        if (data == null || !SignetSDKInstance.ACTION.equals(data.getAction()) || !(activity instanceof SignetCallBack)) {
            return;
        }
        SignetCallBack cb = (SignetCallBack) activity;
        ResultEntity r = new ResultEntity(data.getStringExtra("status"), data.getStringExtra("msspID"), data.getStringExtra("msg"));
        String type = data.getStringExtra("type");
        if ("register".equals(type)) {
            cb.registerCallBack(r);
        } else if ("findBack".equals(type)) {
            cb.findBackUserCallBack(r);
        } else if ("signData".equals(type)) {
            cb.signDataCallBack(r);
        } else if ("signDocu".equals(type)) {
            cb.signDocuCallBack(r);
        }
    }
}
