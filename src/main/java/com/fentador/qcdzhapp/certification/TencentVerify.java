/*
 * Runs identity verification for a person whose name, ID number and phone come from the launching
 * Intent, by one of two routes chosen in initView. A non-empty password extra sends the data to
 * AuthNewResult.startAuth and parses its JSON reply in parseCertresult. Otherwise the activity
 * fetches a signature from the app server, opens the Tencent auth SDK page, and exchanges the
 * returned token for AES-encrypted person data in getDetectInfo. Both routes check name and ID
 * against the extras, then postRealCertifyInfo and postInfo store the result on the server.
 * Success finishes with result 199; most failures finish with 198 and a "msg" extra.
 */
package com.fentador.qcdzhapp.certification;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jungle.authlibrary.AuthNewResult;
import com.jungle.authlibrary.util.JSONUtils;
import com.tencent.authsdk.AuthConfig;
import com.tencent.authsdk.AuthSDKApi;
import com.tencent.authsdk.callback.IdentityCallback;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.EncodeUtil;
import com.fentador.qcdzhapp.utils.LoadingUtils;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 执行实名认证的类
 */

public class TencentVerify extends BaseActivity {
    public static final String TAG = "TencentVerify";
    @BindView(R.id.tv_title)
    TextView tvTitle;

    /**
     * These identity fields hold the values the launching Intent supplied, and each verifier's
     * reply is compared against them; areaCode only serves to pick appServer, the base URL that
     * prefixes every server request in this class.
     */
    private String userName;
    private String idCardNumber;
    private String areaCode;
    private String password;
    private String phone;
    private String appId;
    private String callBackMethodName;
    private String appServer;
    private boolean returnSign = false;
    /**
     * Created in initView only on the SDK route, with just the base URL, appId and package;
     * startAuthenticate adds the signature and scene ID before build().
     */
    private AuthConfig.Builder configBuilder;

    @Override
    protected void initView() {
        super.initView();
        tvTitle.setText("实名认证");
        // With no Intent, every identity field and appServer stay null.
        Intent intent = getIntent();
        if (intent != null) {
            userName = intent.getStringExtra("userName");
            idCardNumber = intent.getStringExtra("idCardNumber");
            phone = intent.getStringExtra("phone");
            callBackMethodName = intent.getStringExtra("callBackMethodName");
            areaCode = intent.getStringExtra("areaCode");
            password = intent.getStringExtra("password");
            appServer = AppUtils.getInstance().getAppserver(areaCode);
        }

        // TextUtils.isEmpty treats null and "" alike, so a missing password extra also selects the
        // SDK route.
        if (!TextUtils.isEmpty(password)) {//南宁的认证
            try {
                // The reply string goes to parseCertresult; an exception thrown synchronously by
                // startAuth is only logged, and the activity stays open.
                AuthNewResult.getInstance().startAuth(TencentVerify.this, idCardNumber, userName, phone, password, s -> {
                    LogUtil.e("认证返回：" + s);
                    parseCertresult(s);
                });
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("南宁认证失败");
            }
        } else {//腾讯认证
            // The appId comes from shared preferences; when it is empty the activity finishes
            // without setResult, so the caller receives the default RESULT_CANCELED.
            appId = SystemUtil.getSharedString("appTxId");
            if (TextUtils.isEmpty(appId)) {
                ToastUtil.getInstance().showMsg("当前地区appID为空");
                finish();
            } else {
                LogUtil.e("启用的appId：" + appId);
                configBuilder = new AuthConfig.Builder("https://iauth.wecity.qq.com/new/cgi-bin/", appId, R.class.getPackage().getName());//设置sdk配置信息
                startAuthenticate();
            }
        }

    }

