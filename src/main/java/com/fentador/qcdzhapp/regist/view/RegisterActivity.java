/*
 * Completes an account registration using the name, certificate number, phone and code passed in
 * the Intent plus a username and password typed here. Submit validates the input, checks the
 * username with CommonUtil.checkName and posts the registration only if that check succeeds; one
 * LoadingDialog field covers both requests. After success, the stored "registApply" value decides
 * whether to go straight to login or offer a certificate application: type "1" goes through
 * applyXinAnCA and type "2" through the Signet SDK. The SDK replies through the SignetCallBack
 * methods; registerCallBack and findBackUserCallBack sync the certificate via applyCallback and
 * then go to login.
 */
package com.fentador.qcdzhapp.regist.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.org.bjca.signet.helper.bean.OCRInfoBean;
import cn.org.bjca.signet.sdk.MessageControler;
import cn.org.bjca.signet.sdk.OfflineSignResultEntity;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.signet.sdk.SignetCallBack;
import cn.org.bjca.signet.sdk.SignetSDKInstance;
import cn.org.bjca.signet.sdk.UserEntity;

import com.google.gson.Gson;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.BaseInfo;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.login.view.LoginActivity1;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.util.HashMap;

public class RegisterActivity extends BaseActivity implements  SignetCallBack {

