/*
 * Signs a user in on a screen that offers two routes: an SMS code sent to a phone or ID-card
 * number, and Alipay authorisation. The SMS route asks LoginModelHeNan to send a code, may keep a
 * login name returned for that number, and then calls LoginModelHeNan.login. The Alipay route
 * fetches signed order info, runs AuthTask on a background thread and passes its result to
 * mHandler on the main thread. It then exchanges the auth code with the server and either offers
 * registration or settles on one account name and fetches a token for it. Both routes end in
 * loginSuccess, which records the login in shared preferences and closes the screen.
 */
package com.fentador.qcdzhapp.login.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.alipay.sdk.app.AuthTask;
import com.google.gson.Gson;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.UserBean;
import com.fentador.qcdzhapp.bean.UserBeans;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.login.dao.LoginModelHeNan;
import com.fentador.qcdzhapp.login.util.AuthResult;
import com.fentador.qcdzhapp.login.util.LoginUtil;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.regist.view.RegisterActivity2;
import com.fentador.qcdzhapp.regist.view.RegisterPhoneActivity;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.CustomButton;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//河南

public class LoginActivity3 extends BaseActivity {

    /**
     * LoginActivity3_ViewBinding assigns these view fields and sets them back to null on unbind.
     */
    @BindView(R.id.et_name)
    EditText etName;
    @BindView(R.id.et_ver)
    EditText etVer;
    @BindView(R.id.btn_msg)
    CustomButton btnMsg;
    @BindView(R.id.tv_change)
    TextView tvChange;
    @BindView(R.id.iv_aliPay)
    ImageButton aliPayButton;
    @BindView(R.id.ll_thirdLogin)
    LinearLayout llThirdLogin;
    /**
     * Holds the most recently shown loading dialog, and the network callbacks cancel it through
     * this field.
     */
    private LoadingDialog dialog;
    /**
     * busiType and web come from the starting intent. username is set only when the SMS reply
     * carries a login name, usernameNumber to the number it was sent for.
     */
    private String busiType;
    private String web;
    private String username;
    private String usernameNumber;
    /**
     * cerno and name come from an Alipay login reply for an unregistered identity and are passed
     * on to RegisterPhoneActivity.
     */
    private String cerno;
    private String name;

    @Override
    protected int setViewId() {
        // The layout must contain every id bound in LoginActivity3_ViewBinding, or binding throws.
        return R.layout.activity_login_henan;
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        // Only the flag "username" makes tvChange an enabled link to the account login screen. Any
        // other value, including a missing extra, shows a grey disabled label, and a disabled view
        // delivers no clicks.
        if ("username".equals(intent.getStringExtra("flag"))) {
            tvChange.setText("账号登录");
            tvChange.setTextColor(Color.parseColor("#3A80DE"));
            tvChange.setEnabled(true);
        } else {
            tvChange.setText("没有账号?");
            tvChange.setTextColor(Color.GRAY);
            tvChange.setEnabled(false);
        }
        web = intent.getStringExtra("web");
        busiType = intent.getStringExtra("busiType");
        // The Alipay row is shown only when the stored zfbLogin preference is true, and it is
        // false when unset.
        boolean zfbLogin = SystemUtil.getSharedBoolean("zfbLogin", false);
        if (zfbLogin) {
            llThirdLogin.setVisibility(View.VISIBLE);
        } else {
            llThirdLogin.setVisibility(View.GONE);
        }
    }

