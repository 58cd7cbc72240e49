/*
 * Collects a handwritten signature and submits it so the server can stamp it onto a business PDF.
 * initView reads the caller's extras and fills in a missing server address and pdfFlag. The sign
 * button opens HandWriteActivity, and its result stores the image file name and enables submit.
 * submit makes sure a pdfVersion is known, fetching one through CommonUtil when the caller sent
 * none, and only then calls upload, which posts the extras, the version and the image as Base64. A
 * successful reply finishes with 899, or with 66 when the server will stamp later; back always
 * finishes with RESULT_CANCELED.
 */
package com.fentador.qcdzhapp.certification;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.bean.Constant;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.pdfsign.view.HandWriteActivity;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 手写签名：手写签名图片连同签名位置提交服务器，由服务器盖到业务PDF上。成功返回 899，由服务器后台稍后盖章时返回 66
 */
public class HandSignActivity extends BaseActivity {

    /**
     * Request code that ties the HandWriteActivity result back to onActivityResult.
     */
    private static final int HAND_WRITE_CODE = 888;
    /**
     * Result code handed to the caller when the server reports success without the later flag.
     */
    private static final int SIGN_SUCCESS = 899;
    /** 已提交，由服务器后台完成盖章 */
    private static final int SIGN_LATER = 66;

    private LoadingDialog dialog;
    /**
     * picName stays null until a signature image comes back, and submit cannot be pressed before
     * that.
     */
    private String appServer, busiId, pdfFlag, pdfVersion, picName;
    /**
     * Kept so upload can still copy the launch extras after the round trips through
     * HandWriteActivity and the version lookup.
     */
    private Intent in;

    @Override
    protected int setViewId() {
        return R.layout.activity_hand_sign;
    }

    @Override
    protected void initView() {
        in = getIntent();
        busiId = in.getStringExtra("busiId");
        // 未传入的服务器地址、pdfFlag、pdfVersion 由本页补齐
        appServer = in.getStringExtra("appServer");
        if (TextUtils.isEmpty(appServer)) {
            appServer = AppUtils.getInstance().getAppserver(Config.AREA);
        }
        pdfFlag = in.getStringExtra("pdfFlag");
        if (TextUtils.isEmpty(pdfFlag)) {
            // Any hztzs extra, even an empty one, selects "hztzs"; with neither extra the flag is
            // "sqs".
            pdfFlag = in.getStringExtra("hztzs") != null ? "hztzs" : "sqs";
        }
        pdfVersion = in.getStringExtra("pdfVersion");
        ((TextView) findViewById(R.id.tv_title)).setText("手写签名");
        ((TextView) findViewById(R.id.tv_info)).setText("请" + in.getStringExtra("userName") + "在第"
                + in.getIntExtra("pageIndex", 1) + "页签名处手写签名");
        // Stays disabled until onActivityResult receives a picName, so upload never runs without
        // an image.
        findViewById(R.id.btn_submit).setEnabled(false);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_sign).setOnClickListener(v ->
                startActivityForResult(new Intent(this, HandWriteActivity.class), HAND_WRITE_CODE));
        findViewById(R.id.btn_submit).setOnClickListener(v -> submit());
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != HAND_WRITE_CODE) {
            return;
        }
        // HandWriteActivity answers RESULT_OK with picName, RESULT_CANCELED on back and
        // RESULT_FIRST_USER when saving failed; that last code, or RESULT_OK without data, lands
        // in the final branch.
        if (resultCode == RESULT_OK && data != null) {
            picName = data.getStringExtra("picName");
            ((TextView) findViewById(R.id.tv_info)).setText("已完成手写签名，请提交");
            findViewById(R.id.btn_submit).setEnabled(true);
        } else if (resultCode == RESULT_CANCELED) {
            ToastUtil.getInstance().showMsg("操作取消");
        } else {
            ToastUtil.getInstance().showMsg("生成图片失败");
        }
    }

    /**
     * 提交签名（先补齐pdf版本号）
     */
    private void submit() {
        dialog = new LoadingDialog(this, "签名提交中");
        dialog.show();
        // A version given by the caller, or one fetched on an earlier press, is reused; the dialog
        // shown above is closed inside upload's reply handler.
        if (pdfVersion != null) {
            upload();
            return;
        }
        CommonUtil.getInstance().pdfVersion(busiId, pdfFlag, new MessageCallback<Integer, String>() {
            @Override
            public void success(Integer version) {
                pdfVersion = version + "";
                upload();
            }

            @Override
            public void fail(String msg) {
                // A failed lookup still submits, sending version "0".
                pdfVersion = "0";
                upload();
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void upload() {
        HashMap<String, String> map = new HashMap<>();
        // Only extras that are present are copied; absent keys are left out of the form rather
        // than sent empty.
        String[] keys = {"busiId", "userId", "userName", "x0", "y0", "x1", "y1", "pdfCode", "hztzs", "token"};
        for (String key : keys) {
            if (in.getStringExtra(key) != null) {
                map.put(key, in.getStringExtra(key));
            }
        }
        map.put("pageIndex", in.getIntExtra("pageIndex", 1) + "");
        map.put("pdfFlag", pdfFlag);
        map.put("pdfVersion", pdfVersion);
        // Reads the file from the same Constant.SDPATH folder that HandWriteActivity writes to.
        map.put("pic", AppUtils.getInstance().imageToBase64(Constant.SDPATH + "/" + picName));
        // With Config.AREA "001" the address ends in "/app/handSign.action?area=001".
        String url = appServer + Api.PROJECT_NAME + "/app/handSign.action?area=" + Config.AREA;
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Closed first so that every outcome, a network error included, clears the
                // progress dialog.
                dialog.cancel();
                String value = msg.getData().getString("value");
                LogUtil.e("手写签名提交结果：" + value);
                if (msg.what != 1) {
                    ToastUtil.getInstance().showMsg("网络异常，签名提交失败");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(value);
                    if (json.optBoolean("success")) {
                        // {"success":true,"later":true} yields 66, and success without later
                        // yields 899; either way the caller gets the code and this page closes.
                        setResult(json.optBoolean("later") ? SIGN_LATER : SIGN_SUCCESS);
                        finish();
                    } else {
                        ToastUtil.getInstance().showMsg(json.optString("msg", "签名提交失败"));
                    }
                } catch (Exception e) {
                    // An unparsable body lands here; the page stays open so the user can submit
                    // again.
                    ToastUtil.getInstance().showMsg("数据异常");
                }
            }
        });
    }
}
