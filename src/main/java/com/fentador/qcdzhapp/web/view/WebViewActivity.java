package com.fentador.qcdzhapp.web.view;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.bean.Constant;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.pdfsign.view.PdfSignPreviewActivity;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.web.callback.WebViewCallback;
import com.fentador.qcdzhapp.web.mode.WebModel;
import com.fentador.qcdzhapp.web.mode.WebModelImpl;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 业务办理网页：拦截 qcdzh:// 链接（PDF预览签名、登录），并向网页提供 qcdzh 接口（文件上传、本地数据查询）
 */
public class WebViewActivity extends BaseActivity {

    /** 网页的文件选择 */
    public static final int CHOOSER_CODE = 200;
    /** 接口上传文件的选择 */
    public static final int UPLOAD_CODE = 201;
    /** PDF预览签名 */
    public static final int PDF_CODE = 300;

    private WebView webView;
    private TextView tvTitle;
    private View progressBar;
    private final WebModel model = new WebModelImpl();
    /**
     * Set in onShowFileChooser and kept until onActivityResult delivers the picked URIs to it,
     * then cleared.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Holds the page's upload parameters only while the chooser opened by upLoadFile is showing; a
     * non-null value is what lets onActivityResult start the upload.
     */
    private HashMap<String, String> uploadParams;

