/*
 * Runs an SMS-code login that sends a phone number or ID number through LoginModelHeNan.
 * Requesting a code may return a username. That username is kept with the number it was sent for
 * and switches the next login to mode "2". If the name field has changed since, or no username
 * came back, login uses mode "1" with the typed text. A successful login stores the "isLogin" flag
 * and opens MainActivity. The loading dialog is shared by both requests, and each callback closes
 * it only if it is still showing.
 */
package com.fentador.qcdzhapp.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.login.dao.LoginModelHeNan;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.regist.view.RegisterActivity2;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.CustomButton;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

public class LoginActivity2 extends BaseActivity {
    @BindView(R.id.btn_msg2)
    CustomButton btnMsg;
    @BindView(R.id.et_name2)
    EditText etName2;
    @BindView(R.id.et_ver2)
    EditText etVer2;

    //发送短信接口返回的username，及发送时填写的手机号或证件号
    private String username;
    /**
     * Always assigned together with username in the SMS callback, so a non-null username means
     * this holds the matching number.
     */
    private String usernamePhone;

    /**
     * Replaced on each request; callbacks check isShowing before cancelling so a closed dialog is
     * left alone.
     */
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding runs after super.onCreate so the layout's views exist when fields are looked up.
        ButterKnife.bind(this);
    }

    @OnClick({R.id.btn_login2, R.id.btn_register, R.id.btn_msg2})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_login2:
                String userName;
                String loginMode;
                // While the name field holds the number the SMS request returned a username for,
                // login uses mode "2" with that name. Otherwise it uses mode "1" with the typed text.
                if (username == null || !usernamePhone.equals(etName2.getText().toString().trim())) {
                    userName = etName2.getText().toString();
                    loginMode = "1";
                } else {
                    userName = username;
                    loginMode = "2";
                }
                // The code and the mode "1" name are sent untrimmed. The comparison above uses the
                // trimmed text, so " 138…" with a leading space still matches its stored number.
                String ver = etVer2.getText().toString();
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(ver)) {
                    ToastUtil.getInstance().showMsg("请填写完整信息");
                } else {
                    dialog = new LoadingDialog(this, "登录中...");
                    dialog.show();
                    LoginModelHeNan.login(loginMode, userName, ver, new MessageCallback<String, String>() {
                        @Override
                        public void success(String result) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                            ToastUtil.getInstance().showMsg("登录成功");
                            SystemUtil.setSharedBoolean("isLogin", true);
                            Intent intent = new Intent(LoginActivity2.this, MainActivity.class);
                            // MainActivity opens on top; this screen is not finished.
                            startActivity(intent);
                        }

                        @Override
                        public void fail(String msg) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                            ToastUtil.getInstance().showMsg(msg);
                        }
                    });
                }
                break;
            case R.id.btn_msg2:
                String phone = etName2.getText().toString().trim();
                // Accepts either a phone number or an ID number; anything else is rejected before
                // a request is made.
                boolean isPhone = BaseUtil.getInstance().isPhone(phone) || BaseUtil.getInstance().isIdCard(phone);
                if (!isPhone) {
                    ToastUtil.getInstance().showMsg("不是有效的手机号或身份证号");
                } else {
                    dialog = new LoadingDialog(LoginActivity2.this, "发送中...");
                    dialog.show();
                    // The countdown starts before the reply, so it runs even when the send later
                    // fails.
                    btnMsg.startCountDown();
                    LoginModelHeNan.sendMsg(this, "1", phone, new MessageCallback<String, String>() {
                        @Override
                        public void success(String result) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                            // A successful send yields a status text (短信发送成功, or 请选择登录用户
                            // before the picker) or the picked username, which switches the next
                            // login with this number to mode "2".
                            if ("短信发送成功".equals(result) || "请选择登录用户".equals(result)) {
                                ToastUtil.getInstance().showMsg(result);
                            } else {
                                username = result;
                                usernamePhone = phone;
                                ToastUtil.getInstance().showMsg("短信发送成功");
                            }
                        }

                        @Override
                        public void fail(String msg) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                            ToastUtil.getInstance().showMsg(msg);
                        }
                    });
                }
                break;
            case R.id.btn_register:
                startActivity(new Intent(LoginActivity2.this, RegisterActivity2.class));
                break;
        }
    }

    @Override
    protected int setViewId() {
        // Supplies the layout resource that BaseActivity uses for this screen.
        return R.layout.activity_login2;
    }
}
