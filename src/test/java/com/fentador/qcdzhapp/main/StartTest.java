/*
 * Checks the app's startup and networking against the stub server that AppTest provides. One test
 * starts MainActivity, waits for the area config it fetches to reach shared preferences, and
 * checks that the manifest's view filter accepts only share.action links. The other sends a
 * request through AppUtils.doVolley and reads the answer the Handler receives.
 */
package com.fentador.qcdzhapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import android.widget.TextView;

import com.fentador.qcdzhapp.AppTest;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.SystemUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

/** The app's own infrastructure against the stub server. */
public class StartTest extends AppTest {

    @Test
    public void mainActivityStartsAndLoadsTheAreaConfig() {
        // A "N" for forwordNoIndex is expected to be stored as forwordIndex true (see the
        // assertion below).
        server.setConfig("001", "forwordNoIndex", "N");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("企业登记电子签名", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("扫一扫", ((TextView) main.findViewById(R.id.btn_scan)).getText().toString());
        // The config arrives asynchronously, so without this wait the preference checks below
        // would race the request.
        waitFor(() -> SystemUtil.getSharedString("config") != null);
        assertEquals("001", SystemUtil.getSharedString("areaCode"));
        assertTrue(SystemUtil.getSharedBoolean("forwordIndex", false));
        assertEquals(1, SystemUtil.getSharedInt("loginType", 0));
        // the share-link filter takes .../sign/share.action on any server and no other web address
        PackageManager pm = main.getPackageManager();
        assertEquals(1, pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("https://reg.example/qcdzh/sign/share.action?x")), 0).size());
        assertTrue(pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("https://reg.example/qcdzh/web/index.action")), 0).isEmpty());
    }

    @Test
    public void doVolleyAnswersOnTheHandler() throws Exception {
        // A one-element array lets the anonymous Handler write the result into a final local.
        final Message[] answer = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The Looper recycles the message after dispatch, so a copy is kept.
                answer[0] = Message.obtain(msg);
            }
        };
        HashMap<String, String> params = new HashMap<>();
        params.put("tag", "tag");
        AppUtils.getInstance().doVolley(AppUtils.getInstance().getUrl("HQPZX"), params, handler);
        waitFor(() -> answer[0] != null);
        assertEquals(1, answer[0].what);
        // The response body arrives as a JSON string under the "value" key of the message's data
        // Bundle.
        JSONObject body = new JSONObject(answer[0].getData().getString("value"));
        assertTrue(body.getBoolean("success"));
        assertEquals("1", body.getJSONObject("sysConstants").getString("registApply"));
    }
}