    @BindView(R.id.et_name)
    EditText etName;
    @BindView(R.id.et_password1)
    EditText etPassword1;
    @BindView(R.id.et_password2)
    EditText etPassword2;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    /**
     * Filled from the Intent in initView. All four feed the registration params, and name, cerNo
     * and phone also feed the certificate application.
     */
    private String name,cerNo,phone,code;
    /**
     * Progress dialog shared across steps: it is created on submit and closed by the checkName
     * failure or by the registration reply, then replaced in applyCallback for the sync step.
     */
    private LoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
    }

    @Override
    protected int setViewId() {
        return R.layout.activity_register3;
    }

    @Override
    protected void initView() {
        tvTitle.setText("补充信息");
        // Extras are read once when the view is initialised; any extra that is missing leaves its
        // field null.
        name=getIntent().getStringExtra("name");
        cerNo=getIntent().getStringExtra("cerNo");
        phone=getIntent().getStringExtra("phone");
        code=getIntent().getStringExtra("code");
    }

    @SuppressLint("HandlerLeak")
    @OnClick({R.id.iv_back, R.id.btn_submit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_submit:
                // The username is trimmed before the length check, so "  ab " passes as "ab".
                // Passwords are taken untrimmed, so spaces count toward their length.
                final String username=etName.getText().toString().trim();
                final String password1=etPassword1.getText().toString();
                final String password2=etPassword2.getText().toString();
                // Checks run in order and stop at the first failure: username of 2–15 chars, first
                // password of 6–15 chars, then both passwords equal. For example, a 5-char
                // password is rejected before the match is tested.
                if (TextUtils.isEmpty(username)||(username.length()<2)||(username.length()>15)){
                    ToastUtil.getInstance().showMsg("用户名长度应该在2~15位之间");
                    return;
                }
                if (TextUtils.isEmpty(password1)||(password1.length()<6)||(password1.length()>15)){
                    ToastUtil.getInstance().showMsg("密码长度应该为6~15位");
                    return;
                }
                if (!password1.equals(password2)){
                    ToastUtil.getInstance().showMsg("两次密码不一致");
                    return;
                }
                // The dialog is shown before the name check and stays up through the registration
                // request, so the user sees one continuous wait.
                dialog = new LoadingDialog(this, "提交注册中");
                dialog.show();
                //检查用户名是否可用
                CommonUtil.getInstance().checkName(username, new MessageCallback<String, String>() {
                    @Override
                    public void success(String msg) {
                        // Registration runs only after the name check succeeds; its reply handler
                        // closes the dialog.
                        register(username,password1);
                    }

                    @Override
                    public void fail(String msg) {
                        // A failed name check ends the flow here, so the dialog is closed and the
                        // returned message is shown; the guard skips a dialog that is not showing.
                        if (null != dialog && dialog.isShowing()){
                            dialog.cancel();
                        }
                        ToastUtil.getInstance().showMsg(msg);
                    }
                });
                break;
        }

    }

    /**
     * 用户注册
     */
    @SuppressLint("HandlerLeak")
    private void register(final String username,final String pwd) {
        // Builds the same seven fields as RegisterModel.loadRegister, but from the Intent values.
        // Email is fixed to empty and cerNo is upper-cased, so "ab12x" becomes "AB12X".
        String url = AppUtils.getInstance().getUrl("yhzc");
        HashMap<String, String> params = new HashMap<>(7);
        params.put("username", username);
        params.put("password", pwd);
        params.put("agentName", name);
        params.put("agentCerNo", cerNo.toUpperCase());
        params.put("phone", phone);
        params.put("email", "");
        params.put("phoneCode", code);
        // The dialog is closed first in the handler, so every outcome clears it, including a
        // network failure (what != 1).
        AppUtils.getInstance().doVolley(url, params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (null != dialog && dialog.isShowing()){
                    dialog.cancel();
                }
                if (msg.what != 1) {
                    ToastUtil.getInstance().showMsg("网络异常，请稍后再试");
                } else {
                    String value = msg.getData().getString("value");
                    BaseInfo baseInfo = new Gson().fromJson(value, BaseInfo.class);
                    if (baseInfo.isSuccess()) {//注册成功
                        ToastUtil.getInstance().showMsg("注册成功");
                        // The registApply shared preference selects what follows. "0" goes
                        // straight to login; any other value shows a dialog offering a certificate
                        // application, with that value passed on as the apply type.
                        final String applyType=SystemUtil.getSharedString("registApply");
                        if (TextUtils.equals("0", applyType)){
                            goToLogin();
                        }else {
                            // This local AlertDialog shadows the LoadingDialog field, so the field
                            // still points at the progress dialog that was just cancelled.
                            AlertDialog dialog = new AlertDialog.Builder(RegisterActivity.this,
                                    R.style.Theme_AppCompat_Light_Dialog_Alert)
                                    .setTitle("提示")
                                    .setMessage("您已经注册成功，是否马上申请电子云证书")
                                    .setPositiveButton("暂不申请", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            goToLogin();
                                        }
                                    }).setNegativeButton("马上申请", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            applyCerCA(name,cerNo,phone,applyType);
                                        }
                                    }).create();
                            dialog.show();
                        }
                    } else {
                        ToastUtil.getInstance().showMsg(baseInfo.getMsg());
                    }
                }
            }
        });
    }

    /**
     * 申请证书逻辑分流
     *
     * @param applyType 1 新安证书 2 BJCA证书，其他直接去登录
     */
    private void applyCerCA(String name, String cerNo, String phone, String applyType) {
        // In case "1" both outcomes end at login, and a failure also shows a hint to apply again
        // later.
        switch (applyType) {
            case "1":
                CommonUtil.getInstance().applyXinAnCA(this, name, cerNo, phone,new MessageCallback<String, String>() {
                    @Override
                    public void success(String msg) {
                        ToastUtil.getInstance().showMsg(msg);
                        goToLogin();
                    }

                    @Override
                    public void fail(String msg) {
                        ToastUtil.getInstance().showMsg(msg + "，您可以再稍后办理业务时重新申请");
                        goToLogin();
                    }
                });
                break;
            case "2":
                // The SDK instance is created on the first type-"2" application and reused
                // afterwards; its presence also gates result forwarding in onActivityResult.
                if (bjSdkInstance == null) {
                    bjSdkInstance = SignetSDKInstance.getInstance("YOUR_BJCA_APP_ID");
                }
                // success does nothing here; on this path only the SignetCallBack results below
                // (registerCallBack, findBackUserCallBack) go on to applyCallback and login, while
                // fail goes straight to login.
                CommonUtil.getInstance().applyBJCA(this, name, cerNo, phone, bjSdkInstance, new MessageCallback<String, String>() {
                    @Override
                    public void success(String msg) {
                    }

                    @Override
                    public void fail(String msg) {
                        ToastUtil.getInstance().showMsg(msg + "，您可以再稍后办理业务时重新申请");
                        goToLogin();
                    }
                });
                break;
            default:
                goToLogin();
                break;
        }
    }

    /**
     * 跳转登陆后清空activity栈
     */
    private void goToLogin(){
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing LoginActivity1 in the task
        // and brings it forward; finish then removes this screen as well.
        Intent intent = new Intent(this, LoginActivity1.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Stays null until the user chooses apply type "2", so onActivityResult ignores results that
     * arrive before that.
     */
    private SignetSDKInstance bjSdkInstance;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed to MessageControler only once the SDK has been set up; requestCode
        // and resultCode are not examined.
        if (bjSdkInstance!=null){
            MessageControler.messageHandle(RegisterActivity.this, data);
        }
    }

    /**
     * Reports the certificate to the server using cerNo as received (upper-cased by RegisterActivity2). Both
     * outcomes close the dialog and go to login.
     */
    private void applyCallback() {
        // A new LoadingDialog replaces whatever the field held before; both callbacks cancel it
        // without the isShowing guard used elsewhere.
        dialog = new LoadingDialog(this, "证书同步中");
        dialog.show();
        CommonUtil.getInstance().applyCallback(cerNo, new MessageCallback<String, String>() {
            @Override
            public void success(String msg) {
                dialog.cancel();
                ToastUtil.getInstance().showMsg("证书申请同步成功");
                goToLogin();
            }

            @Override
            public void fail(String msg) {
                dialog.cancel();
                ToastUtil.getInstance().showMsg(msg + "，您可以再稍后办理业务时重新申请");
                goToLogin();
            }
        });
    }

    @Override
    public void registerCallBack(ResultEntity resultEntity) {
        // "0000" is the status treated as success, and on it the certificate is synced before
        // login follows. Any other status only shows a toast and leaves the user on this screen.
        if (resultEntity.getStatus().equals("0000")) {
            applyCallback();
        } else {
            ToastUtil.getInstance().showMsg("证书申请失败：" + resultEntity.getMsg());
        }
    }

    /**
     * The remaining SignetCallBack methods exist to satisfy the interface and do nothing; only
     * registerCallBack and findBackUserCallBack act on results.
     */
    @Override
    public void loginCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void selfRegisterCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void selfRegGetOcrCallBack(OCRInfoBean ocrInfoBean) {

    }

    @Override
    public void selfRegInfoCallBack(UserEntity userEntity) {

    }

    @Override
    public void qrSignDataCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void qrRegisterCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void qrLoginCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void signDocuCallBack(ResultEntity resultEntity) {

    }


    @Override
    public void getDocuInfoCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void setFingerCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void setHandWritingCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealSingleCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealImageSingleCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void signDataCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void offlineSignCallBack(OfflineSignResultEntity offlineSignResultEntity) {

    }

    @Override
    public void reqOfflineCertCallBack(ResultEntity resultEntity) {

    }

    /**
     * 找回证书的回调
     * @param resultEntity
     */
    @Override
    public void findBackUserCallBack(ResultEntity resultEntity) {
        //找回的msspID
        if (resultEntity.getStatus().equals("0000")) {
            // This uses the same "0000" success test as registerCallBack. The recovered msspID is
            // only logged, and applyCallback reports cerNo rather than that ID.
            LogUtil.e("找回的msspID：" + resultEntity.getMsspID());
            applyCallback();
        } else {
            ToastUtil.getInstance().showMsg("找回证书失败：" + resultEntity.getMsg());
        }
    }
}