    @Override
    protected int setViewId() {
        return R.layout.activity_web;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void initView() {
        webView = findViewById(R.id.webView);
        tvTitle = findViewById(R.id.tv_title);
        progressBar = findViewById(R.id.progress_bar);
        View status = findViewById(R.id.view);
        // Sizes the placeholder view to the status bar height so the title bar sits below it.
        ViewGroup.LayoutParams lp = status.getLayoutParams();
        lp.height = BaseUtil.getInstance().getStatusBarHeight(this);
        status.setLayoutParams(lp);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        new File(Constant.DATABASE_PATH).mkdirs();
        // JavaScript is needed for the qcdzh bridge and for the page's upLoadResult callback.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar width is progress as a fraction of the web view width; for example, 40
                // on a 1080 px view gives 432 px. At 100 the bar collapses to zero.
                setProgressBar(newProgress == 100 ? 0 : newProgress / 100f);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                tvTitle.setText(title);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Returning true commits the app to answering the callback; onActivityResult
                // answers it with the picked URIs or null.
                fileCallback = callback;
                openChooser(CHOOSER_CODE);
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                ToastUtil.getInstance().showMsg(message);
                // Shows the text as a toast and cancels the result at once, so the page's alert
                // call returns without a dialog.
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Back and outside taps can't close the dialog, so the page's confirm call is
                // answered by a button: true for 确定 and false for 取消.
                new AlertDialog.Builder(WebViewActivity.this).setTitle("提示").setMessage(message).setCancelable(false)
                        .setPositiveButton("确定", (d, w) -> result.confirm())
                        .setNegativeButton("取消", (d, w) -> result.cancel()).show();
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // openLink returns false for any non-qcdzh scheme, so the web view loads those
                // URLs itself.
                return openLink(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setProgressBar(0);
                tvTitle.setText(view.getTitle());
            }
        });
        // Exposes JsBridge to the page as window.qcdzh; script can call only its
        // @JavascriptInterface methods.
        webView.addJavascriptInterface(new JsBridge(), "qcdzh");
        webView.loadUrl(AppUtils.getInstance().getAppserver(Config.AREA) + Api.PROJECT_NAME + "/web/index.action");
    }

    /**
     * 处理网页中的应用链接 qcdzh://
     */
    private boolean openLink(String url) {
        LogUtil.e("访问的Url: " + url);
        Uri uri = Uri.parse(url);
        if (!"qcdzh".equals(uri.getScheme())) {
            return false;
        }
        // Copies query parameters into string pairs; for a repeated key, getQueryParameter keeps
        // the first value.
        HashMap<String, String> map = new HashMap<>();
        for (String key : uri.getQueryParameterNames()) {
            map.put(key, uri.getQueryParameter(key));
        }
        if ("pdfsign".equals(uri.getHost())) {
            Intent intent = new Intent(this, PdfSignPreviewActivity.class);
            intent.putExtra("map", map);
            intent.putExtra("busiType", map.get("busiType"));
            intent.putExtra("tag", TextUtils.isEmpty(map.get("tag")) ? null : map.get("tag"));
            startActivityForResult(intent, PDF_CODE);
        } else if ("login".equals(uri.getHost())) {
            CommonUtil.getInstance().login(this, map.get("busiType"));
        } else {
            ToastUtil.getInstance().showMsg("暂不支持该操作");
        }
        // Returns true for every qcdzh link, handled or not, so the web view never tries to load
        // the custom scheme.
        return true;
    }

    /**
     * 网页调用的本地接口
     */
    public class JsBridge {

        /**
         * 上传文件，结果回调网页的 upLoadResult(body)
         */
        @JavascriptInterface
        public void upLoadFile(String json) {
            // Bridge calls arrive on a web view background thread, so the JSON is parsed here and
            // the field and activity work moves to the main thread.
            HashMap<String, String> params = toMap(json);
            runOnUiThread(() -> {
                List<String> paths = model.fileSelect();
                // Paths the model already has are uploaded directly; otherwise the params wait in
                // uploadParams while the chooser is open.
                if (paths != null && !paths.isEmpty()) {
                    upLoad(new ArrayList<>(paths), params);
                } else {
                    uploadParams = params;
                    openChooser(UPLOAD_CODE);
                }
            });
        }

        /**
         * 查询本地数据库
         */
        @JavascriptInterface
        public String queryDataBase(String json) {
            // Runs synchronously on the bridge thread; the page receives the returned JSON text as
            // the call's value.
            return model.queryDataBase(toMap(json));
        }
    }

    /**
     * Flattens a JSON object into string pairs, and getString turns numbers and booleans into
     * text. A parse failure is logged and returns whatever was added so far, which is empty when
     * the text is not a JSON object.
     */
    private static HashMap<String, String> toMap(String json) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(json);
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, obj.getString(key));
            }
        } catch (Exception e) {
            LogUtil.e("参数解析失败：" + json);
        }
        return map;
    }

    private void upLoad(ArrayList<String> paths, HashMap<String, String> params) {
        model.fileUpLoad(this, paths, params, new WebViewCallback() {
            @Override
            public void upLoadSuccess(String responseBody) {
                // The body becomes a JSON string literal before it is put into script, so quotes
                // or line breaks stay inside the argument; for example, {"a":1} becomes
                // upLoadResult("{\"a\":1}").
                webView.evaluateJavascript("upLoadResult(" + JSONObject.quote(responseBody) + ")", null);
            }

            @Override
            public void upLoadFail(String msg) {
                // A failure only shows a toast; the page's upLoadResult is not called.
                ToastUtil.getInstance().showMsg(msg);
            }
        });
    }

    /**
     * 打开文件选择
     */
    private void openChooser(int requestCode) {
        // Allows any openable file type and several files at once; the request code tells
        // onActivityResult whether to answer a page file input or start an upload.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "选择文件"), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The PDF result is handled first and then returns, so it never reaches the chooser
        // branches below.
        if (requestCode == PDF_CODE) {
            String url = data == null ? null : data.getStringExtra("url");
            if (resultCode == RESULT_OK && url != null) {
                // A relative URL gets the Config.AREA server address in front of it; anything
                // starting with http, https included, loads as it is.
                webView.loadUrl(url.startsWith("http") ? url : AppUtils.getInstance().getAppserver(Config.AREA) + url);
            }
            return;
        }
        // A cancelled pick leaves the list empty. Multiple selections arrive as ClipData, and
        // getData is read only when there is no ClipData.
        List<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
            if (clip == null && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (requestCode == CHOOSER_CODE && fileCallback != null) {
            // An empty pick is passed as null, which the web view takes as a cancel; the callback
            // is then cleared so a later file input gets a fresh one.
            fileCallback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
            fileCallback = null;
        } else if (requestCode == UPLOAD_CODE && uploadParams != null) {
            ArrayList<String> paths = new ArrayList<>();
            for (Uri uri : uris) {
                // URIs that can't become a local path are dropped instead of failing the whole
                // upload.
                String path = toPath(uri);
                if (path != null) {
                    paths.add(path);
                }
            }
            if (paths.isEmpty()) {
                ToastUtil.getInstance().showMsg("未选择文件");
            } else {
                upLoad(paths, uploadParams);
            }
            // Cleared whether or not an upload started, so a later stray UPLOAD_CODE result does
            // nothing.
            uploadParams = null;
        }
    }

    /**
     * 选择的文件的本地路径（content:// 复制到缓存目录）
     */
    private String toPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The timestamp prefix keeps repeated picks of the same name apart in the cache directory.
        File file = new File(getCacheDir(), "upload_" + System.currentTimeMillis() + "_" + uri.getLastPathSegment());
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.e("文件读取失败：" + e.getMessage());
            return null;
        }
    }

    private void setProgressBar(float progress) {
        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        params.width = (int) (webView.getWidth() * progress);
        progressBar.setLayoutParams(params);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key steps back through the page history before it closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The title bar's back icon calls this method, so it follows the same history-first rule.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }
}
