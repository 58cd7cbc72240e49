/*
 * Robolectric tests that start from the main screen's buttons and check the business web page and
 * the version page. open() clicks a button, checks which activity the resulting intent targets,
 * and builds that activity from the same intent. The web tests drive the WebView's URL
 * interception and the JavaScript bridge object, which they call by reflection. The version test
 * walks through the update flow: a toast, a dialog, the unknown-sources settings screen and the
 * install intent. All tests share the inherited server and waitFor, and setVersion changes what
 * the server reports before a click.
 */
package com.fentador.qcdzhapp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentador.qcdzhapp.AppTest;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.pdfsign.view.PdfSignPreviewActivity;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.version.VersionActivity;
import com.fentador.qcdzhapp.web.view.WebViewActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 业务网页（WebViewActivity 与其网页接口）与版本页 */
public class WebPagesTest extends AppTest {

    /** 从首页的按钮打开 cls 对应的页面 */
    private <T extends Activity> T open(int button, Class<T> cls) {
        // setupActivity runs MainActivity through create, start and resume, so its buttons are
        // wired before the click.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, and building the activity from
        // that same intent gives it every extra MainActivity set.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static Object call(Object bridge, String method, String json) throws Exception {
        // getMethod finds only public methods taking exactly one String, so a missing bridge
        // method fails with NoSuchMethodException, and an exception thrown inside it arrives
        // wrapped by invoke.
        Method m = bridge.getClass().getMethod(method, String.class);
        return m.invoke(bridge, json);
    }

    @Test
    public void homePageLinksAndPdfUrlLoadedBack() throws Exception {
        WebViewActivity web = open(R.id.btn_business, WebViewActivity.class);
        WebView webView = web.findViewById(R.id.webView);
        ShadowWebView sw = shadowOf(webView);
        String home = server.url() + "/qcdzh/web/index.action";
        // The first page the activity loads must be index.action under the test server's base URL.
        assertEquals(home, sw.getLastLoadedUrl());
        // 首页中的 PDF 签名链接
        String page;
        // ShadowWebView renders no content, so the test fetches the same page over HTTP to find
        // links in it.
        try (InputStream in = new URL(home).openStream()) {
            // The \A delimiter makes the whole stream a single token; an empty response would make
            // next() throw.
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        Matcher m = Pattern.compile("qcdzh://pdfsign\\?[^\"']+").matcher(page);
        assertTrue(page, m.find());
        // Attributes in HTML escape & as &amp;, so "a=1&amp;b=2" becomes "a=1&b=2" and Uri can
        // read both query parameters.
        String link = m.group().replace("&amp;", "&");
        // true means the client handled the link itself and the WebView does not navigate.
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        Intent pdf = shadowOf(web).getNextStartedActivity();
        assertEquals(PdfSignPreviewActivity.class.getName(), pdf.getComponent().getClassName());
        HashMap<?, ?> map = (HashMap<?, ?>) pdf.getSerializableExtra("map");
        Uri uri = Uri.parse(link);
        assertEquals(uri.getQueryParameter("uploadUrl"), map.get("uploadUrl"));
        assertEquals(uri.getQueryParameter("busiType"), pdf.getStringExtra("busiType"));
        shadowOf(web).receiveResult(pdf, Activity.RESULT_OK, new Intent().putExtra("url", "/qcdzh/web/done.action"));
        assertEquals(server.url() + "/qcdzh/web/done.action", sw.getLastLoadedUrl());
        // 登录链接、普通链接
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(webView, "qcdzh://login?busiType=07"));
        Intent login = shadowOf(web).getNextStartedActivity();
        assertTrue(login.getComponent().getClassName().contains("LoginActivity"));
        assertEquals("07", login.getStringExtra("busiType"));
        assertNotNull(login.getStringExtra("web"));
        // A plain http link returns false, leaving the WebView to load it.
        assertFalse(sw.getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/qcdzh/web/list.action"));
    }

    @Test
    public void pageUploadsFileAndQueriesLocalData() throws Exception {
        WebViewActivity web = open(R.id.btn_business, WebViewActivity.class);
        WebView webView = web.findViewById(R.id.webView);
        Object bridge = shadowOf(webView).getJavascriptInterface("qcdzh");
        // 上传：选择文件后上传，结果交给网页的 upLoadResult
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "license.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("营业执照".getBytes("UTF-8"));
        }
        // The chooser starts asynchronously, so peek polls without consuming it, and the next line
        // takes it.
        call(bridge, "upLoadFile", "{\"uploadUrl\":\"/reg/ruleUploadPersonAjax.action\",\"busiId\":\"B100\"}");
        waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(web).getNextStartedActivity();
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The upload result reaches the page through evaluateJavascript; only the callback name at
        // its start is checked.
        waitFor(() -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("upLoadResult("));
        // 查询：无筛选列、有筛选列、缺表名、没有的表、不合法的列名
        JSONArray all = new JSONArray((String) call(bridge, "queryDataBase",
                "{\"table\":\"dict\",\"itemName\":\"name\",\"controllerName\":\"code\",\"method\":\"queryDataBase\"}"));
        // Without filter keys all 8 dict rows come back, each holding just the two named columns;
        // table, itemName, controllerName and method are not treated as filters.
        assertEquals(8, all.length());
        assertEquals(2, all.getJSONObject(0).length());
        JSONArray some = new JSONArray((String) call(bridge, "queryDataBase",
                "{\"table\":\"dict\",\"itemName\":\"name\",\"controllerName\":\"code\",\"parent\":\"410100\"}"));
        // parent=410100 narrows the rows to 2, and the first is 中原区.
        assertEquals(2, some.length());
        assertEquals("中原区", some.getJSONObject(0).getString("name"));
        assertEquals(3, new JSONArray((String) call(bridge, "queryDataBase", "{\"table\":\"dict\",\"type\":\"certType\"}")).length());
        assertTrue(((String) call(bridge, "queryDataBase", "{\"itemName\":\"name\"}")).contains("表名缺失"));
        assertTrue(((String) call(bridge, "queryDataBase", "{\"table\":\"dict_none\"}")).contains("表不存在"));
        // A key that is not a plain column name is rejected with an error text instead of being
        // queried.
        assertTrue(((String) call(bridge, "queryDataBase", "{\"table\":\"dict\",\"code or 1\":\"1\"}")).contains("查询条件有误"));
    }

