package com.fentador.qcdzhapp.regist.view;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.bean.BaseInfo;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.CustomButton;
import com.fentador.qcdzhapp.weigt.LoadingDialog;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 支付宝认证用户补充手机号完成注册：返回 1（authCode）重新登录，2（msg）注册失败
 */
public class RegisterPhoneActivity extends BaseActivity {

    private EditText etPhone;
    private EditText etVer;
    private CustomButton btnMsg;
    private LoadingDialog dialog;
    private String cerno;
    private String name;
    private String authCode;

    @Override
    protected int setViewId() {
        return R.layout.activity_register_phone;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        cerno = intent.getStringExtra("cerno");
        name = intent.getStringExtra("name");
        authCode = intent.getStringExtra("authCode");
        ((TextView) findViewById(R.id.tv_title)).setText("补充信息");
        ((TextView) findViewById(R.id.tv_name)).setText(name);
        ((TextView) findViewById(R.id.tv_card)).setText(cerno);
        etPhone = findViewById(R.id.et_phone);
        etVer = findViewById(R.id.et_ver);
        btnMsg = findViewById(R.id.btn_msg);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        btnMsg.setOnClickListener(this::sendMessage);
        findViewById(R.id.btn_submit).setOnClickListener(this::submit);
    }

    /**
     * 校验手机号后发送短信验证码
     */
    private void sendMessage(View view) {
        final String phone = etPhone.getText().toString().trim();
        if (!BaseUtil.getInstance().isPhone(phone)) {
            ToastUtil.getInstance().showMsg("请输入正确的手机号");
            return;
        }
        dialog = new LoadingDialog(this, "短信发送中");
        dialog.show();
        CommonUtil.getInstance().checkInfo(phone, "", "", new MessageCallback<String, String>() {
            @Override
            public void success(String data) {
                btnMsg.startCountDown();
                CommonUtil.getInstance().sendMessagePhone(phone, new MessageCallback<String, String>() {
                    @Override
                    public void success(String data) {
                        dialog.cancel();
                        ToastUtil.getInstance().showMsg("短信发送成功");
                    }

                    @Override
                    public void fail(String data) {
                        dialog.cancel();
                        ToastUtil.getInstance().showMsg(data);
                    }
                });
            }

            @Override
            public void fail(String data) {
                dialog.cancel();
                ToastUtil.getInstance().showMsg(data);
            }
        });
    }

    /**
     * 校验短信验证码后注册，身份信息来自支付宝认证
     */
    private void submit(View view) {
        final String phone = etPhone.getText().toString().trim();
        final String code = etVer.getText().toString().trim();
        if (!BaseUtil.getInstance().isPhone(phone)) {
            ToastUtil.getInstance().showMsg("请输入正确的手机号");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.getInstance().showMsg("验证码不能为空");
            return;
        }
        dialog = new LoadingDialog(this, "提交注册中");
        dialog.show();
        CommonUtil.getInstance().checkCode(phone, code, new MessageCallback<String, String>() {
            @Override
            public void success(String data) {
                register(phone, code);
            }

            @Override
            public void fail(String data) {
                dialog.cancel();
                ToastUtil.getInstance().showMsg("短信验证失败");
            }
        });
    }

    /**
     * 注册，带上支付宝授权码以绑定支付宝账号
     */
    private void register(String phone, String code) {
        HashMap<String, String> map = new HashMap<>(8);
        map.put("username", "");
        map.put("password", "");
        map.put("agentName", name);
        map.put("agentCerNo", cerno.toUpperCase());
        map.put("phone", phone);
        map.put("email", "");
        map.put("phoneCode", code);
        map.put("authCode", authCode);
        AppUtils.getInstance().doVolley(AppUtils.getInstance().getUrl("yhzc"), map, new Handler(msg -> {
            dialog.cancel();
            if (msg.what != 1) {
                ToastUtil.getInstance().showMsg("网络异常，请稍后再试");
                return true;
            }
            BaseInfo baseInfo = new Gson().fromJson(msg.getData().getString("value"), BaseInfo.class);
            if (baseInfo.isSuccess()) {
                ToastUtil.getInstance().showMsg("注册成功");
                setResult(1, new Intent().putExtra("authCode", authCode));
            } else {
                setResult(2, new Intent().putExtra("msg", baseInfo.getMsg()));
            }
            finish();
            return true;
        }));
    }

    @Override
    public void onBackPressed() {
        setResult(2, new Intent().putExtra("msg", "未完成注册"));
        finish();
    }
}
