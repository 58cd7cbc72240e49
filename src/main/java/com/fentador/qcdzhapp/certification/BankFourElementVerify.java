/*
 * Checks a person by bank card and phone, and also finishes the identity-photo check. verify sends
 * name, ID number, card and phone to the area's bankVerify address. checkResult reads the reply
 * and, on success, saveCerInfo stores the result at SAVE_CER_INFO. Both static methods end the
 * given activity through finishWith: 199 with "phone" when saving succeeds, 198 with "msg" on any
 * network, parse or server failure. NewIdCardCertify calls checkResult with model "2" and picture
 * data; this page uses "1" and empty pictures.
 */
package com.fentador.qcdzhapp.certification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 银行卡四要素实名认证
 */
public class BankFourElementVerify extends BaseActivity {

    private String userName;
    private String idCardNumber;
    private String areaCode;
    private EditText etBankCard;
    private EditText etPhone;

    @Override
    protected int setViewId() {
        return R.layout.activity_bank_verify;
    }

    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText("银行卡认证");
        Intent intent = getIntent();
        userName = intent.getStringExtra("userName");
        idCardNumber = intent.getStringExtra("idCardNumber");
        areaCode = intent.getStringExtra("areaCode");
        ((TextView) findViewById(R.id.tv_name)).setText(userName);
        ((TextView) findViewById(R.id.tv_card)).setText(idCardNumber);
        etBankCard = findViewById(R.id.et_bank_card);
        etPhone = findViewById(R.id.et_phone);
        // The phone extra only pre-fills the field; the value sent is whatever the user leaves in
        // it.
        etPhone.setText(intent.getStringExtra("phone"));
        findViewById(R.id.iv_back).setOnClickListener(v -> finishWith(this, 198, "msg", "认证取消"));
        findViewById(R.id.btn_submit).setOnClickListener(v -> verify());
    }

    /**
     * 提交银行卡号与预留手机号核验
     */
    @SuppressLint("HandlerLeak")
    private void verify() {
        // Both inputs are trimmed before the checks, so a card number of spaces alone counts as
        // empty.
        String bankCard = etBankCard.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(bankCard)) {
            ToastUtil.getInstance().showMsg("请输入银行卡号");
            return;
        }
        // The request is only sent when BaseUtil.isPhone accepts the trimmed phone.
        if (!BaseUtil.getInstance().isPhone(phone)) {
            ToastUtil.getInstance().showMsg("请输入正确的银行预留手机号");
            return;
        }
        // The dialog opens only after both checks pass, so rejected input leaves no dialog behind.
        LoadingDialog dialog = new LoadingDialog(this, "认证中...");
        dialog.show();
        HashMap<String, String> params = new HashMap<>(4);
        params.put("name", userName);
        params.put("idCardNumber", idCardNumber);
        params.put("bankCard", bankCard);
        params.put("phone", phone);
        AppUtils.getInstance().doVolley(AppUtils.getInstance().getUrl(areaCode, "bankVerify"), params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dialog.cancel();
                // The trimmed phone from the field, not the pre-filled extra, is what gets saved
                // and returned.
                checkResult(BankFourElementVerify.this, msg, areaCode, "1", phone, idCardNumber, userName, "", "");
            }
        });
    }

    /**
     * 核验结果：通过后保存认证信息，否则以198返回原因
     */
    public static void checkResult(Activity activity, Message msg, String areaCode, String model, String phone,
                                   String cerNo, String name, String frontPic, String backPic) {
        // Only messages with what == 1 are read, taking the body from the "value" entry of the
        // data bundle; any other what ends the page with 198 and "网络异常".
        if (msg.what != 1) {
            finishWith(activity, 198, "msg", "网络异常");
            return;
        }
        String value = msg.getData().getString("value");
        LogUtil.e("认证返回：" + value);
        try {
            JSONObject json = new JSONObject(value);
            // optBoolean yields false when "success" is missing, so a reply without it counts as a
            // failure with the server's msg or "认证失败".
            if (json.optBoolean("success")) {
                // On success the page is not finished here; saveCerInfo finishes it once the save
                // reply arrives.
                saveCerInfo(activity, areaCode, model, phone, cerNo, name, frontPic, backPic);
            } else {
                String reason = json.optString("msg", "认证失败");
                ToastUtil.getInstance().showMsg(reason);
                finishWith(activity, 198, "msg", reason);
            }
        } catch (Exception e) {
            // A body that cannot be parsed ends here with 198.
            finishWith(activity, 198, "msg", "数据格式异常");
        }
    }

    /**
     * 保存认证信息（同腾讯认证），成功以199返回手机号
     */
    @SuppressLint("HandlerLeak")
    public static void saveCerInfo(Activity activity, String areaCode, String model, String phone,
                                   String cerNo, String name, String frontPic, String backPic) {
        LoadingDialog dialog = new LoadingDialog(activity, "认证信息保存中");
        dialog.show();
        HashMap<String, String> params = new HashMap<>(7);
        // Always sent as "true", since this method runs only after a passing check.
        params.put("verifySuccess", "true");
        params.put("realCertifyModel", model);
        params.put("phone", phone);
        params.put("idCardNum", cerNo);
        params.put("name", name);
        // For the bank check both pictures are empty strings; for the photo check they are the
        // Base64 front and back images.
        params.put("frontPic", frontPic);
        params.put("backPic", backPic);
        // The check requests use getUrl(areaCode, name); the save address is instead the area's
        // app server plus the fixed SAVE_CER_INFO path.
        String url = AppUtils.getInstance().getAppserver(areaCode) + Api.SAVE_CER_INFO;
        AppUtils.getInstance().doVolley(url, params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dialog.cancel();
                if (msg.what != 1) {
                    finishWith(activity, 198, "msg", "网络异常");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(msg.getData().getString("value"));
                    // getBoolean throws when "success" is missing or not a boolean, so such a
                    // reply lands in the catch as a format error rather than a plain failure.
                    if (json.getBoolean("success")) {
                        ToastUtil.getInstance().showMsg("认证成功");
                        finishWith(activity, 199, "phone", phone);
                    } else {
                        String reason = json.optString("msg", "保存认证信息失败");
                        ToastUtil.getInstance().showMsg(reason);
                        finishWith(activity, 198, "msg", reason);
                    }
                } catch (Exception e) {
                    finishWith(activity, 198, "msg", "数据格式异常");
                }
            }
        });
    }

    /**
     * Puts one string extra under key, sets the code and finishes; the caller reads 199 with
     * "phone" or 198 with "msg".
     */
    private static void finishWith(Activity activity, int code, String key, String value) {
        Intent intent = new Intent();
        intent.putExtra(key, value);
        activity.setResult(code, intent);
        activity.finish();
    }
}
