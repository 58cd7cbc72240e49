/*
 * Runs the login screen, which has two paths. The form path checks the username, password and SMS
 * code, then hands them to LoginPresenter; the presenter's replies come back through sendMsg,
 * loginSuccess and loginFail. The Alipay path asks the server for signed auth info and runs
 * AuthTask on a worker thread. It posts the result to mHandler, which exchanges the auth code in
 * login(). That reply either starts registration through RegisterPhoneActivity, whose result comes
 * back to onActivityResult and retries login(), or gives enterprise users that selecterLogin and
 * userLogin turn into a stored token and profile. Each network step replaces the shared loading
 * dialog, and its callback cancels it.
 */
package com.fentador.qcdzhapp.login.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.fentador.qcdzhapp.login.dao.LoginPresenter;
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

public class LoginActivity1 extends BaseActivity {
    @BindView(R.id.et_name)
    EditText etName;
    @BindView(R.id.et_password)
    EditText etPassword;
    @BindView(R.id.et_ver)
    EditText etVer;
    @BindView(R.id.btn_msg)
    CustomButton btnMsg;
    @BindView(R.id.iv_aliPay)
    ImageButton aliPayButton;
    @BindView(R.id.ll_thirdLogin)
    LinearLayout llThirdLogin;

    /**
     * Every request creates a new LoadingDialog here, so showProgress, hideProgress, sendMsg and
     * loginFail act on whichever dialog the latest step created.
     */
    private LoadingDialog dialog;
    private LoginPresenter presenter;
    /**
     * Taken from the launching intent. When it is non-null, loginSuccess opens MainActivity before
     * finishing; otherwise the screen just closes back to its caller.
     */
    private String web;
    private String busiType;
    /**
     * Set by login() when the server says the Alipay identity has no account yet. register()
     * checks them and forwards them to RegisterPhoneActivity.
     */
    private String cerno;
    private String name;

    @Override
    protected void initView() {
        presenter = new LoginPresenter(this);
        Intent intent = getIntent();
        web = intent.getStringExtra("web");
        busiType = intent.getStringExtra("busiType");
        // The Alipay row shows only when the shared flag "zfbLogin" is true; a missing flag
        // defaults to false and hides it.
        if (SystemUtil.getSharedBoolean("zfbLogin", false)) {
            llThirdLogin.setVisibility(View.VISIBLE);
        } else {
            llThirdLogin.setVisibility(View.GONE);
        }
    }

    @Override
    protected int setViewId() {
        return R.layout.activity_login;
    }

    public void showProgress() {
        dialog.show();
    }

    public void hideProgress() {
        dialog.cancel();
    }

    /**
     * Closes the dialog and shows the text. The SMS button's countdown starts only if the text
     * contains "成功", so after a failed send the button can be pressed again at once.
     */
    public void sendMsg(String msg) {
        dialog.cancel();
        ToastUtil.getInstance().showMsg(msg);
        if (msg.contains("成功")) {
            btnMsg.startCountDown();
        }
    }

    /**
     * Clears the stored "isLogin" flag so an earlier successful state does not survive a failed
     * attempt.
     */
    public void loginFail(String msg) {
        dialog.cancel();
        SystemUtil.setSharedBoolean("isLogin", false);
        ToastUtil.getInstance().showMsg(msg);
    }

    public void loginSuccess() {
        // userLogin may already have cancelled the dialog before calling here, so it is closed
        // only if it exists and is still showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        ToastUtil.getInstance().showMsg("登录成功!");
        SystemUtil.setSharedBoolean("isLogin", true);
        SystemUtil.setSharedString("login", "login");
        // An empty or missing busiType leaves any earlier stored value in place.
        if (!TextUtils.isEmpty(busiType)) {
            SystemUtil.setSharedString("busiType", busiType);
        }
        if (web != null) {
            startActivity(new Intent(LoginActivity1.this, MainActivity.class));

        }
        // The activity always finishes, whether or not MainActivity was opened above.
        finish();
    }