    @Test
    public void versionCurrentAndNewer() {
        VersionActivity ver = open(R.id.btn_version, VersionActivity.class);
        assertEquals("当前版本：1.0", ((TextView) ver.findViewById(R.id.tv_version)).getText().toString());
        // 当前已是最新
        setVersion(1, "1.0");
        // The server reports the installed version here, 1 / "1.0", so the check ends in a toast.
        ver.findViewById(R.id.ll_version).performClick();
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // 有新版本：下载、申请安装权限、安装
        setVersion(2, "2.0");
        ver.findViewById(R.id.ll_version).performClick();
        // With 2 / "2.0" on the server, a dialog offers the update; its positive button starts the
        // download.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The array lets the lambda set the intent. Each poll consumes an intent, so intents with
        // other actions are dropped until the settings one arrives.
        Intent[] settings = new Intent[1];
        waitFor(() -> (settings[0] = shadowOf(ver).getNextStartedActivity()) != null
                && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(settings[0].getAction()));
        // The APK must already be written to SystemUtil.APK_PATH when the app asks for install
        // permission.
        assertTrue(new File(SystemUtil.APK_PATH).length() > 0);
        shadowOf(ver).receiveResult(settings[0], Activity.RESULT_OK, null);
        // The install intent is started from the application rather than the activity, so it is
        // read from the application's shadow.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /**
     * setVersion must run before the click, because the version check reads the server at click
     * time.
     */
    private static void setVersion(int code, String name) {
        server.setVersion(code, name);
    }
}
