/*
 * Home screen that routes to the login, business, version and scanning screens, and opens shared
 * signing links. initView saves the default server address if none is stored and wires the
 * buttons. initData loads the configuration through CommonUtil and then checks the launch intent
 * for a link, whether loading succeeded or failed. A new intent that arrives while the screen
 * exists goes through the same check. A link's query is decoded into a map and passed as extras to
 * one of two signing screens, chosen by a saved preference.
 */
package com.fentador.qcdzhapp.main.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.TextView;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.login.view.LoginActivity2;
import com.fentador.qcdzhapp.pdfsign.view.SignForwardActivity;
import com.fentador.qcdzhapp.pdfsign.view.SignForwardNoIndexActivity;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.EncodeUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.version.VersionActivity;
import com.fentador.qcdzhapp.web.view.UpLoadWebView;
import com.fentador.qcdzhapp.web.view.WebViewActivity;

import java.util.HashMap;

/**
 * 首页：登录、业务办理、扫一扫、版本，以及打开分享的签名链接
 */
public class MainActivity extends BaseActivity {

    /** 扫码请求 */
    public static final int SCAN_REQUEST = 1;

    @Override
    protected int setViewId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.app_name);
        // Only a missing value is replaced, so a server address saved earlier survives restarts.
        if (SystemUtil.getSharedString("serverUrl") == null) {
            SystemUtil.setSharedString("serverUrl", Config.SERVER_URL);
        }
        findViewById(R.id.btn_login).setOnClickListener(v -> CommonUtil.getInstance().login(this, null));
        findViewById(R.id.btn_sms_login).setOnClickListener(v -> startActivity(new Intent(this, LoginActivity2.class)));
        findViewById(R.id.btn_business).setOnClickListener(v -> startActivity(new Intent(this, WebViewActivity.class)));
        findViewById(R.id.btn_version).setOnClickListener(v -> startActivity(new Intent(this, VersionActivity.class)));
        findViewById(R.id.btn_scan).setOnClickListener(v -> {
            try {
                // Needs an installed app that answers the ZXing SCAN action; the reply comes back
                // through onActivityResult.
                startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN_REQUEST);
            } catch (ActivityNotFoundException e) {
                ToastUtil.getInstance().showMsg("未找到扫码程序");
            }
        });
    }

    @Override
    protected void initData() {
        CommonUtil.getInstance().initConfig(new MessageCallback<Integer, String>() {
            @Override
            public void success(Integer loginType) {
                LogUtil.e("配置加载完成，登录方式：" + loginType);
                openSignLink(getIntent());
            }

            @Override
            public void fail(String s) {
                ToastUtil.getInstance().showMsg(s);
                // The link is still opened when loading the configuration fails.
                openSignLink(getIntent());
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the new link rather than the launch intent.
        setIntent(intent);
        openSignLink(intent);
    }

    /**
     * 打开分享的签名链接
     */
    private void openSignLink(Intent intent) {
        Uri uri = intent.getData();
        // Only VIEW intents with a query string qualify; anything else is ignored silently.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || uri == null || uri.getEncodedQuery() == null) {
            return;
        }
        // Clearing the data first means any later pass over the same intent finds no link and does
        // not open the signing screen again.
        intent.setData(null);
        try {
            // The query is URL-decoded, passed to EncodeUtil.desDecode and split into a map by
            // contentToMap; a failure at any step shows 签名链接无效.
            HashMap<String, String> map = AppUtils.getInstance().contentToMap(EncodeUtil.desDecode(Uri.decode(uri.getEncodedQuery())));
            // The forwordIndex preference, false by default, selects SignForwardActivity when true
            // and SignForwardNoIndexActivity otherwise.
            Intent sign = new Intent(this, SystemUtil.getSharedBoolean("forwordIndex", false)
                    ? SignForwardActivity.class : SignForwardNoIndexActivity.class);
            sign.putExtra("areaCode", map.get("areaCode"));
            // The link's signCerNo is passed on under the name cerNo.
            sign.putExtra("cerNo", map.get("signCerNo"));
            sign.putExtra("busiId", map.get("busiId"));
            sign.putExtra("busiType", map.get("busiType"));
            // An empty tag is sent as null, so the target sees no tag.
            sign.putExtra("tag", TextUtils.isEmpty(map.get("tag")) ? null : map.get("tag"));
            sign.putExtra("pdfFlag", map.get("pdfFlag"));
            sign.putExtra("pdfCode", map.get("pdfCode"));
            startActivity(sign);
        } catch (Exception e) {
            ToastUtil.getInstance().showMsg("签名链接无效");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, UpLoadWebView.class);
            // The scanned text goes to UpLoadWebView as its content extra.
            intent.putExtra("content", data.getStringExtra("SCAN_RESULT"));
            startActivity(intent);
        }
    }
}