    /**
     * Expects a JSON reply whose State is 0 and whose Content is itself a JSON string with LZZT
     * "1". For example, {"State":0,"Content":"{\"LZZT\":\"1\",\"name\":...}"} reaches the name and
     * ID check. A missing State defaults to -1 and takes the Msg branch, and a missing LZZT
     * defaults to "2" and fails.
     */
    private void parseCertresult(String s) {
        Intent intent =new Intent();
        int state = (int) JSONUtils.get(s, "State", -1);
        if (state == 0) {
            String content = (String) JSONUtils.get(s, "Content", "");
            if (!TextUtils.isEmpty(content)) {
                if (TextUtils.equals("1", (String) JSONUtils.get(content, "LZZT", "2"))) {
                    String name = (String) JSONUtils.get(content, "name", "");
                    String cardNo = (String) JSONUtils.get(content, "ID", "");
                    String mobile = (String) JSONUtils.get(content, "Mobile", "");
                    String frontPic = (String) JSONUtils.get(content, "frontpic", "");
                    String backPic = (String) JSONUtils.get(content, "backpic", "");
                    // Both name and ID must equal the extras exactly; TextUtils.equals also counts
                    // two nulls as equal. When Config.AREA is "001", a mismatch is still posted.
                    if (TextUtils.equals(name, userName) && TextUtils.equals(cardNo, idCardNumber)) {
                        postRealCertifyInfo(frontPic, backPic, cardNo, name, mobile);
                    } else {
                        if (TextUtils.equals(Config.AREA, "001")) {
                            postRealCertifyInfo(frontPic, backPic, cardNo, name, mobile);
                        } else {
                            ToastUtil.getInstance().showMsg("认证失败，签名人信息与认证人信息不符合");
                            setResult(198, intent);
                            finish();
                        }
                    }
                } else {
                    intent.putExtra("msg","认证失败");
                    setResult(198,intent);
                    finish();
                }
            } else {
                intent.putExtra("msg","认证数据丢失");
                setResult(198,intent);
                finish();
            }
        } else {
            intent.putExtra("msg", (String) JSONUtils.get(s, "Msg", "认证失败"));
            setResult(198,intent);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends an empty parameter map to the signature endpoint. The Handler treats what == 1 as a
     * delivered response whose body is in the "value" bundle entry; any other what ends the
     * activity with 198.
     */
    @SuppressLint("HandlerLeak")
    private void startAuthenticate() {
        LogUtil.e("启用的appId：" + appId);
        String url = appServer + Api.GET_SIGNATURE;
        HashMap<String, String> prams = new HashMap<>();
        AppUtils.getInstance().doVolley(url, prams, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Bundle data = msg.getData();
                    String value = data.getString("value");

                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        // optBoolean returns false when "success" is absent, so a reply without it
                        // takes the msg branch.
                        boolean success = jsonObject.optBoolean("success");
                        if (success) {
                            // getString throws JSONException if "signature" is missing, which the
                            // catch below reports as a data format error.
                            String signature = jsonObject.getString("signature");
                            LogUtil.e("获取到的验证");
                            /**
                             * 认证的场景id，用于区分认证的业务场景
                             */
                            if (appId.equals("APP_ID_PLACEHOLDER")) {
                                configBuilder.signature(signature).sceneID("SMRZ");
                            } else {
                                configBuilder.signature(signature).sceneID("smrz");
                            }
                            AuthSDKApi.startMainPage(TencentVerify.this, configBuilder.build(), new IdentityCallback() {
                                /**
                                 * 实名认证回调
                                 * @param intent extra_identity_status true 表示实名认证成功	false	表示实名认证失败 extra_token 用于在自己服务器验证认证结果并返回身份证信息
                                 */
                                @Override
                                public void onIdentityResult(Intent intent) {
                                    // The token is used only when extra_identity_status is true;
                                    // on false the activity finishes without setting a result.
                                    String token = intent.getStringExtra("extra_token");
                                    if (intent.getBooleanExtra("extra_identity_status", false)) {
                                        getDetectInfo(token);
                                    } else {
                                        finish();
                                    }
                                }
                            });
                        } else {
                            String msgContent = jsonObject.optString("msg", "认证失败");
                            Intent intent =new Intent();
                            intent.putExtra("msg",msgContent);
                            setResult(198,intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Intent intent = new Intent();
                        intent.putExtra("msg", "数据格式异常");
                        setResult(198, intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("msg", "获取认证签名失败请稍后重试");
                    setResult(198, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Shows a loading dialog and posts the name, ID number and SDK token. On success, the reply's
     * "data" is decoded with its "secretKey" through EncodeUtil.aesDecode, and the decoded JSON is
     * accepted only when comparestatus is "0".
     */
    @SuppressLint("HandlerLeak")
    private void getDetectInfo(String token) {
        returnSign = false;
        Dialog dialog = LoadingUtils.createLoadingDialog(TencentVerify.this, "正在生成认证数据...");
        dialog.show();
        String url = appServer + Api.TENCETN_CER_INFO;
        HashMap<String, String> param = new HashMap<>(3);
        param.put("name", userName);
        param.put("idCardNumber", idCardNumber);
        param.put("token", token);
        AppUtils.getInstance().doVolley(url, param, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cancelling first closes the dialog on every branch below.
                dialog.cancel();
                if (msg.what == 1) {
                    Bundle data = msg.getData();
                    String value = data.getString("value");
                    LogUtil.e("获取认证结果：" + value);
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        // Read with optString, so both a boolean true and the string "true" pass
                        // the check.
                        String success = jsonObject.optString("success");
                        if ("true".equals(success)) {
                            String secretKey = jsonObject.optString("secretKey");
                            String base64Data = jsonObject.optString("data");
                            String s = EncodeUtil.aesDecode(secretKey, base64Data);
                            LogUtil.e("认证结果解析后的内容：" + s);
                            JSONObject jsonPerson = new JSONObject(s);
                            String comparestatus = jsonPerson.optString("comparestatus");
                            if ("0".equals(comparestatus)) {
                                // If any of these five fields is missing, getString throws and the
                                // catch reports a data format error.
                                String frontPic = jsonPerson.getString("frontpic");
                                String backPic = jsonPerson.getString("backpic");
                                String cerNo = jsonPerson.getString("ID");
                                String name = jsonPerson.getString("name");
                                String mobil = jsonPerson.getString("phone");

                                // Same rule as in parseCertresult: an exact match is required
                                // unless Config.AREA is "001".
                                if (userName.equals(name) && idCardNumber.equals(cerNo)) {
                                    postRealCertifyInfo(frontPic, backPic, cerNo, name, mobil);
                                } else {
                                    if (Config.AREA.equals("001")) {
                                        postRealCertifyInfo(frontPic, backPic, cerNo, name, mobil);
                                    } else {
                                        Intent intent=new Intent();
                                        intent.putExtra("msg","认证失败，签名人信息与认证人信息不符合");
                                        setResult(198,intent);
                                        finish();
                                    }
                                }
                            } else {
                                Intent intent=new Intent();
                                intent.putExtra("msg",jsonPerson.optString("comparemsg"));
                                setResult(198,intent);
                                finish();
                            }
                        } else {
                            Intent intent=new Intent();
                            intent.putExtra("msg",jsonObject.optString("msg", "腾讯认证失败"));
                            setResult(198,intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Intent intent = new Intent();
                        intent.putExtra("msg", "数据格式异常");
                        setResult(198, intent);
                        finish();
                    }
                } else {
                    Intent intent=new Intent();
                    intent.putExtra("msg","获取实名认证详细信息失败请稍后重试");
                    setResult(198,intent);
                    finish();
                }
            }
        });
    }

    /**
     * Only frontPic is inspected: a value containing ".jpg", ".png" or ".jpeg" (for example
     * "x/front.png") sends both pictures through Base64 conversion; any other value sends both to
     * postInfo unchanged.
     */
    private void postRealCertifyInfo(String frontPic, String backPic, String cerNo, String name, String mobil) {
        if (frontPic.contains(".jpg") || frontPic.contains(".png") || frontPic.contains(".jpeg")) {
            getImageToBase64(frontPic, backPic, cerNo, name, mobil);
        } else {
            postInfo(frontPic, backPic, cerNo, name, mobil);
        }
    }

    /**
     * 把图片转换成base64
     */
    private void getImageToBase64(String frontPic, String backPic, String cerNo, String name, String mobil) {
        try {
            // The back picture is converted only inside the front picture's success callback, so
            // the two conversions run in sequence and postInfo receives both results.
            AppUtils.getInstance().getImageToBase64(TencentVerify.this, frontPic, new MessageCallback<String, String>() {
                @Override
                public void success(String s) {
                    String picFront = s;
                    AppUtils.getInstance().getImageToBase64(TencentVerify.this, backPic, new MessageCallback<String, String>() {
                        @Override
                        public void success(String s) {
                            postInfo(picFront, s, cerNo, name, mobil);
                        }

                        @Override
                        public void fail(String s) {
                            // A failure on either picture shows the failure text and returns it as
                            // the msg extra with 198.
                            ToastUtil.getInstance().showMsg(s);
                            Intent intent = new Intent();
                            intent.putExtra("msg", s);
                            setResult(198, intent);
                            finish();
                        }
                    });
                }

                @Override
                public void fail(String s) {
                    ToastUtil.getInstance().showMsg(s);
                    Intent intent = new Intent();
                    intent.putExtra("msg", s);
                    setResult(198, intent);
                    finish();
                }
            });
        } catch (Exception e) {
            // An exception thrown synchronously only shows a toast; the activity stays open.
            e.printStackTrace();
            ToastUtil.getInstance().showMsg("认证信息获取出错");
        }
    }

    /**
     * 上传认证内容给自己的服务器
     *
     * @param frontPic 头像
     * @param backPic  国徽
     * @param cerNo    认证证件号
     * @param name     姓名
     * @param mobil    手机号
     */
    @SuppressLint("HandlerLeak")
    private void postInfo(String frontPic, String backPic, String cerNo, String name, String mobil) {
        // Posts seven fields with fixed values verifySuccess "true" and realCertifyModel "3". The
        // phone, ID, name and pictures come from the verifier, not from the extras.
        LoadingDialog dialog = new LoadingDialog(TencentVerify.this, "认证信息保存中");
        dialog.show();
        String url = appServer + Api.SAVE_CER_INFO;
        HashMap<String, String> prams = new HashMap<>(7);
        prams.put("verifySuccess", "true");
        prams.put("realCertifyModel", "3");
        prams.put("phone", mobil);
        prams.put("idCardNum", cerNo);
        prams.put("name", name);
        prams.put("frontPic", frontPic);
        prams.put("backPic", backPic);
        AppUtils.getInstance().doVolley(url, prams, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The dialog is cancelled only when it is still showing, before any result branch
                // runs.
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                if (msg.what == 1) {
                    Bundle data = msg.getData();
                    String value = data.getString("value");
                    LogUtil.e("上传认证结果的返回：" + value);
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        // getBoolean throws when "success" is absent, and the catch below then
                        // reports a data format error.
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            ToastUtil.getInstance().showMsg("认证成功");
                            Intent intent = new Intent();
                            // The returned phone is the one from the launching Intent, not the
                            // mobile number the verifier sent.
                            intent.putExtra("phone", phone);
                            setResult(199, intent);
                            finish();
                        } else {
                            String msgContent = jsonObject.optString("msg", "保存认证信息失败");
                            ToastUtil.getInstance().showMsg(msgContent);
                            Intent intent =new Intent();
                            setResult(198,intent);
                            finish();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent intent =new Intent();
                        intent.putExtra("msg", "数据格式异常");
                        setResult(198,intent);
                        finish();
                    }
                } else {
                    Intent intent =new Intent();
                    intent.putExtra("msg", "网络异常");
                    setResult(198,intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected int setViewId() {
        // The layout must contain tv_title and iv_back, because the generated binding requires
        // both.
        return R.layout.activity_web;
    }

    /**
     * The back button cancels at any stage and reports the cancellation through 198 and msg.
     */
    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        Intent intent =new Intent();
        intent.putExtra("msg", "认证取消");
        setResult(198,intent);
        finish();
    }

}
