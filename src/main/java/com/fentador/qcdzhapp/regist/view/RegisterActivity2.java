/*
 * Binds the registration form (name, ID-card number, phone and SMS code), validates it, checks the
 * SMS code and the phone/ID pair through CommonUtil, and then starts a real-name check.
 * onActivityResult acts only on request code 0 with result code 199. It then either posts the
 * registration form itself (stored loginType 3) or hands the entered values to RegisterActivity
 * and closes. After a successful registration, the "registApply" preference decides whether to go
 * straight to LoginActivity3 or to offer a cloud certificate through applyCerCA. registerCallBack
 * and findBackUserCallBack call applyCallback on status "0000"; the single dialog field holds
 * every loading dialog in turn.
 */
package com.fentador.qcdzhapp.regist.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.login.view.LoginActivity3;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.EditTextUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.CustomButton;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.util.HashMap;

public class RegisterActivity2 extends BaseActivity implements SignetCallBack {
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.et_name)
    EditText etName;
    @BindView(R.id.et_card)
    EditText etCard;
    @BindView(R.id.et_phone)
    EditText etPhone;
    @BindView(R.id.et_ver)
    EditText etVer;
    @BindView(R.id.btn_msg)
    CustomButton btnMsg;
    @BindView(R.id.btn_checkReal)
    Button btnCheckReal;
    /**
     * Read from the "loginType" preference in initView, with -1 when unset. The value 1 only
     * changes the button label; only 3 makes onActivityResult post the registration itself.
     */
    private int type;
    private LoadingDialog dialog;
    /**
     * Both name and cerNo are assigned only in the type-3 branch of onActivityResult, cerNo
     * upper-cased. applyCallback reads cerNo, so it holds a value only after that branch has run.
     */
    private String cerNo;
    private String name;
    /**
     * Created lazily in applyCerCA case "2" and reused afterwards. Once it is non-null,
     * onActivityResult forwards every result to MessageControler.
     */
    private SignetSDKInstance bjSdkInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns the @BindView fields and routes the @OnClick views to onViewClicked via
        // RegisterActivity2_ViewBinding.
        ButterKnife.bind(this);
    }

    @Override
    protected int setViewId() {
        return R.layout.activity_register2;
    }

    @Override
    protected void initView() {
        tvTitle.setText("用户注册");
        // With the -1 default, a missing preference gets the "register" label rather than the
        // "supplement" one.
        type = SystemUtil.getSharedInt("loginType", -1);
        if (type == 1) {
            btnCheckReal.setText("认证并补充");
        } else {
            btnCheckReal.setText("认证并注册");
        }
        // A TransformationMethod changes only how the ID number is displayed; getText still
        // returns the typed characters used for validation and upload.
        etCard.setTransformationMethod(new EditTextUtil());
        etName.addTextChangedListener(new TextWatcher() {
            String str;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                str = etName.getText().toString();
                str = BaseUtil.getInstance().stringFilter(str);
                if (!etName.getText().toString().equals(str)) {
                    etName.setText(str);
                    etName.setSelection(str.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @OnClick({R.id.btn_checkReal, R.id.btn_msg, R.id.iv_back, R.id.btn_login})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_checkReal:
                final String phone = etPhone.getText().toString().trim();
                final String ver = etVer.getText().toString().trim();
                final String cerNo = etCard.getText().toString().trim();
                // Checks run in order (name non-empty, ID format, phone format, code non-empty),
                // and the first failure toasts and returns before any network call. The checks
                // read the untrimmed text while the values sent are trimmed.
                if (TextUtils.isEmpty(etName.getText().toString())) {
                    ToastUtil.getInstance().showMsg("姓名不能为空");
                    return;
                }
                if (!BaseUtil.getInstance().isIdCard(etCard.getText().toString())) {
                    ToastUtil.getInstance().showMsg("身份证号格式不正确");
                    return;
                }
                if (!BaseUtil.getInstance().isPhone(etPhone.getText().toString())) {
                    ToastUtil.getInstance().showMsg("手机号格式不正确");
                    return;
                }
                if (TextUtils.isEmpty(etVer.getText().toString())) {
                    ToastUtil.getInstance().showMsg("验证码不能为空");
                    return;
                }
                dialog = new LoadingDialog(RegisterActivity2.this, "短信验证中");
                dialog.show();
                // The loading dialog covers only the SMS check and is cancelled when it succeeds.
                // checkInfo and startToRealCertifyCheck then run without one, and a checkInfo
                // failure just shows the returned message.
                CommonUtil.getInstance().checkCode(phone, ver, new MessageCallback<String, String>() {
                    @Override
                    public void success(String data) {
                        dialog.cancel();
                        CommonUtil.getInstance().checkInfo(phone, cerNo, "", new MessageCallback<String, String>() {
                            @Override
                            public void success(String data) {
                                CommonUtil.getInstance().startToRealCertifyCheck(RegisterActivity2.this, cerNo, etName.getText().toString(),
                                        etPhone.getText().toString(), Config.AREA, "", 0);
                            }

                            @Override
                            public void fail(String data) {
                                ToastUtil.getInstance().showMsg(data);
                            }
                        });

                    }

                    @Override
                    public void fail(String data) {
                        dialog.cancel();
                        ToastUtil.getInstance().showMsg("短信验证失败");
                    }
                });

                break;
            case R.id.btn_msg:
                final String phone1 = etPhone.getText().toString().trim();
                // An invalid phone never reaches the network. A valid one is first checked with
                // checkInfo and an empty ID; only on success is the dialog shown, the countdown
                // started and the SMS sent.
                if (BaseUtil.getInstance().isPhone(phone1)) {
                    CommonUtil.getInstance().checkInfo(phone1, "", "", new MessageCallback<String, String>() {
                        @Override
                        public void success(String data) {
                            dialog = new LoadingDialog(RegisterActivity2.this, "短信发送中");
                            dialog.show();
                            // The countdown starts before the send result arrives, so it keeps
                            // running even when sending fails.
                            btnMsg.startCountDown();
                            CommonUtil.getInstance().sendMessagePhone(phone1, new MessageCallback<String, String>() {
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
                            ToastUtil.getInstance().showMsg(data);
                        }
                    });

                } else {
                    ToastUtil.getInstance().showMsg("请输入正确的手机号");
                }

                break;
            case R.id.btn_login:
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SDK results are handed to MessageControler only after applyCerCA has created the
        // instance, and this happens for every request code before the real-name check below.
        if (bjSdkInstance != null) {
            MessageControler.messageHandle(RegisterActivity2.this, data);
        }
        if (requestCode == 0 && resultCode == 199) {//实名认证成功
            ToastUtil.getInstance().showMsg("实名认证成功");
            // Only loginType 3 registers from this screen. Any other type passes the values to
            // RegisterActivity, whose binding holds a name field and two password fields.
            if (type == 3) {
                dialog = new LoadingDialog(RegisterActivity2.this, "提交注册中");
                dialog.show();
                String url = AppUtils.getInstance().getUrl("yhzc");
                name = etName.getText().toString().trim();
                cerNo = etCard.getText().toString().trim().toUpperCase();
                final String phone = etPhone.getText().toString().trim();
                // Seven entries: username, password and email are sent empty, and the agent name,
                // upper-cased ID number, phone and SMS code come from the form. The map is posted
                // to the URL AppUtils resolves for "yhzc".
                HashMap<String, String> map = new HashMap<>(7);
                map.put("username", "");
                map.put("password", "");
                map.put("agentName", etName.getText().toString().trim());
                map.put("agentCerNo", etCard.getText().toString().trim().toUpperCase());
                map.put("phone", etPhone.getText().toString().trim());
                map.put("email", "");
                map.put("phoneCode", etVer.getText().toString().trim());
                AppUtils.getInstance().doVolley(url, map, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // The dialog is cancelled before the result is inspected, so it closes on
                        // both network failure and server rejection.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        // Only what == 1 carries a response, read from the "value" key of the
                        // message bundle; any other code shows a generic network-error toast.
                        if (msg.what != 1) {
                            ToastUtil.getInstance().showMsg("网络异常，请稍后再试");
                        } else {
                            String response = msg.getData().getString("value");
                            Gson gson = new Gson();
                            BaseInfo baseInfo = gson.fromJson(response, BaseInfo.class);
                            // A rejected registration shows the server's msg and leaves the user
                            // on this form to retry.
                            if (baseInfo.isSuccess()) {
                                ToastUtil.getInstance().showMsg("注册成功");
                                final String applyType = SystemUtil.getSharedString("registApply");
                                // Any value other than "0" opens the prompt, and that same value
                                // picks the CA branch in applyCerCA.
                                if (TextUtils.equals("0", applyType)) {//不申请
                                    goToLogin();
                                } else {//是否主动申请
                                    // The positive button ("not now") goes to login, and the
                                    // negative button ("apply now") starts applyCerCA. The name
                                    // and cerNo fields it uses were set a few lines above.
                                    new AlertDialog.Builder(RegisterActivity2.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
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
                                            applyCerCA(name, cerNo, phone, applyType);
                                        }
                                    }).create().show();
                                }
                            } else {
                                ToastUtil.getInstance().showMsg(baseInfo.getMsg());
                            }
                        }
                    }
                });
            } else {
                // The trimmed values (ID upper-cased) travel as the extras "phone", "name",
                // "cerNo" and "code". finish removes this screen from the back stack.
                Intent intent = new Intent(RegisterActivity2.this,
                        RegisterActivity.class);
                intent.putExtra("phone", etPhone.getText().toString().trim());
                intent.putExtra("name", etName.getText().toString().trim());
                intent.putExtra("cerNo", etCard.getText().toString().trim().toUpperCase());
                intent.putExtra("code", etVer.getText().toString().trim());
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Case "1" applies through applyXinAnCA and goes to login whatever the outcome. Case "2" uses
     * the BJCA SDK, and any other value goes to login directly.
     */
    private void applyCerCA(String username, String cerno, String phone, String applyType) {
        switch (applyType) {
            case "1":
                //信安申请电子云证书
                CommonUtil.getInstance().applyXinAnCA(RegisterActivity2.this, username, cerno, phone, new MessageCallback<String, String>() {
                    @Override
                    public void success(String data) {
                        ToastUtil.getInstance().showMsg(data);
                        goToLogin();
                    }

                    @Override
                    public void fail(String data) {
                        ToastUtil.getInstance().showMsg(data + "，您可以再稍后办理业务时重新申请");
                        goToLogin();
                    }
                });
                break;
            case "2":
                //北京CA申请电子云证书
                if (bjSdkInstance == null) {
                    bjSdkInstance = SignetSDKInstance.getInstance("APP_ID_PLACEHOLDER");
                }
                CommonUtil.getInstance().applyBJCA(RegisterActivity2.this, username, cerno, phone, bjSdkInstance, new MessageCallback<String, String>() {
                    // The success body is empty, so a successful BJCA request leaves this screen
                    // open. Only a failure here, or a later applyCallback, moves on to login.
                    @Override
                    public void success(String data) {
                    }

                    @Override
                    public void fail(String data) {
                        ToastUtil.getInstance().showMsg(data + "，您可以再稍后办理业务时重新申请");
                        goToLogin();
                    }
                });
                break;
            default:
                goToLogin();
                break;
        }
    }

    private void goToLogin() {
        Intent intent = new Intent(RegisterActivity2.this, LoginActivity3.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing LoginActivity3 in the task is brought forward
        // and the activities above it are cleared; finish closes this screen in either case.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Syncs the certificate for the cerNo field under a loading dialog. Success and failure both
     * end in goToLogin; a failure adds a hint to apply again later.
     */
    private void applyCallback() {
        dialog = new LoadingDialog(this, "证书同步中");
        dialog.show();
        CommonUtil.getInstance().applyCallback(cerNo, new MessageCallback<String, String>() {
            @Override
            public void success(String data) {
                dialog.cancel();
                ToastUtil.getInstance().showMsg("证书申请同步成功");
                goToLogin();
            }

            @Override
            public void fail(String data) {
                dialog.cancel();
                ToastUtil.getInstance().showMsg(data + "，您可以再稍后办理业务时重新申请");
                goToLogin();
            }
        });
    }

    /**
     * Of the SignetCallBack methods, only registerCallBack and findBackUserCallBack have bodies;
     * the rest ignore their results.
     */
    @Override
    public void selfRegInfoCallBack(UserEntity userEntity) {

    }

    @Override
    public void selfRegGetOcrCallBack(OCRInfoBean ocrInfoBean) {

    }

    @Override
    public void selfRegisterCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void setHandWritingCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void setFingerCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void loginCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void registerCallBack(ResultEntity resultEntity) {
        // Only status "0000" continues to applyCallback. Any other status shows the SDK message
        // and stays on this screen, with no navigation to login.
        if (resultEntity.getStatus().equals("0000")) {
            applyCallback();
        } else {
            ToastUtil.getInstance().showMsg("证书申请失败：" + resultEntity.getMsg());
        }
    }


    @Override
    public void qrLoginCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void qrRegisterCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void qrSignDataCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void findBackUserCallBack(ResultEntity resultEntity) {
        // Handled like registerCallBack, except the recovered msspID is logged before the
        // certificate sync.
        if (resultEntity.getStatus().equals("0000")) {
            LogUtil.e("找回的msspID：" + resultEntity.getMsspID());
            applyCallback();
        } else {
            ToastUtil.getInstance().showMsg("找回证书失败：" + resultEntity.getMsg());
        }
    }

    @Override
    public void signDataCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void signDocuCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealImageSingleCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealSingleCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void getDocuInfoCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void reqOfflineCertCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void offlineSignCallBack(OfflineSignResultEntity offlineSignResultEntity) {

    }
}