    @OnClick({R.id.btn_msg, R.id.btn_login, R.id.btn_register, R.id.tv_change, R.id.iv_aliPay})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_aliPay:
                aliPayLogin();
                break;
            case R.id.btn_msg:
                // The text is trimmed before validation and is stored later as usernameNumber, so
                // the login branch also compares against trimmed text.
                String number = etName.getText().toString().trim();
                // Either a phone number or an ID-card number passes, and the same text is sent
                // with the fixed type "1".
                if (BaseUtil.getInstance().isPhone(number) || BaseUtil.getInstance().isIdCard(number)) {
                    dialog = new LoadingDialog(this, "发送中...");
                    dialog.show();
                    LoginModelHeNan.sendMsg(this, "1", number, new MessageCallback<String, String>() {
                        @Override
                        public void success(String s) {
                            if (dialog != null && dialog.isShowing()) dialog.cancel();
                            // The reply string selects the case. The two fixed messages (SMS sent,
                            // and choose a login user) are shown as toasts, and any other string
                            // is taken as the login name for this number.
                            if ("短信发送成功".equals(s) || "请选择登录用户".equals(s)) {
                                ToastUtil.getInstance().showMsg(s);
                                // The resend countdown starts for the SMS-sent reply but not for
                                // the choose-user reply.
                                if ("短信发送成功".equals(s)) btnMsg.startCountDown();
                                if ("请选择登录用户".equals(s)) {
                                    dialog = new LoadingDialog(LoginActivity3.this, "发送中...");
                                    dialog.show();
                                }
                            } else {
                                // A stored username makes later logins with this number use
                                // type "2" with this name instead of the typed text.
                                username = s;
                                usernameNumber = number;
                                btnMsg.startCountDown();
                                ToastUtil.getInstance().showMsg("短信发送成功");
                            }
                        }

                        @Override
                        public void fail(String s) {
                            // On failure the message is shown as it is and no countdown starts.
                            if (dialog != null && dialog.isShowing()) dialog.cancel();
                            ToastUtil.getInstance().showMsg(s);
                        }
                    });

                } else {
                    ToastUtil.getInstance().showMsg("请输入正确格式的手机号或者证件号");
                }
                break;
            case R.id.btn_login:
                String login_name;
                String type;
                // username is null until an SMS reply has supplied a name for the typed number, so
                // the typed text is sent with type "1".
                if (username == null || !usernameNumber.equals(etName.getText().toString().trim())) {
                    // The name is sent untrimmed, while the check above compares trimmed text. For
                    // example, if a name was stored for "13800000000" and the user types
                    // "13800000000 ", the stored name with type "2" is still used.
                    login_name = etName.getText().toString();
                    type = "1";
                } else {
                    login_name = username;
                    type = "2";
                }
                // The verification code is sent as key. An empty name or code stops here, before
                // any dialog opens.
                String key = etVer.getText().toString();
                if (TextUtils.isEmpty(login_name) || TextUtils.isEmpty(key)) {
                    ToastUtil.getInstance().showMsg("请填写完整信息");
                    return;
                }
                dialog = new LoadingDialog(this, "登录中...");
                dialog.show();
                LoginModelHeNan.login(type, login_name, key, new MessageCallback<String, String>() {
                    @Override
                    public void success(String s) {
                        if (dialog != null && dialog.isShowing()) dialog.cancel();
                        // The reply text is not used, and every success callback leads to
                        // loginSuccess.
                        loginSuccess();
                    }

                    @Override
                    public void fail(String s) {
                        if (dialog != null && dialog.isShowing()) dialog.cancel();
                        ToastUtil.getInstance().showMsg(s);
                    }
                });
                break;
            case R.id.btn_register:
                // finish removes this screen from the back stack, so pressing back in registration
                // does not return here.
                Intent intentR=new Intent(this,RegisterActivity2.class);
                startActivity(intentR);
                finish();
                break;
            case R.id.tv_change:
                Intent intentC = new Intent(this, LoginActivity1.class);
                // web and busiType are forwarded unchanged so they survive the switch to
                // LoginActivity1.
                intentC.putExtra("web", web);
                intentC.putExtra("busiType", busiType);
                startActivity(intentC);
                finish();
                break;

        }
    }

    private void loginSuccess() {
        ToastUtil.getInstance().showMsg("登录成功");
        // Writes the signed-in markers. busiType is stored only when it is non-empty, so otherwise
        // any earlier stored value stays in place.
        SystemUtil.setSharedBoolean("isLogin", true);
        SystemUtil.setSharedString("login", "login");
        if (!TextUtils.isEmpty(busiType)) {
            SystemUtil.setSharedString("busiType", busiType);
        }
        // MainActivity opens only when the launching intent carried web. Otherwise finishing
        // returns to whatever screen started this one.
        if (web != null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    private void aliPayLogin() {
        dialog = new LoadingDialog(this, "处理中");
        dialog.show();
        // The first request asks the server for the signed orderInfo that AuthTask needs.
        String url = AppUtils.getInstance().getUrl("alipayLogin");
        LogUtil.e("支付宝信息访问url：" + url);
        // A what value of 1 is the only case treated as a completed request, and the body text is
        // read from the value extra.
        AppUtils.getInstance().doVolley(url, null, new Handler(message -> {
            Bundle data = message.getData();
            String value = data.getString("value");
            // The dialog is cancelled before parsing, so every outcome, including a JSON error,
            // closes it.
            dialog.cancel();
            if (message.what != 1) {
                ToastUtil.getInstance().showMsg("网络异常");
            } else {
                try {
                    JSONObject js = new JSONObject(value);
                    boolean success = js.optBoolean("success", false);
                    if (success) {
                        String orderInfo = js.optString("orderInfo");
                        if (orderInfo != null) {
                            // authV2 blocks while the Alipay authorisation runs, so it runs on a
                            // new thread and posts its result map to mHandler instead of touching
                            // views.
                            Runnable authRunnable = () -> {
                                // 构造AuthTask 对象
                                AuthTask authTask = new AuthTask(LoginActivity3.this);
                                // 调用授权接口，获取授权结果
                                Map<String, String> result = authTask.authV2(orderInfo, true);
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            };
                            new Thread(authRunnable).start();
                        }
                    } else {
                        // A failure reply's msg is shown, with a fixed fallback when the key is
                        // missing.
                        String msg = js.optString("msg", "获取签名信息失败");
                        ToastUtil.getInstance().showMsg(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.getInstance().showMsg("签名信息数据异常");
                }
            }
            return true;
        }));
    }

    /**
     * This Handler is created by a field initialiser on the main thread, so its callback runs
     * there. message.obj must be the map posted by the auth thread, because what is not checked.
     */
    private Handler mHandler = new Handler(message -> {
        AuthResult authResult = new AuthResult((Map<String, String>) message.obj, true);
        String resultStatus = authResult.getResultStatus();
        // resultStatus 为“9000”且result_code 为“200”则代表授权成功
        if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
            // Only the auth code goes on, and login exchanges it with the server.
            login(authResult.getAuthCode());
        } else {
            // 其他状态值则为授权失败
            Toast.makeText(LoginActivity3.this, "授权失败", Toast.LENGTH_SHORT).show();
        }
        return true;
    });

    /**
     * Exchanges an Alipay auth code for an account. Success with cerno and name means the identity
     * is unregistered. Success without them carries one entUser. A failure whose msg contains the
     * choose prompt carries a user list.
     */
    private void login(String authCode) {
        dialog = new LoadingDialog(this, "登录中");
        dialog.show();
        String url = AppUtils.getInstance().getUrl("zfbdl");
        // The capacity is 1 because only auth_code is sent.
        HashMap<String, String> map = new HashMap<>(1);
        map.put("auth_code", authCode);
        LogUtil.e("访问url：" + url);
        AppUtils.getInstance().doVolley(url, map, new Handler(message -> {
            dialog.cancel();
            Bundle data = message.getData();
            String value = data.getString("value");
            LogUtil.e("支付宝登录返回值：" + value);
            if (message.what != 1) {
                ToastUtil.getInstance().showMsg("网络异常");
            } else {
                try {
                    JSONObject json = new JSONObject(value);
                    boolean success = json.optBoolean("success", false);
                    if (value != null && success) {
                        // The check runs on the raw text, so these keys appearing anywhere in the
                        // body select registration.
                        if (value.contains("cerno") && value.contains("name")) {
                            cerno = json.optString("cerno");
                            name = json.optString("name");
                            register(authCode);
                        } else {
                            String entUser = json.optString("entUser");
                            // The single account is wrapped in a one-item list so that
                            // selecterLogin passes it straight to userLogin.
                            UserBeans.EntuserListBean userBean = new Gson().fromJson(entUser, UserBeans.EntuserListBean.class);
                            List<UserBeans.EntuserListBean> list = new ArrayList<>();
                            list.add(userBean);
                            selecterLogin(list);
                        }
                    } else {
                        String msg = json.optString("msg", "获取授权信息失败");
                        // Only a msg containing the choose prompt (请选择) carries a user list, and
                        // any other failure is just shown.
                        if (msg.contains("请选择")) {
                            String entUserList = json.optString("entUser");
                            UserBeans userBeans = new Gson().fromJson(entUserList, UserBeans.class);
                            List<UserBeans.EntuserListBean> list = userBeans.getEntuserList();
                            selecterLogin(list);
                        } else {
                            ToastUtil.getInstance().showMsg(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.getInstance().showMsg("数据异常");
                }
            }
            return true;
        }));
    }

    /**
     * Reduces a list of accounts to one username. An empty list shows an error, one entry logs in
     * directly, and two or more open LoginUtil's picker and log in with the chosen name.
     */
    private void selecterLogin(List<UserBeans.EntuserListBean> list) {
        if (list.size() == 0) {
            ToastUtil.getInstance().showMsg("获取用户失败");
        } else if (list.size() == 1) {
            userLogin(list.get(0).getUsername());
        } else {
            List<String> userNames = new ArrayList<>();
            for (UserBeans.EntuserListBean beans : list) {
                userNames.add(beans.getUsername());
            }
            LoginUtil.getInstance().selectUser(this, userNames, new MessageCallback<String, String>() {
                @Override
                public void success(String s) {
                    userLogin(s);
                }

                @Override
                public void fail(String s) {
                    ToastUtil.getInstance().showMsg(s);
                }
            });
        }
    }

    /**
     * Asks the server for a token for one username. On success it stores the token, entName, the
     * entUser JSON, its elename and elepapernumber, and flowTypeSign, then calls loginSuccess.
     */
    private void userLogin(String userName) {
        dialog = new LoadingDialog(this, "登录中");
        dialog.show();
        String url = AppUtils.getInstance().getUrl("hqtoken");
        HashMap<String, String> map = new HashMap<>(1);
        map.put("userName", userName);
        AppUtils.getInstance().doVolley(url, map, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (dialog != null && dialog.isShowing()) dialog.cancel();
                Bundle data = message.getData();
                String value = data.getString("value");
                // A what value other than 1 only closes the dialog and shows nothing.
                if (message.what == 1) {
                    try {
                        JSONObject js = new JSONObject(value);
                        boolean success = js.optBoolean("success", false);
                        if (success) {
                            String entUser = js.optString("entUser");
                            SystemUtil.setSharedString("user", entUser);
                            // The whole reply is parsed as UserBean for the token fields, while
                            // entUser is parsed separately for the person's name and document
                            // number.
                            UserBean userBean = new Gson().fromJson(value, UserBean.class);
                            SystemUtil.setSharedString("token", userBean.getToken());
                            SystemUtil.setSharedString("entName", userBean.getEntName());
                            SystemUtil.setSharedBoolean("isLogin", true);
                            UserBean.EntUserBean entUserBean = new Gson().fromJson(entUser, UserBean.EntUserBean.class);
                            String elename = entUserBean.getElename();
                            String elepapernumber = entUserBean.getElepapernumber();
                            SystemUtil.setSharedString("userName", elename);
                            SystemUtil.setSharedString("userNumber", elepapernumber);
                            SystemUtil.setSharedString("flowTypeSign", userBean.getFlowTypeSign());
                            loginSuccess();
                        } else {
                            String msg = js.optString("msg", "登录失败,请稍后再试");
                            ToastUtil.getInstance().showMsg(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("数据异常");
                    }
                }
                return true;
            }
        }));
    }

    /**
     * Request code 0 is the one register uses for RegisterPhoneActivity. Result 1 returns an
     * authCode that goes through login again, result 2 carries a message to show, and any other
     * code shows an unknown-error toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            switch (resultCode) {
                case 1:
                    String authCode = data.getStringExtra("authCode");
                    login(authCode);
                    break;
                case 2:
                    String msg = data.getStringExtra("msg");
                    ToastUtil.getInstance().showMsg(msg);
                    break;
                default:
                    ToastUtil.getInstance().showMsg("未知错误");
                    break;
            }
        }
    }

    private void register(final String authCode) {
        // RegisterPhoneActivity needs all three values, so if any is empty the user only sees a
        // toast.
        if (TextUtils.isEmpty(cerno) || TextUtils.isEmpty(name) || TextUtils.isEmpty(authCode)) {
            ToastUtil.getInstance().showMsg("身份信息丢失，请稍后再试");
            return;
        }
        // This local dialog hides the loading-dialog field, so the prompt is not cancelled through
        // that field.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您还没有注册过本系统，马上补充信息，完成注册")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(LoginActivity3.this, RegisterPhoneActivity.class);
                        intent.putExtra("cerno", cerno);
                        intent.putExtra("name", name);
                        intent.putExtra("authCode", authCode);
                        startActivityForResult(intent, 0);
                    }
                }).create();
        // With no negative button and outside touches ignored, the back key is the remaining way
        // to close the prompt without registering.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back always opens MainActivity and closes this screen, whichever screen started it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

}