    @OnClick({R.id.btn_login, R.id.btn_register, R.id.btn_msg, R.id.iv_aliPay})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                BaseUtil.getInstance().hideInput(LoginActivity1.this);
                String name = etName.getText().toString().trim();
                String password = etPassword.getText().toString().trim();
                String ver = etVer.getText().toString().trim();
                // The fields are checked in order (name, password, code), so only the first empty
                // one is reported.
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.getInstance().showMsg("请输入用户名");
                } else if (TextUtils.isEmpty(password)) {
                    ToastUtil.getInstance().showMsg("请输入密码");
                } else if (TextUtils.isEmpty(ver)) {
                    ToastUtil.getInstance().showMsg("请输入短信验证码");
                } else {
                    dialog = new LoadingDialog(LoginActivity1.this, "登录中...");
                    dialog.show();
                    presenter.login(this, etName.getText().toString(), etPassword.getText().toString(), etVer.getText().toString());
                }
                break;
            case R.id.btn_msg:
                // The SMS request needs the username and password but not the code. These checks
                // use the untrimmed text, so a field holding only spaces passes.
                if (!TextUtils.isEmpty(etName.getText().toString())
                        && !TextUtils.isEmpty(etPassword.getText().toString())) {
                    dialog = new LoadingDialog(LoginActivity1.this, "发送中...");
                    dialog.show();
                    presenter.sendMessage(etName.getText().toString(), etPassword.getText().toString());
                } else {
                    ToastUtil.getInstance().showMsg("用户名或密码不可为空");
                }
                break;
            case R.id.btn_register:
                startActivity(new Intent(LoginActivity1.this, RegisterActivity2.class));
                break;
            case R.id.iv_aliPay:
                aliPayLogin();
                break;
        }
    }

    /**
     * First Alipay step: fetch signed auth info from the "alipayLogin" URL with no parameters. A
     * reply with success true and an orderInfo string starts the SDK authorization.
     */
    private void aliPayLogin() {
        dialog = new LoadingDialog(LoginActivity1.this, "处理中");
        dialog.show();
        String url = AppUtils.getInstance().getUrl("alipayLogin");
        LogUtil.e("支付宝信息访问url：" + url);
        AppUtils.getInstance().doVolley(url, null, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String value = msg.getData().getString("value");
                // The dialog is cancelled before any branch, so every outcome, including a parse
                // failure, closes it.
                dialog.cancel();
                // what == 1 is treated as "a response arrived"; any other value is reported as a
                // network error without reading the body.
                if (msg.what == 1) {
                    try {
                        JSONObject responseObject = new JSONObject(value);
                        boolean isSuccess = responseObject.optBoolean("success", false);
                        if (isSuccess) {
                            String orderInfo = responseObject.optString("orderInfo");
                            if (orderInfo != null) {
                                // the Alipay auth call blocks, so it runs off the main thread
                                Runnable authRunnable = () -> {
                                    AuthTask authTask = new AuthTask(LoginActivity1.this);
                                    // authV2 blocks until the user finishes or leaves the Alipay
                                    // authorization and returns its result fields as a map.
                                    Map<String, String> result = authTask.authV2(orderInfo, true);
                                    Message msg1 = new Message();
                                    msg1.what = 0;
                                    msg1.obj = result;
                                    // The map goes to mHandler, so the result is handled on the
                                    // activity's thread and not on this worker.
                                    mHandler.sendMessage(msg1);
                                };
                                new Thread(authRunnable).start();
                            }
                        } else {
                            String errorMsg = responseObject.optString("msg", "获取签名信息失败");
                            ToastUtil.getInstance().showMsg(errorMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("签名信息数据异常");
                    }
                } else {
                    ToastUtil.getInstance().showMsg("网络异常");
                }
                return true;
            }
        }));
    }

    /**
     * Built while the activity is constructed, so it uses that thread's looper. Only resultStatus
     * "9000" together with result code "200" counts as granted; anything else shows a toast and
     * stops.
     */
    private Handler mHandler = new Handler(msg -> {
        AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
        String resultStatus = authResult.getResultStatus();

        // 判断resultStatus 为“9000”且result_code
        // 为“200”则代表授权成功
        if (TextUtils.equals(resultStatus, "9000")
                && TextUtils.equals(authResult.getResultCode(), "200")) {
            login(authResult.getAuthCode());
        } else {
            // 其他状态值则为授权失败
            Toast.makeText(LoginActivity1.this, "授权失败", Toast.LENGTH_SHORT).show();
        }
        return true;
    });

    /**
     * authCode 登录
     */
    private void login(String authCode) {
        dialog = new LoadingDialog(this, "登录中");
        dialog.show();
        // Sends the auth code to the "zfbdl" URL. A successful reply means either "unregistered"
        // (identity fields present) or a single enterprise user. A failed reply whose msg contains
        // "请选择" carries several users to pick from.
        String url = AppUtils.getInstance().getUrl("zfbdl");
        HashMap<String, String> param = new HashMap<>(1);
        param.put("auth_code", authCode);
        LogUtil.e("访问url：" + url);
        AppUtils.getInstance().doVolley(url, param, new Handler((msg) -> {
            dialog.cancel();
            String value = msg.getData().getString("value");
            LogUtil.e("支付宝登录返回值：" + value);
            if (msg.what == 1) {
                try {
                    JSONObject responseObject = new JSONObject(value);
                    boolean isSuccess = responseObject.optBoolean("success", false);
                    if (value != null && isSuccess) {
                        // This is a substring test on the raw JSON text, not a key lookup. Any
                        // reply mentioning both words takes the registration branch.
                        if (value.contains("cerno") && value.contains("name")) {
                            cerno = responseObject.optString("cerno");
                            name = responseObject.optString("name");
                            register(authCode);
                        } else {
                            String user = responseObject.optString("entUser");
                            Gson gson = new Gson();
                            // The single entUser object is wrapped in a one-element list, so
                            // selecterLogin logs it in directly without showing a picker.
                            UserBeans.EntuserListBean bean = gson.fromJson(user, UserBeans.EntuserListBean.class);
                            List<UserBeans.EntuserListBean> list = new ArrayList<>();
                            list.add(bean);
                            selecterLogin(list);
                        }
                    } else {
                        String msgInfo = responseObject.optString("msg", "获取授权信息失败");
                        if (value != null && msgInfo.contains("请选择")) {
                            // replace changes every occurrence, renaming the key to the spelling
                            // that UserBeans' getEntuserList reads.
                            value = value.replace("entUserList", "entuserList");
                            Gson gson = new Gson();
                            UserBeans beans = gson.fromJson(value, UserBeans.class);
                            List<UserBeans.EntuserListBean> list = beans.getEntuserList();
                            selecterLogin(list);
                        } else {
                            ToastUtil.getInstance().showMsg(msgInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.getInstance().showMsg("数据异常");
                }
            } else {
                ToastUtil.getInstance().showMsg("网络异常");
            }
            return true;
        }));
    }

    /**
     * 0 users shows an error. 1 user logs in at once. 2 or more open a picker of usernames through
     * LoginUtil, and the chosen name goes to userLogin.
     */
    private void selecterLogin(List<UserBeans.EntuserListBean> list) {
        if (list.size() == 0) {
            ToastUtil.getInstance().showMsg("获取用户失败");
        } else if (list.size() == 1) {
            userLogin(list.get(0).getUsername());
        } else {
            List<String> userNames = new ArrayList<>();
            for (UserBeans.EntuserListBean entuserListBean : list) {
                userNames.add(entuserListBean.getUsername());
            }
            LoginUtil.getInstance().selectUser(this, userNames, new MessageCallback<String, String>() {
                @Override
                public void success(String result) {
                    userLogin(result);
                }

                @Override
                public void fail(String msg) {
                    ToastUtil.getInstance().showMsg(msg);
                }
            });
        }
    }

    /**
     * 按选中的用户名获取token并登录
     */
    private void userLogin(String userName) {
        // Final step: posts the chosen userName to the "hqtoken" URL. On success it stores the
        // session in shared preferences before calling loginSuccess.
        dialog = new LoadingDialog(LoginActivity1.this, "登录中");
        dialog.show();
        String hqTokenUrl = AppUtils.getInstance().getUrl("hqtoken");
        HashMap<String, String> tokenParams = new HashMap<>(1);
        tokenParams.put("userName", userName);
        AppUtils.getInstance().doVolley(hqTokenUrl, tokenParams, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                String tokenValue = msg.getData().getString("value");
                LogUtil.e("支付宝登录获取token");
                if (msg.what == 1) {
                    try {
                        JSONObject tokenObject = new JSONObject(tokenValue);
                        boolean success = tokenObject.optBoolean("success", false);
                        if (success) {
                            String entUser = tokenObject.optString("entUser");
                            // The reply is parsed twice. The whole body becomes a UserBean for the
                            // token, entName and flowTypeSign, and the entUser string becomes an
                            // EntUserBean for elename and elepapernumber.
                            SystemUtil.setSharedString("user", entUser);
                            Gson gson = new Gson();
                            UserBean userBean = gson.fromJson(tokenValue, UserBean.class);
                            SystemUtil.setSharedString("token", userBean.getToken());
                            SystemUtil.setSharedString("entName", userBean.getEntName());
                            SystemUtil.setSharedBoolean("isLogin", true);
                            UserBean.EntUserBean entUserBean = gson.fromJson(entUser, UserBean.EntUserBean.class);
                            String eleName = entUserBean.getElename();
                            String userNumber = entUserBean.getElepapernumber();
                            SystemUtil.setSharedString("userName", eleName);
                            SystemUtil.setSharedString("userNumber", userNumber);
                            SystemUtil.setSharedString("flowTypeSign", userBean.getFlowTypeSign());
                            // This runs only after every preference is written, so MainActivity
                            // started from loginSuccess sees the full session.
                            loginSuccess();
                        } else {
                            String errorMsg = tokenObject.optString("msg", "登录失败,请稍后再试");
                            ToastUtil.getInstance().showMsg(errorMsg);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("数据异常");
                    }
                }
                // A what other than 1 only closes the dialog; no message is shown.
                return true;
            }
        }));
    }

    /**
     * 注册
     *
     * @param authCode
     */
    private void register(String authCode) {
        // All three values must be non-empty before the user is sent to registration. For example,
        // a reply with an empty "cerno" stops here with a toast.
        if (TextUtils.isEmpty(cerno) || TextUtils.isEmpty(name) || TextUtils.isEmpty(authCode)) {
            ToastUtil.getInstance().showMsg("身份信息丢失，请稍后再试");
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity1.this).setTitle("提示")
                    .setMessage("您还没有注册过本系统，马上补充信息，完成注册")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            Intent intent = new Intent(LoginActivity1.this, RegisterPhoneActivity.class);
                            intent.putExtra("cerno", cerno);
                            intent.putExtra("name", name);
                            intent.putExtra("authCode", authCode);
                            // Request code 0 is the one onActivityResult matches.
                            startActivityForResult(intent, 0);
                        }
                    }).create();
            // Touching outside does not close the dialog; the positive button is the way forward.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result 1 retries login() with the auth code registration returned, and 2 reports its msg
        // through loginFail. Any other code, including RESULT_CANCELED (0), shows "未知错误" without
        // reading the intent.
        if (requestCode == 0) {
            switch (resultCode) {
                case 1:
                    String authCode = intent.getStringExtra("authCode");
                    login(authCode);
                    break;
                case 2:
                    String msg = intent.getStringExtra("msg");
                    loginFail(msg);
                    break;
                default:
                    ToastUtil.getInstance().showMsg("未知错误");
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes to MainActivity and closes this screen instead of returning to the
        // previous activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(LoginActivity1.this, MainActivity.class));
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the base class tears the activity down.
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroy();
    }

    public void setTvUnfocused() {

    }
}
