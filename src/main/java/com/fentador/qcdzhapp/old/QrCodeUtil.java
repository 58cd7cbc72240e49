/*
 * Drives QR-code-triggered certificate application and signing flows for several signing SDKs,
 * each step showing a LoadingDialog, calling a service or SDK asynchronously and continuing in its
 * callback. One shared instance holds the Activity context and per-flow state in fields, so a
 * later step reads what an earlier step stored (contentInfo, cerNo, msspId, data), and two flows
 * must not run at once. Application starts at qrCodeForCAApplyCert or xinAnCodeApplyCert and ends
 * in applyCallback; signing starts at qrCodeForCASign, qrCodeForHandSign or signBJCA. Most
 * outcomes end in sendMessageToClient, which toasts, opens MainActivity and finishes the current
 * Activity. Two timed polls share one counter and one Handler, and release cancels them and drops
 * the context.
 */
package com.fentador.qcdzhapp.old;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.org.bjca.signet.sdk.SignetSDKInstance;

import com.ccit.www.mobileshieldsdk.ShieldSDK;
import com.ccit.www.mobileshieldsdk.interfaces.ApplyCertSynResultVo;
import com.ccit.www.mobileshieldsdk.interfaces.QueryCertResultVo;
import com.ccit.www.mobileshieldsdk.interfaces.SignatureResultVo;
import com.ccit.www.mobileshieldsdk.okutils.okhttp3.Call;
import com.ccit.www.mobileshieldsdk.okutils.okhttputils.OkHttpUtils;
import com.ccit.www.mobileshieldsdk.okutils.okhttputils.callback.StringCallback;
import com.ccit.www.mobileshieldsdk.sdkresultvo.CertResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.ResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.SignResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.User;
import com.google.gson.Gson;
import com.seldebex.hnxacasdk.ClientSDKBase;
import com.seldebex.hnxacasdk.ClientSDKFactory;
import com.seldebex.hnxacasdk.enums.SoftKeySuppliers;
import com.seldebex.hnxacasdk.interfaces.ClientCertSignCallback;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.bean.BJCARegistBean;
import com.fentador.qcdzhapp.bean.ConfigBean;
import com.fentador.qcdzhapp.bean.Constant;
import com.fentador.qcdzhapp.bean.XinAnHashBean;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.certification.HandSignActivity;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.pdfsign.view.HandWriteActivity;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.utils.XinAnUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeUtil {
    /**
     * Request code for startActivityForResult when signNew opens the handwriting screen; the drawn
     * result returns to the calling Activity's onActivityResult under this code.
     */
    public static final int XINAN_HAND_WRITE_REQUEST = 1;
    /**
     * Same role for the handwriting screen opened by bJCAHandWriteSign, so the calling Activity
     * can tell the two flows apart by request code.
     */
    public static final int BJCA_HAND_WRITE_REQUEST = 2;
    /**
     * Request code (366 decimal) given to the real-name certification screen that queryByOld opens
     * when no local certificate is found.
     */
    public static final int SIGN_CER_CODE = 0x16e;
    private static final String TAG = "QrCodeUtil";
    //单例模式
    private static Context context;
    /**
     * Lazily created singleton; getInstance creates it under the class lock.
     */
    private static QrCodeUtil qrCodeUtil;
    /**
     * Poll counter shared by pollHash and queryBaseBJCA; each timed run increments it and a run
     * that finds it above maxCount gives up, so with 10 the eleventh run aborts after ten
     * attempts. Each poll resets it to zero when it stops.
     */
    private int count = 0;
    private int maxCount = 10;
    /**
     * Certificate text returned by queryCer in signNew, sent later as cert_base64 by
     * submitSignInfo.
     */
    private String cerInfo;
    /**
     * Last msg text seen by pollHash, shown if polling runs out; null means no reply text arrived
     * during the poll.
     */
    private String message;

    /**
     * The static context is replaced on every call, even when the instance already exists, so
     * pending callbacks of an earlier flow use the newest caller's context. Callers must pass an
     * Activity, because many paths cast it to start activities or finish.
     */
    public static synchronized QrCodeUtil getInstance(Context con) {
        context = con;
        if (qrCodeUtil == null) {
            qrCodeUtil = new QrCodeUtil();
        }
        return qrCodeUtil;
    }

    private QrCodeUtil() {
    }

    /**
     * Set by signOld from the certId key and compared in startSign with the CN of the certificate
     * that produced the signature.
     */
    private String certCN;
    private String businessNo;
    /**
     * Raw hash text from the old QR format; startSign signs its UTF-8 bytes as they are.
     */
    private String hash;
    /**
     * Expected certificate serial from the QR code, compared with "00" followed by the lower-case
     * hex of the signing certificate's serial.
     */
    private String serial;

    /**
     * Area key from the QR map, used to look up the app server in apply and the sign server in
     * startSign.
     */
    private String areaCode;
    private String busiId;
    /**
     * QR id value, sent as cert_id in the type 1 upload and as hash_id when polling for the hash.
     */
    private String id;
    private String userName;
    private String cerNo;
    /**
     * Current loading dialog; most steps replace it with a new one, and closeDialog only cancels
     * the one this field points to at that moment.
     */
    public LoadingDialog dialog;
    /**
     * ShieldSDK handle stored by signOld so that startSign calls signature on the same instance.
     */
    private ShieldSDK shieldSDK;
    /**
     * Document data saved by signBJCA and reused by submitBJCA, so submitBJCA relies on signBJCA
     * having run first.
     */
    private String data;
    /**
     * Map from local user id to user name read from SignetSDKInstance.getUserList; queryBaseBJCA
     * waits while it is null.
     */
    private HashMap<String, String> userList = null;
    /**
     * Local user id chosen in signBJCA whose name matches the signer; submitBJCA reuses it.
     */
    private String msspId;
    /**
     * Full QR text of the current signing request, kept so applyCallback can restart
     * qrCodeForCASign after a certificate is applied mid-signing.
     */
    private String contentInfo;
    private HashMap<String, String> map;

    /**
     * Handler running the timed polls; set to null when a poll succeeds or runs out, so release
     * knows whether callbacks may be pending.
     */
    private Handler mHandler;
    /**
     * Callback URL from xinAnCodeApplyCert; together with uId it makes applyCallback notify this
     * URL after a successful sync.
     */
    private String xinAnCallback;
    private String uId;
    private String callBackUrl;
    /**
     * True only while an application started by apply() is in progress; applyCallback clears it
     * and resumes signing instead of reporting success.
     */
    private boolean signAfterApply;

    /**
     * 信安申请证书
     *
     * @param areaStr
     * @param name
     * @param cardNum
     */
    public void qrCodeForCAApplyCert(String areaStr, String name, String cardNum, String phone) {
        // Configuration for the area is loaded first, because the app server address and the
        // chosen application path depend on it.
        dialog = new LoadingDialog(context, "配置获取中");
        dialog.show();
        // On a configuration failure nothing is applied and the flow ends with an error toast.
        CommonUtil.getInstance().initConfig(areaStr, new MessageCallback<Integer, String>() {
            @Override
            public void success(Integer integer) {
                closeDialog();
                try {
                    String server = AppUtils.getInstance().getAppserver(areaStr);
                    callBackUrl = server + Api.APPLY_CER_CALLBACK;
                    // Shared preference picks the application path; it defaults to the older
                    // ShieldSDK path when never set.
                    boolean newXinAn = SystemUtil.getSharedBoolean("newXinAn", false);
                    if (newXinAn) {
                        mobileApplyCer(name, cardNum, phone, callBackUrl);
                    } else {
                        mobileApplyCerOld(name, cardNum, callBackUrl);
                    }
                } catch (Exception e) {
                    // Any exception while resolving the server or starting either path ends the
                    // flow with a generic data error.
                    sendMessageToClient("配置项目数据异常");
                }
            }

            @Override
            public void fail(String s) {
                sendMessageToClient("获取配置项失败");
            }
        });
    }

    /**
     * 旧版移动认证
     * 证书申请 移动端认证
     *
     * @param name
     * @param cardNum
     * @param callBackUrl
     */
    public void mobileApplyCerOld(String name, String cardNum, String callBackUrl) {
        // Older path: ShieldSDK applies for the certificate with card type "01" and a fixed unit
        // name, and the card number is passed a second time as a separate argument.
        dialog = new LoadingDialog(context, "证书申请中");
        dialog.show();
        User user = new User();
        user.setUserName(name);
        user.setCardType("01");
        user.setCardNum(cardNum);
        user.setUnitName("工商系统电子政务");
        ShieldSDK.getInstance(context).applyCert(user, user.getCardNum(), "10005", new ApplyCertSynResultVo() {

            @Override
            public void applyCertSynCallBack(ResultVo resultVo) {
                closeDialog();
                String resultCode = resultVo.getResultCode();
                String resultDesc = resultVo.getResultDesc();
                // Result code "0" is the only success value; the server is then told of the new
                // certificate via applyCallback, otherwise the SDK's description is shown.
                if ("0".equals(resultCode)) {
                    applyCallback(cardNum, callBackUrl);
                } else {
                    sendMessageToClient("证书申请失败：" + resultDesc);
                }
            }
        });
    }

    /**
     * 新版实名认证申请证书
     *
     * @param name
     * @param cardNum
     * @param phone
     * @param callBackUrl
     */
    public void mobileApplyCer(String name, String cardNum, String phone, String callBackUrl) {
        // A blank phone triggers a lookup of the real-name record so the form can be prefilled;
        // phone must not be null, since trim is called on it.
        if (TextUtils.isEmpty(phone.trim())) {
            dialog = new LoadingDialog(context, "实名信息获取中");
            dialog.show();
            CommonUtil.getInstance().isCheckReal(name, cardNum, new MessageCallback<String, String>() {
                @Override
                public void success(String s) {
                    closeDialog();
                    applyLoad(name, cardNum, s, callBackUrl);
                }

                @Override
                public void fail(String s) {
                    // A failed lookup still opens the form, with an empty phone field for the user
                    // to fill in.
                    closeDialog();
                    applyLoad(name, cardNum, "", callBackUrl);
                }
            });
        } else {
            applyLoad(name, cardNum, phone, callBackUrl);
        }
    }

    //信安认证
    private void applyLoad(String name, String cardNum, String phone, String callBackUrl) {
        // Shows a form with name and card number fixed, two PIN fields and an editable phone;
        // submitting applies for the certificate without further SDK pages.
        View view = View.inflate(context, R.layout.item_apply_cer, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        dialog.show();
        int width = BaseUtil.getInstance().getScreenWidth(context);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Dialog width is four fifths of the screen width, e.g. a 1080 px screen gives 864 px.
        layoutParams.width = width * 4 / 5;
        dialog.getWindow().setAttributes(layoutParams);
        TextView tvName = view.findViewById(R.id.tv_name);
        TextView tvCer = view.findViewById(R.id.tv_cer);
        tvName.setText(name);
        tvCer.setText(cardNum);
        Button btnSubmit = view.findViewById(R.id.btn_submit);
        EditText etPin1 = view.findViewById(R.id.et_pin1);
        EditText etPin2 = view.findViewById(R.id.et_pin2);
        EditText etPhone = view.findViewById(R.id.et_phone);
        etPhone.setText(phone);
        // Checks run in order and the first failing one only toasts, leaving the form open for
        // correction.
        btnSubmit.setOnClickListener(view1 -> {
            if (etPin1.getText().toString().trim().length() != 6 && etPin2.getText().toString().trim().length() != 6) {
                ToastUtil.getInstance().showMsg("密码长度只能为6位");
            } else if (!etPin1.getText().toString().trim().equals(etPin2.getText().toString().trim())) {
                ToastUtil.getInstance().showMsg("对不起，您两次输入的密码不一致");
            } else if (!BaseUtil.getInstance().isPhone(etPhone.getText().toString())) {
                ToastUtil.getInstance().showMsg("对不起，您的的手机号格式不正确");
            } else {
                // Form is closed before the request; this.dialog names the loading dialog field,
                // separate from the local AlertDialog called dialog.
                dialog.cancel();
                //申请证书 接口
                this.dialog = new LoadingDialog(context, "证书申请中");
                this.dialog.show();
                //申请证书
                XinAnUtil.getInstance().applyCerNoPage(context, name, cardNum, etPhone.getText().toString().trim(), etPin2.getText().toString(), new MessageCallback<String, String>() {
                    @Override
                    public void success(String s) {
                        //调用服务器接口，提交申请状态
                        closeDialog();
                        applyCallback(cardNum, callBackUrl);
                    }

                    @Override
                    public void fail(String msg) {
                        // Inside this callback the bare name dialog would mean the local
                        // AlertDialog, so the outer instance is named to reach the loading dialog
                        // field.
                        QrCodeUtil.this.dialog.cancel();
                        sendMessageToClient(msg);
                    }
                });
            }
        });

    }

    /**
     * 申请结果回调
     */
    @SuppressLint("HandlerLeak")
    private void applyCallback(final String cardNum, String callBackUrl) {
        // Tells the app server that the card holder now has a certificate; applySign and applyType
        // are both sent as "1".
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("paperNumber", cardNum);
        hashMap.put("applySign", "1");
        hashMap.put("applyType", "1");
        LogUtil.e("信安证书同步url：" + callBackUrl + "，参数：" + hashMap.toString());
        dialog = new LoadingDialog(context, "提交中");
        dialog.show();
        // doVolley reports through this Handler, with what 1 for a usable reply and the body under
        // the "value" key.
        AppUtils.getInstance().doVolley(callBackUrl, hashMap, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String value = msg.getData().getString("value");
                LogUtil.e("证书同步的返回值：" + value);
                dialog.cancel();
                if (msg.what == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        // getBoolean throws JSONException when success is missing, which lands in
                        // the data error branch.
                        boolean modifySuccess = jsonObject.getBoolean("success");
                        if (modifySuccess) {
                            //扫码签名时申请的证书
                            if (signAfterApply) {
                                signAfterApply = false;
                                closeDialog();
                                //进行扫码签名
                                qrCodeForCASign(contentInfo);
                            } else {
                                sendMessageToClient("证书申请成功！");
                            }
                            // 调用信安同步证书接口进行同步信息
                            if (uId != null && xinAnCallback != null) {
                                // This notification is fire-and-forget: an empty Handler receives
                                // and drops its reply.
                                AppUtils.getInstance().doVolley(xinAnCallback + "?uId=" + uId, null, new Handler());
                            }

                        } else {
                            // This branch and the network failure branch both report that the
                            // certificate was issued but the server did not record it.
                            sendMessageToClient("证书申请成功，与服务器同步信息失败，请联系管理员处理!");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendMessageToClient("数据异常");
                    }
                } else {
                    sendMessageToClient("证书申请成功，与服务器同步信息失败，请联系管理员处理!");
                }
            }
        });
    }

    /**
     * 信安扫码签名
     *
     * @param contentInfo
     */
    public void qrCodeForCASign(String contentInfo) {
        // QR text is stored first, because an apply-then-sign round trip later replays it from
        // this field.
        this.contentInfo = contentInfo;
        map = AppUtils.getInstance().contentToMap(contentInfo);
        // A busiId key marks the newer QR format; anything else goes through the older ShieldSDK
        // format.
        if (map.get("busiId") != null) {
            //新版客户端
            signNew(map);
        } else {
            //旧版客户端
            signOld(map);
        }
    }

    /**
     * 新版客户端签名方式
     *
     * @param map
     */
    private void signNew(HashMap<String, String> map) {
        userName = map.get("userName");
        cerNo = map.get("cerNo");
        busiId = map.get("busiId");
        id = map.get("id");
        areaCode = map.get("area");
        // The first missing required value ends the flow with its own message; area and id are
        // stored without checks.
        if (userName == null || TextUtils.isEmpty(userName)) {
            sendMessageToClient("用户名为空");
        } else if (cerNo == null || TextUtils.isEmpty(cerNo)) {
            sendMessageToClient("用户证件号为空");
        } else if (busiId == null || TextUtils.isEmpty(busiId)) {
            sendMessageToClient("业务编号为空");
        } else if (map.get("flag") == null || TextUtils.isEmpty(map.get("flag"))) {
            sendMessageToClient("签名方式为空");
        } else {
            // App server is resolved up front because the signature image request below needs it.
            String appserver = AppUtils.getInstance().getAppserver(areaCode);
            dialog = new LoadingDialog(context, "证书查询中");
            dialog.show();
            // queryCer looks for a certificate under cerNo; its text is kept in cerInfo for the
            // upload in submitSignInfo.
            XinAnUtil.getInstance().queryCer(context, cerNo, new MessageCallback<String, String>() {
                @Override
                public void success(String s) {
                    closeDialog();
                    cerInfo = s;
                    //从缓存中读取是手写生成签名图片还是系统生成
                    boolean handWrite = SystemUtil.getSharedBoolean("handWrite", false);
                    if (handWrite) {
                        Intent intent = new Intent(context, HandWriteActivity.class);
                        ((Activity) context).startActivityForResult(intent, XINAN_HAND_WRITE_REQUEST);
                    } else {
                        dialog = new LoadingDialog(context, "签名图片获取中");
                        dialog.show();
                        // The generated image is saved under Constant.SDPATH and its file name is
                        // passed to submitSignInfo.
                        SignUtils.getInstance(context).createSignPic(appserver, Constant.SDPATH, cerNo, userName, new MessageCallback<String, String>() {
                            @Override
                            public void success(String s) {
                                closeDialog();
                                submitSignInfo(s);
                                LogUtil.e("获取签名图片成功");
                            }

                            @Override
                            public void fail(String s) {
                                closeDialog();
                                sendMessageToClient(s);
                                LogUtil.e("获取签名图片失败：" + s);
                            }
                        });
                    }
                }

                @Override
                public void fail(String s) {
                    // No certificate found this way: fall back to checking for one made by the
                    // older ShieldSDK path, while the loading dialog stays up until queryByOld
                    // closes it.
                    queryByOld();
                }
            });

        }
    }

    /**
     * 移动认证证书查询
     */
    private void queryByOld() {
        // Looks up the cerNo stored by signNew with the same arguments the older application path
        // used.
        ShieldSDK.getInstance(context).queryCert(cerNo, "10005", new QueryCertResultVo() {

            @Override
            public void queryCertCallBack(CertResultVo certResultVo) {
                closeDialog();
                // An old certificate exists: ask the user to upgrade, which applies for a new
                // certificate and then resumes signing; otherwise the user goes to real-name
                // certification with SIGN_CER_CODE.
                if ("0".equals(certResultVo.getResultCode())) {
                    new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                            .setTitle("提示")
                            .setMessage("尊敬的用户，因为证书系统升级，您本地的证书需要同步升级，请核对个人信息后完成升级操作")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                    apply();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel only dismisses the prompt; the Activity stays open with no
                            // result message.
                            dialogInterface.cancel();
                        }
                    }).create().show();
                } else {
                    //跳转认证
                    CommonUtil.getInstance().startToRealCertifyCheck((Activity) context, cerNo, userName, "", areaCode, "", SIGN_CER_CODE);
                }
            }
        });
    }

    /**
     * 扫码签名之申请证书
     */
    public void apply() {
        // Flag is set before applying so applyCallback resumes signing rather than reporting
        // success.
        signAfterApply = true;
        String appserver = AppUtils.getInstance().getAppserver(areaCode);
        String callBackUrl = appserver + Api.APPLY_CER_CALLBACK;
        // Empty phone makes mobileApplyCer look up the real-name record before showing the form.
        mobileApplyCer(userName, cerNo, "", callBackUrl);
    }

    /**
     * 提交签名操作
     *
     * @param picName
     */
    @SuppressLint("HandlerLeak")
    public void submitSignInfo(String picName) {
        // First of three requests to the certificate signing service, told apart by type: 1
        // uploads image and certificate, 3 polls for the hash, 2 uploads the signature.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("type", "1");
        // Image is read from Constant.SDPATH plus picName, Base64-encoded, and stripped of
        // whitespace by replaceBlank.
        hashMap.put("pic_base64", replaceBlank(AppUtils.getInstance().imageToBase64(Constant.SDPATH + "/" + picName)));
        hashMap.put("cert_id", id);
        hashMap.put("cert_base64", cerInfo);
        dialog = new LoadingDialog(context, "加载中");
        dialog.show();
        // Service base URL comes from the configuration JSON cached in preferences by the config
        // loading step.
        String info = SystemUtil.getSharedString("config");
        Gson gson = new Gson();
        ConfigBean configBean = gson.fromJson(info, ConfigBean.class);
        String certSignUrl = configBean.getSysConstants().getCertSignUrl();
        if (TextUtils.isEmpty(certSignUrl)) {
            sendMessageToClient("签名服务器地址为空");
        } else {
            AppUtils.getInstance().doVolley(certSignUrl + "/recCertAndPicOrSign", hashMap, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    String value = msg.getData().getString("value");

                    LogUtil.e("上传签名信息的返回值：" + value);
                    if (msg.what == 1) {
                        try {
                            JSONObject jsonObject = new JSONObject(value);
                            String message = jsonObject.optString("msg", "获取上传信息出错");
                            // Only this exact acknowledgement text starts hash polling, and the
                            // loading dialog stays open through the whole poll.
                            if ("已接收并存储".equals(message)) {
                                pollHash(id, busiId);
                            } else {
                                closeDialog();
                                sendMessageToClient(message);
                            }
                        } catch (JSONException e) {
                            closeDialog();
                            e.printStackTrace();
                            sendMessageToClient("数据异常");
                        }
                    } else {
                        closeDialog();
                        sendMessageToClient("网络异常");
                    }
                }
            });
        }
    }

    /**
     * Polls the signing service every 2000 ms for the hash tied to id. Each unsuccessful reply
     * calls pollHash again, which makes a new Handler and schedules another run, and count ends
     * the chain: with maxCount 10, ten requests at most go out and the eleventh run reports
     * failure after about 22 seconds of delays plus network time.
     */
    private void pollHash(String id, String busiId) {
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @SuppressLint("HandlerLeak")
            @Override
            public void run() {
                // 轮询达到最大次数，停止轮询，进行提示

                count++;
                LogUtil.e("count" + ":" + count);
                if (count > maxCount) {
                    count = 0;
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler = null;
                    closeDialog();
                    // Shows the last server message if one arrived during polling, otherwise a
                    // generic failure.
                    sendMessageToClient(message == null ? "签名信息提交失败" : message);
                } else {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("type", "3");
                    map.put("hash_id", id);
                    String info = SystemUtil.getSharedString("config");
                    Gson gson = new Gson();
                    ConfigBean configBean = gson.fromJson(info, ConfigBean.class);
                    String certSignUrl = configBean.getSysConstants().getCertSignUrl();
                    if (TextUtils.isEmpty(certSignUrl)) {
                        // Count is reset so that a later poll starts from zero.
                        count = 0;
                        sendMessageToClient("签名服务器地址为空");
                    } else {
                        LogUtil.e("轮询地址：" + certSignUrl + "/getCertAndPicOrSign");
                        // Type 3 with hash_id asks whether the document hash is ready yet.
                        AppUtils.getInstance().doVolley(certSignUrl + "/getCertAndPicOrSign", map, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 1) {
                                    String value = msg.getData().getString("value");
                                    LogUtil.e("轮询返回值：" + value);
                                    Gson gson = new Gson();
                                    XinAnHashBean xinAnHashBean = gson.fromJson(value, XinAnHashBean.class);
                                    // Success needs both the result code and the exact message;
                                    // the hash id returned here, not the original id, goes into
                                    // the signature upload.
                                    if ("0X00000000".equalsIgnoreCase(xinAnHashBean.getResult_code()) && "已获取hash值".equalsIgnoreCase(xinAnHashBean.getMsg())) {
                                        XinAnHashBean.DataBean data = xinAnHashBean.getData();
                                        String hash = data.getHash();
                                        String hashId = data.getHash_id();
                                        closeDialog();
                                        mHandler = null;
                                        count = 0;
                                        initSignValue(hashId, hash, busiId);
                                    } else {
                                        message = xinAnHashBean.getMsg();
                                        pollHash(id, busiId);
                                    }
                                } else {
                                    // A network failure ends the poll at once instead of retrying.
                                    count = 0;
                                    sendMessageToClient("网络异常");
                                }
                            }

                        });
                    }

                }
            }
        }, 2000);
    }

    /**
     * 签名信息获取
     *
     * @param hashId
     * @param hash
     * @param busiId
     */
    private void initSignValue(String hashId, String hash, String busiId) {
        // PIN is asked for before any SDK instance exists, so cancelling the PIN dialog ends the
        // flow without touching the SDK.
        CommonUtil.getInstance().showPinInput(context, new MessageCallback<String, String>() {
            @Override
            public void success(String pin) {
                dialog = new LoadingDialog(context, "签名中");
                dialog.show();
                // A signing instance is created per signature for the certificate under cerNo and
                // released on each outcome of its callback below.
                final ClientSDKBase sdkInstance = ClientSDKFactory.INSTANCE.createClientSDKInstance(context, "YOUR_SELDEBEX_APP_KEY", cerNo, SoftKeySuppliers.ZY);
                sdkInstance.isShowLoadingPage(false);

                // hash arrives Base64-encoded from the service and is decoded to raw bytes before
                // signing; busiId is passed as the business number.
                sdkInstance.signDataNoPageByte(pin, busiId, Base64.decode(hash, Base64.DEFAULT), new ClientCertSignCallback() {

                    @SuppressLint("HandlerLeak")
                    @Override
                    public void resultCallback(String interfaceId, String businessNo, String resultCode, String resultMsg, String cert, String signValue, String mark) {
                        // Result code "0" is success; signValue is then uploaded as type 2
                        // together with the hash id.
                        if ("0".equalsIgnoreCase(resultCode)) {
                            closeDialog();
                            dialog = new LoadingDialog(context, "签名上传中");
                            dialog.show();
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("type", "2");
                            hashMap.put("sign_id", hashId);
                            hashMap.put("sign_base64", signValue);
                            LogUtil.e("提交签名参数：" + hashMap.toString());
                            String info = SystemUtil.getSharedString("config");
                            Gson gson = new Gson();
                            ConfigBean configBean = gson.fromJson(info, ConfigBean.class);
                            String certSignUrl = configBean.getSysConstants().getCertSignUrl();
                            if (TextUtils.isEmpty(certSignUrl)) {
                                sdkInstance.release();
                                sendMessageToClient("签名服务器地址为空");
                            } else {
                                AppUtils.getInstance().doVolley(certSignUrl + "/recCertAndPicOrSign", hashMap, new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        // Any reply, good or bad, releases the signing instance
                                        // first.
                                        dialog.cancel();
                                        sdkInstance.release();
                                        if (msg.what == 1) {
                                            String value = msg.getData().getString("value");
                                            try {
                                                JSONObject jsonObject = new JSONObject(value);
                                                String message = jsonObject.optString("msg", "提交失败");
                                                // Same acknowledgement text as the type 1 upload
                                                // marks success.
                                                if ("已接收并存储".equals(message)) {
                                                    sendMessageToClient("签名成功");
                                                } else {
                                                    sendMessageToClient(message);
                                                }

                                            } catch (JSONException e) {
                                                sendMessageToClient("数据异常");
                                                e.printStackTrace();
                                            }
                                        } else {
                                            sendMessageToClient("网络异常");
                                        }
                                    }
                                });
                            }
                        } else {
                            sdkInstance.release();
                            sendMessageToClient(resultMsg);
                        }
                    }
                });
            }

            @Override
            public void fail(String s) {
                sendMessageToClient(s);
            }
        });
    }

    /**
     * 旧版客户端签名方式
     *
     * @param map
     */
    private void signOld(HashMap<String, String> map) {
        // Older format: certId, businessNo, hash and serial must all be present; area is read
        // without a check.
        certCN = map.get("certId");
        businessNo = map.get("businessNo");
        hash = map.get("hash");
        serial = map.get("serial");
        areaCode = map.get("area");
        if (certCN == null || TextUtils.isEmpty(certCN)) {
            sendMessageToClient("证件号为空");
        } else if (businessNo == null || TextUtils.isEmpty(businessNo)) {
            sendMessageToClient("业务编号为空");
        } else if (hash == null || TextUtils.isEmpty(hash)) {
            sendMessageToClient("签名hash为空");
        } else if (serial == null || TextUtils.isEmpty(serial)) {
            sendMessageToClient("证书编号为空");
        } else {
            shieldSDK = ShieldSDK.getInstance(context);
            // Checks for a local certificate under certCN before signing.
            shieldSDK.queryCert(certCN, "10005", new QueryCertResultVo() {

                @Override
                public void queryCertCallBack(CertResultVo certResultVo) {
                    // signOld creates no dialog itself, so the field may be null here and is
                    // checked before cancelling.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    String resultCode = certResultVo.getResultCode();
                    LogUtil.e("判断是否有信安证书：" + resultCode);
                    if ("0".equals(resultCode)) {
                        startSign(areaCode);
                    } else {
                        // A missing certificate opens MainActivity without finishing the current
                        // Activity, unlike sendMessageToClient.
                        ToastUtil.getInstance().showMsg("本地没有找到相应证书，请先进行云证书申请后，再进行签名操作");
                        Intent intent = new Intent(context, MainActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * 开始进行扫码签名前的准备工作
     *
     * @param areaCode
     */
    private void startSign(String areaCode) {
        // Sign server for the area receives the signature once the certificate checks pass.
        String signServer = AppUtils.getInstance().getSignServer(areaCode);
        // Signs the UTF-8 bytes of the hash text with the certificate under certCN, passing
        // businessNo so the result carries it back.
        shieldSDK.signature(hash.getBytes(Charset.forName("utf-8")), certCN, "10005", "20", businessNo, new SignatureResultVo() {

            @SuppressLint("HandlerLeak")
            @Override
            public void signatureCallBack(SignResultVo signResultVo) {
                //签名结果code 成功为0
                if ("0".equals(signResultVo.getResultCode())) {

                    String cert = signResultVo.getSignCert();
                    // Signing certificate comes back Base64-encoded and is decoded into a stream
                    // for the X.509 parser.
                    ByteArrayInputStream in = new ByteArrayInputStream(Base64.decode(cert.getBytes(Charset.forName("utf-8")), Base64.DEFAULT));
                    //读取证书流
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate certificate = (X509Certificate) cf.generateCertificate(in);
                        // 带有X500名称的类是专门针对X.509证书的主体和发放者字段的。
                        String subject = certificate.getSubjectX500Principal().getName();
                        // 解析字符串
                        String[] arrs = subject.split(",");
                        String name = null;
                        for (int i = 0; i < arrs.length; i++) {
                            if (arrs[i].contains("CN=")) {
                                name = arrs[i].replace("CN=", "");
                            }
                        }
                        BigInteger big = certificate.getSerialNumber();
                        // Serial becomes "00" plus the lower-case hex of its low 64 bits, e.g.
                        // 6699 gives "001a2b"; the QR serial must equal that text exactly.
                        String serialHex = "00" + Long.toHexString(big.longValue());
                        LogUtil.e("签名证书序列号:" + serialHex + "，签名服务器地址：" + signServer);
                        // Both the CN and the serial must match the QR values; otherwise nothing
                        // is uploaded and the user is told the certificate does not match.
                        if (certCN.equals(name) && serial.equals(serialHex)) {
                            dialog = new LoadingDialog(context, "签名中");
                            dialog.show();
                            // Posts the business number returned with the signature and the
                            // signature data.
                            OkHttpUtils.post()
                                    .url(signServer + "/signDataService/saveData.do")
                                    .addParams("serialNumber", signResultVo.getBusinessNo())
                                    .addParams("signValue", signResultVo.getSignData())
                                    .build()
                                    .execute(new StringCallback() {

                                        @Override
                                        public void onError(Call call, Exception e, int id) {
                                            e.printStackTrace();
                                            sendMessageToClient("签名上传失败");
                                        }

                                        @Override
                                        public void onResponse(String response, int id) {
                                            LogUtil.e("云签名返回值：" + response);
                                            // Any reply containing "0000" counts as success.
                                            if (response.contains("0000")) {
                                                sendMessageToClient("签名成功");
                                            } else {
                                                sendMessageToClient("签名上传失败");
                                            }
                                        }
                                    });
                        } else {
                            sendMessageToClient("签名未成功,有可能是签名人员姓名与证书姓名不一致,或者是您在不同手机上申请了多次电子证书,请使用最新申请的电子证书进行签名");
                        }

                    } catch (CertificateException e) {
                        e.printStackTrace();
                        sendMessageToClient("证书解析失败");
                    } finally {
                        // Stream is closed on every path, including a parse failure.
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // SDK signing failure only shows a toast; the Activity stays open.
                    Toast.makeText(context, signResultVo.getResultDesc(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 信安手写签名
     *
     * @param contentInfo
     */
    public void qrCodeForHandSign(String contentInfo) {
        // Hand-sign QR carries area, signer, business id, page number, rectangle corners
        // x0/y0/x1/y1, hztzs and PDF fields, all passed on to HandSignActivity.
        HashMap<String, String> hashMap = AppUtils.getInstance().contentToMap(contentInfo);
        final String area = hashMap.get("area");
        final String appServer = AppUtils.getInstance().getAppserver(area);
        final String cerNo = hashMap.get("cerNo");
        final String userName = hashMap.get("userName");
        final String busiId = hashMap.get("busiId");
        final String hztzs = hashMap.get("hztzs");//汇总条数
        final String nPageNo = hashMap.get("nPageNo");//页码
        final String x0 = hashMap.get("x0");//x   起始点
        final String y0 = hashMap.get("y0");//y   起始点
        final String x1 = hashMap.get("x1");
        final String y1 = hashMap.get("y1");
        final String phone = hashMap.get("phoneNumber");
        final String pdfFlag = hashMap.get("pdfFlag");
        final String pdfCode = hashMap.get("pdfCode");
        final String pdfVersion = hashMap.get("pdfVersion");
        LogUtil.e("业务访问url:" + appServer);
        // A local LoadingDialog is used, leaving the field dialog of other flows untouched.
        final LoadingDialog dialog = new LoadingDialog(context, "短信发送中");
        dialog.show();
        // The signer must confirm an SMS code sent to the QR's phone number before the hand-sign
        // screen opens; each failed step finishes the Activity.
        CommonUtil.getInstance().sendMessagePhone(phone, new MessageCallback<String, String>() {
            @Override
            public void success(String s) {
                dialog.cancel();
                // Shows only the text after the seventh character, e.g. the last four digits of an
                // eleven-digit number; phone must be at least seven characters long.
                ToastUtil.getInstance().showMsg("短信已发送至尾号为：" + phone.substring(7) + "的手机上");

                CommonUtil.getInstance().showEditDialog(context, new MessageCallback<String, String>() {
                    @Override
                    public void success(String s) {
                        LoadingDialog checkDialog = new LoadingDialog(context, "短信校验中");
                        checkDialog.show();
                        CommonUtil.getInstance().checkCode(phone, s, new MessageCallback<String, String>() {
                            @Override
                            public void success(String s) {
                                checkDialog.cancel();
                                // Only a verified code reaches the hand-sign screen; all collected
                                // QR values go along unchanged.
                                startToHandSign(appServer, cerNo, userName, busiId, nPageNo, x0, x1, y0, y1, hztzs, pdfFlag, pdfCode, pdfVersion);
                            }

                            @Override
                            public void fail(String s) {
                                checkDialog.cancel();
                                ToastUtil.getInstance().showMsg("短信校验失败");
                                ((Activity) context).finish();
                            }
                        });
                    }

                    @Override
                    public void fail(String s) {
                        ((Activity) context).finish();
                    }
                });
            }

            @Override
            public void fail(String s) {
                dialog.cancel();
                ((Activity) context).finish();
                ToastUtil.getInstance().showMsg(s);
            }
        });
    }

    /**
     * nPageNo must be a decimal integer, since Integer.parseInt throws NumberFormatException on
     * null or other text; it arrives as pageIndex. signFromFlag marks the launch as QR-originated,
     * and the result returns under request code 899.
     */
    private void startToHandSign(String appServer, String cerNo, String userName, String busiId, String nPageNo, String x0, String x1, String y0, String y1, String hztzs, String pdfFlag, String pdfCode, String pdfVersion) {
        Intent intent = new Intent(context, HandSignActivity.class);
        intent.putExtra("appServer", appServer);
        intent.putExtra("userId", cerNo);
        intent.putExtra("userName", userName);
        intent.putExtra("busiId", busiId);
        intent.putExtra("pageIndex", Integer.parseInt(nPageNo));
        intent.putExtra("x0", x0);
        intent.putExtra("y0", y0);
        intent.putExtra("x1", x1);
        intent.putExtra("y1", y1);
        intent.putExtra("hztzs", hztzs);
        intent.putExtra("pdfFlag", pdfFlag);
        intent.putExtra("pdfCode", pdfCode);
        intent.putExtra("signFromFlag", "qrCode");
        intent.putExtra("pdfVersion", pdfVersion);
        ((Activity) context).startActivityForResult(intent, 899);
    }

    /**
     * 云证书申请
     *
     * @param area
     * @param name
     * @param cerNo
     * @param bjSdkInstance
     */
    @SuppressLint("HandlerLeak")
    public void applyBeiJinCA(String area, String name, String cerNo, String phone, final SignetSDKInstance bjSdkInstance) {
        // Registration-code request sends name, paperNumber and phone to the URL found for this
        // area under "getBeiJinCA".
        HashMap<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("paperNumber", cerNo);
        map.put("phone", phone);
        String registUrl = AppUtils.getInstance().getUrl(area, "getBeiJinCA");
        dialog = new LoadingDialog(context, "获取注册码");
        dialog.show();
        LogUtil.e("访问地址：" + registUrl);
        LogUtil.e("参数：" + map.toString());
        AppUtils.getInstance().doVolley(registUrl, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                closeDialog();
                // what 1 carries the JSON reply, what 2 carries a message shown as is, and any
                // other value is treated as a network error.
                switch (msg.what) {
                    case 1:
                        String value = msg.getData().getString("value");
                        LogUtil.e("获取注册码返回值：" + value);

                        Gson gson = new Gson();
                        BJCARegistBean bjcaRegistBean = gson.fromJson(value, BJCARegistBean.class);
                        if (bjcaRegistBean.isSuccess()) {
                            //申请云证书
                            String registCode = bjcaRegistBean.getUserQRCode();
                            // The registration code is handed to the SDK, which continues
                            // registration with its own screens.
                            bjSdkInstance.register(context, registCode);
                        } else {
                            String message = bjcaRegistBean.getMsg();
                            // A reply saying the user already exists offers recovery through
                            // findBackBJCA; cancelling calls sendMessageToClient(null), which
                            // leaves without a toast.
                            if (message.contains("已经存在")) {
                                new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert)
                                        .setTitle("提示")
                                        .setMessage("您已经申请过证书，是否马上找回？")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.cancel();
                                                findBackBJCA(bjSdkInstance, name, cerNo, phone);

                                            }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        sendMessageToClient(null);
                                    }
                                }).create().show();
                            } else {
                                sendMessageToClient(message);
                            }
                        }
                        break;
                    case 2:
                        sendMessageToClient(msg.getData().getString("value"));
                        break;
                    default:
                        sendMessageToClient("网络异常");
                        LogUtil.e("获取注册码失败");
                        break;
                }
            }
        });
    }

    /**
     * 找回北京CA
     */
    @SuppressLint("HandlerLeak")
    private void findBackBJCA(final SignetSDKInstance bjSdkInstance, String name, String cerNo, String phone) {
        // Sends name, mobile and paperNumber to the URL for key "xgsjhm_bj" before the SDK is
        // asked to recover the user.
        dialog = new LoadingDialog(context, "加载中");
        dialog.show();
        String url = AppUtils.getInstance().getUrl("xgsjhm_bj");
        HashMap<String, String> map = new HashMap<>(3);
        map.put("name", name);
        map.put("mobile", phone);
        map.put("paperNumber", cerNo);
        LogUtil.e("请求ur：" + ":" + url);
        LogUtil.e("请求参数：" + map.toString());
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String value = msg.getData().getString("value");
                dialog.cancel();
                LogUtil.e("修改手机号的返回值：" + value);
                if (msg.what == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        boolean success = jsonObject.optBoolean("success", false);
                        // Only a success flag lets the SDK recover the user; failures here only
                        // toast and keep the Activity open.
                        if (success) {
                            bjSdkInstance.findBackUser(context, name, cerNo);
                        } else {
                            String msg1 = jsonObject.optString("msg", "数据异常，请稍后再试");
                            ToastUtil.getInstance().showMsg(msg1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("数据异常");
                    }

                } else {
                    ToastUtil.getInstance().showMsg("网络异常");
                }
            }
        });
    }

    /**
     * Cancels only the dialog currently held in the field and only if showing, so calling it twice
     * does nothing more.
     */
    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    //传递结果
    private void sendMessageToClient(String content) {
        // Ends most flows: closes the loading dialog, toasts content unless null, returns to
        // MainActivity and finishes the current Activity, so context must be an Activity.
        closeDialog();
        if (content != null) {
            Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    private String replaceBlank(String str) {
        // Null input yields an empty string.
        String dest = "";
        if (str != null) {
            // The pattern matches any run of whitespace, so replaceAll strips spaces, tabs and
            // line breaks, e.g. "ab\n cd" becomes "abcd"; this keeps line breaks out of Base64
            // request parameters.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Cancels a pending poll and drops the static context; getInstance must be called again
        // with a context before the next flow.
        try {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
            context = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 北京CA签名
     *
     * @param name
     * @param areaCode
     * @param data
     * @param bjSdkInstance
     */
    public void signBJCA(final String name, String areaCode, String data, String phone, final SignetSDKInstance bjSdkInstance) {

        // User list is read before the query starts; queryBaseBJCA then waits until it is
        // non-null.
        userList = bjSdkInstance.getUserList(context);
        // data is kept in a field because submitBJCA later sends it with the signature image.
        this.data = data;
        dialog = new LoadingDialog(context, "证书查询中");
        dialog.show();
        queryBaseBJCA(new MessageCallback<String, String>() {
            @Override
            public void success(String s) {
                if (userList != null && userList.size() > 0) {
                    msspId = null;
                    for (Map.Entry<String, String> entry : userList.entrySet()) {
                        LogUtil.e("key：" + entry.getKey() + "，value：" + entry.getValue());
                        // Picks the first local user whose name equals the signer's, ignoring
                        // case; HashMap iteration order decides among several equal names.
                        if (name.equalsIgnoreCase(entry.getValue())) {
                            msspId = entry.getKey();
                            break;
                        }
                    }
                    // Null after the loop means no local user matched the signer's name.
                    if (msspId == null) {
                        sendMessageToClient("本地未找到相应证书");
                    } else {
                        closeDialog();
                        // Dialog is closed before the SDK takes over with its own screens.
                        bjSdkInstance.signData(context, msspId, data);
                    }
                } else {
                    sendMessageToClient("本地未找到相应证书");
                }

            }

            @Override
            public void fail(String s) {
                sendMessageToClient("本地未找到相应证书");
            }
        });

    }

    /**
     * Reloads server configuration when none is cached or the area differs from Config.AREA, then
     * obtains the signature image.
     */
    private void planBJCA(final SignetSDKInstance bjSdkInstance, final String name, final String areaCode) {
        String info = SystemUtil.getSharedString("config");
        if (info == null || !areaCode.equalsIgnoreCase(Config.AREA)) {
            CommonUtil.getInstance().initConfig(areaCode, new MessageCallback<Integer, String>() {
                @Override
                public void success(Integer integer) {
                    // Configuration is in place, so the image step can resolve servers for this
                    // area.
                    getSignPhoto(bjSdkInstance, name, areaCode);
                }

                @Override
                public void fail(String s) {
                    sendMessageToClient("获取服务器配置失败");
                }
            });
        } else {
            getSignPhoto(bjSdkInstance, name, areaCode);
        }

    }

    /**
     * 获取签名图片
     *
     * @param bjSdkInstance
     * @param name
     * @param areaCode
     */
    private void getSignPhoto(SignetSDKInstance bjSdkInstance, String name, String areaCode) {
        // Same preference as signNew: true opens the handwriting screen, false has the server draw
        // the image.
        boolean handWrite = SystemUtil.getSharedBoolean("handWrite", false);
        LogUtil.e("是否手写生成签名图片：" + handWrite);
        if (handWrite) {
            bJCAHandWriteSign();
        } else {
            bJCAServerCreateSign(bjSdkInstance, name, areaCode);
        }
    }

    //签名图片生成
    private void bJCAServerCreateSign(final SignetSDKInstance bjSdkInstance, String name, String areaCode) {
        String appserver = AppUtils.getInstance().getAppserver(areaCode);
        // Server image is requested with an empty certificate number and only the name.
        SignUtils.getInstance(context).createSignPic(appserver, Constant.SDPATH, "", name, new MessageCallback<String, String>() {
            @Override
            public void success(String s) {
                LogUtil.e("bm", "系统生成签名图片：" + s);
                submitBJCA(bjSdkInstance, s);
            }

            @Override
            public void fail(String s) {
                sendMessageToClient("生成签名图片失败");
            }
        });
    }

    /**
     * 北京CA签名操作
     */
    public void submitBJCA(SignetSDKInstance bjSdkInstance, String picName) {
        // Relies on msspId and data set by signBJCA; the image is sent with whitespace removed.
        String base64 = replaceBlank(AppUtils.getInstance().imageToBase64(Constant.SDPATH + "/" + picName));
        LogUtil.e("签名图片的base64：" + base64);
        LogUtil.e("提交签名：msspId = " + msspId + "，data = " + data);
        bjSdkInstance.signDocuInit(context, msspId, data, base64);
    }

    /**
     * 北京ca手写签名
     */
    private void bJCAHandWriteSign() {
        // The drawn image returns to the calling Activity under BJCA_HAND_WRITE_REQUEST.
        Intent intent = new Intent(context, HandWriteActivity.class);
        ((Activity) context).startActivityForResult(intent, BJCA_HAND_WRITE_REQUEST);
    }

    /**
     * 证书查询
     *
     * @param messageCallback
     */
    private void queryBaseBJCA(MessageCallback<String, String> messageCallback) {

        // Checks every 500 ms whether userList has been filled; with maxCount 10 it fails on the
        // eleventh run, about 5.5 seconds after the first post. Shares count and mHandler with
        // pollHash.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @SuppressLint("HandlerLeak")
            @Override
            public void run() {
                count++;
                LogUtil.e("count" + ":" + count);
                if (count > maxCount) {
                    count = 0;
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler = null;
                    closeDialog();
                    messageCallback.fail("查询失败");
                } else {
                    if (userList == null) {
                        // While the list is still null the check is rescheduled through a new
                        // Handler.
                        queryBaseBJCA(messageCallback);
                    } else {
                        messageCallback.success("查询成功");
                        count = 0;
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler = null;
                    }
                }

            }
        }, 500);
    }

    /**
     * 信安证书申请，免输入证件号
     *
     * @param callBack
     * @param cardNum
     * @param uId
     */
    @SuppressLint("HandlerLeak")
    public void xinAnCodeApplyCert(String callBack, final String cardNum, final String uId) {
        // uId and callBack are stored for applyCallback, which notifies callBack with uId after a
        // successful application.
        this.uId = uId;
        xinAnCallback = callBack;
        // Sends the callback URL and ID number to the URL for key "zqtsqzs", whose reply carries
        // the holder's name and phone.
        String url = AppUtils.getInstance().getUrl("zqtsqzs");
        HashMap<String, String> map = new HashMap<>(2);
        map.put("url", callBack);
        map.put("idNumber", cardNum);
        LogUtil.e("请求地址：" + url + "，请求参数：" + map.toString());
        dialog = new LoadingDialog(context, "查询中");
        dialog.show();
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String value = msg.getData().getString("value");
                LogUtil.e("扫信安二维码，获取认证信息返回值：" + value);
                dialog.cancel();
                if (msg.what == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        boolean success = jsonObject.optBoolean("success", false);
                        if (success) {
                            String name = jsonObject.optString("name");
                            String phone = jsonObject.optString("phone");
                            // Both name and phone must be non-empty (optString gives an empty
                            // string for a missing key); the application then runs for
                            // Config.AREA, not an area from the QR.
                            if (name != null && !TextUtils.isEmpty(name) && phone != null && !TextUtils.isEmpty(phone)) {
                                qrCodeForCAApplyCert(Config.AREA, name, cardNum, phone);
                            } else {
                                sendMessageToClient("用户信息缺失");
                            }
                        } else {
                            sendMessageToClient(jsonObject.optString("msg", "服务器错误，请稍后再试"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendMessageToClient("数据异常");
                    }
                } else {
                    sendMessageToClient("网络异常，请稍后再试");
                }
            }
        });

    }

}
