/*
 * Holds shared server and dialog helpers behind one lazily created instance. Most network methods
 * post a form map through AppUtils.doVolley with a Handler created on the calling thread, read the
 * reply text from the message's "value" entry, treat what == 1 as a received reply, and turn the
 * JSON into a MessageCallback success or fail. initConfig stores server settings in shared
 * preferences that login, applyXinAnCA and the verification screens read later, so it has to run
 * before them. The certificate and delegate flows share the single LoadingDialog field: each flow
 * replaces it when it starts, and applyCallback, closeDialog or addDqr's handler closes whichever
 * one is current.
 */
package com.fentador.qcdzhapp.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.org.bjca.signet.sdk.SignetSDKInstance;

import com.bigkoo.pickerview.OptionsPickerView;
import com.ccit.www.mobileshieldsdk.ShieldSDK;
import com.ccit.www.mobileshieldsdk.interfaces.ApplyCertSynResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.ResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.User;
import com.google.gson.Gson;
import com.fentador.qcdzhapp.IDCardCertify.NewIdCardCertify;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.bean.BJCARegistBean;
import com.fentador.qcdzhapp.bean.BaseInfo;
import com.fentador.qcdzhapp.bean.ConfigBean;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.certification.BankFourElementVerify;
import com.fentador.qcdzhapp.certification.TencentVerify;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.login.view.LoginActivity1;
import com.fentador.qcdzhapp.login.view.LoginActivity3;
import com.fentador.qcdzhapp.pdfsign.dao.SignModel;
import com.fentador.qcdzhapp.web.view.UpLoadWebView;
import com.fentador.qcdzhapp.web.view.WebViewActivity;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类放的是公共方法
 */
public class CommonUtil {
    /**
     * The one shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static CommonUtil util;
    /**
     * Loading dialog shared by applyXinAnCA, applyCallback, applyBJCA, findBackBJCA and addDqr. A
     * new flow overwrites it, so a later cancel reaches only the most recently created dialog.
     */
    private LoadingDialog dialog;

    /**
     * Private so that callers go through getInstance and share the one instance with its dialog
     * field.
     */
    private CommonUtil(){

    }

    /**
     * Synchronized so that two threads making the first call at the same moment cannot each create
     * a separate instance.
     */
    public static synchronized CommonUtil getInstance(){
        if (util == null) {
            util = new CommonUtil();
        }
        return util ;
    }

    /**
     * 检测用户名是否已经存在
     * @param username 用户名
     */
    @SuppressLint("HandlerLeak")
    public void checkName(String username, final MessageCallback<String, String> callback){
        // Endpoint key resolved by AppUtils. The username is the only form field sent.
        String url = AppUtils.getInstance().getUrl("yhmcc");
        HashMap<String,String> map = new HashMap<>(1);
        map.put("username",username);
        // The no-argument Handler binds to the calling thread's Looper. handleMessage, and so the
        // callback, therefore run on that thread, normally the UI thread.
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogUtil.e("用户名查重返回值："+msg.getData().getString("value"));
                if(msg.what == 1){
                    try {
                        JSONObject jsonObject = new JSONObject(msg.getData().getString("value"));
                        // A reply without a "success" key counts as available because the default
                        // is true. For example, a body of "{}" yields success("用户名可用").
                        boolean success = jsonObject.optBoolean("success", true);
                        if(success){
                            // 可用
                            callback.success("用户名可用");
                        }else{
                            callback.fail("该用户已存在");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.fail("数据异常");
                    }
                }else{
                    callback.fail("网络异常");
                }
            }
        });
    }

    /**
     * 检验信息
     * @param mobile 手机号
     * @param paperNumber 证件编号
     * @param email 邮箱
     */
    @SuppressLint("HandlerLeak")
    public void checkInfo(String mobile, String paperNumber, String email, final MessageCallback<String,String> callback){
        // Verifies phone, certificate number and email against the server in one request, always
        // marked as a phone check.
        String url = AppUtils.getInstance().getUrl("checkCerNo");
        HashMap<String, String> map = new HashMap<>();
        map.put("mark", "phoneCheck");
        // Only non-null values are sent, so the server checks just the subset given. An empty
        // string is still sent as a field.
        if(mobile != null) {
            map.put("phone", mobile);
        }
        if(paperNumber != null) {
            map.put("cerNo", paperNumber);
        }
        if(email != null) {
            map.put("email", email);
        }
        AppUtils.getInstance().doVolley(url, map, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                LogUtil.e("校验返回值："+ msg.getData().getString("value"));
                if(msg.what == 1){
                    String checkValue = msg.getData().getString("value");
                    try {
                        // Catching Exception covers malformed JSON and also a null body. Gson
                        // returns null for null input, so isSuccess then throws and lands in the
                        // same data-error branch.
                        BaseInfo baseInfo = new Gson().fromJson(checkValue, BaseInfo.class);
                        boolean result = baseInfo.isSuccess();
                        if(result){
                            callback.success("重名验证完成");
                        }else{
                            // The server's message goes to the caller unchanged and may be null if
                            // the reply has no msg field.
                            callback.fail(baseInfo.getMsg());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.fail("数据异常，请稍后再试");
                    }
                }else{
                    callback.fail("网络异常，请稍后再试");
                }
            }
        });
    }

    /**
     * 发送短信
     * @param userName 用户名
     */
    @SuppressLint("HandlerLeak")
    public void sendMessagePhone (String userName, final MessageCallback<String, String> callback){
        // The input must pass the phone check or the ID-card check before any request is made.
        // Otherwise the caller is told immediately and nothing is sent.
        if(!BaseUtil.getInstance().isPhone(userName) && !BaseUtil.getInstance().isIdCard(userName) ) {
            callback.fail(userName+"不是有效的手机号或证件号");
            return;
        }
        String url = AppUtils.getInstance().getUrl("fsdx");
        // Capacity 1 is only an initial size. The map still grows to hold the two entries of the
        // ID-number branch.
        HashMap map = new HashMap<>(1);
        // A phone number is sent as "tel". Anything else, which by now has passed isIdCard, is
        // sent as "username" with isTelOrNumber "1".
        if(BaseUtil.getInstance().isPhone(userName)){
            map.put("tel", userName);
        }else{
            map.put("username", userName);
            map.put("isTelOrNumber", "1");
        }
        LogUtil.e("发送短信参数："+map.toString());
        AppUtils.getInstance().doVolley(url, map, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                LogUtil.e("发送短信返回值："+ msg.getData().getString("value"));
                if(msg.what == 1){
                    try {
                        String sendValue = msg.getData().getString("value");
                        BaseInfo baseInfo = new Gson().fromJson(sendValue, BaseInfo.class);
                        boolean result = baseInfo.isSuccess();
                        if(result) {
                            // On success the server's own message is passed on instead of a fixed
                            // text.
                            callback.success(baseInfo.getMsg());
                        }else{
                            callback.fail(baseInfo.getMsg());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.fail("数据异常");
                    }
                }else{
                    callback.fail("短信发送失败，请稍后再试");
                }
            }
        });

    }

    /**
     * 发送短信
     * @param username 用户名
     */
    @SuppressLint("HandlerLeak")
    public void sendMessageUsername (String username, String password, int type, final MessageCallback<String, String> callback){
        // Requests an SMS for an account identified by username and password. The type is sent as
        // text, so 2 becomes "2".
        String url = AppUtils.getInstance().getUrl("fsdx");
        HashMap map = new HashMap<>(3);
        map.put("username", username);
        map.put("password", password);
        map.put("isTelOrNumber", type+"");
        AppUtils.getInstance().doVolley(url, map, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                LogUtil.e("handleMessage: " + msg.getData().getString("value"));
                if(msg.what == 1){
                    try {
                        String sendValue = msg.getData().getString("value");
                        JSONObject jsonObject = new JSONObject(sendValue);
                        // Unlike checkName, a missing "success" key counts as failure here.
                        boolean result = jsonObject.optBoolean("success", false);
                        if(result){
                            callback.success("短信发送成功");
                        }else{
                            // optString returns an empty string when msg is absent, so the failure
                            // reason may be empty.
                            callback.fail(jsonObject.optString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.fail("数据异常");
                    }
                }else{
                    callback.fail("网络异常，短信发送失败");
                }
            }
        });
    }

    /**
     * 获取pdf的版本信息
     * @param flag 进行获取版本信息的标志类型
     */
    @SuppressLint("HandlerLeak")
    public void pdfVersion(String busiId, String flag, final MessageCallback<Integer, String> callback) {
        // Asks the server for the current version number of a business's PDF, selected by busiId
        // and the flag type.
        String url = AppUtils.getInstance().getUrl("hqpdfbbh");
        HashMap map = new HashMap<>(1);
        map.put("busiId", busiId);
        map.put("pdfFlag", flag) ;
        LogUtil.e("pdf版本请求参数："+ map.toString());
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String value = msg.getData().getString("value");
                LogUtil.e("获取pdf版本信息的返回值："+ value);
                if (msg.what == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        boolean success = jsonObject.optBoolean("success", false);
                        if (success) {
                            // A successful reply without pdfVersion gives the caller 0, so 0
                            // cannot tell "no version" apart from a real version 0.
                            callback.success(jsonObject.optInt("pdfVersion", 0));
                        } else {
                            // The server's msg is used when present. Otherwise a fixed text is
                            // used.
                            callback.fail(jsonObject.optString("msg", "获取版本信息出错"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.fail("获取版本信息出错");
                    }

                }else{
                    callback.fail("网络异常");
                }
            }
        });
    }

    /**
     * Verifies an SMS code for a phone number. The result is reported only as success or fail
     * text.
     */
    @SuppressLint("HandlerLeak")
    public void checkCode(String tel, String code, final MessageCallback<String, String> callback){
        String url = AppUtils.getInstance().getUrl("cxzym");
        HashMap<String, String> map = new HashMap<>(2);
        map.put("entUserTel", tel);
        map.put("num", code);
        AppUtils.getInstance().doVolley(url, map, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    String value = msg.getData().getString("value");
                    LogUtil.e("短信检验返回值："+ value);
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        // optBoolean without a default returns false when the key is missing, so
                        // such a reply reads as a failed check.
                        boolean success = jsonObject.optBoolean("success");
                        if(success){
                            callback.success("短信校验成功！");
                        }else{
                            callback.fail("短信校验失败！");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.fail("系统异常，请联系管理员！");
                    }
                }else{
                    callback.fail("网络异常，请稍后再度！");
                }
            }
        });
    }

    /**
     * 初始化dialog
     */
    public void showEditDialog(Context context, final MessageCallback<String, String> callback ){
        // Shows a one-field input dialog and returns its text. It does not validate the text, so
        // an empty input is still reported as success.
        View view = View.inflate(context, R.layout.dialog_edit, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view);
        final EditText editText = view.findViewById(R.id.et_num);
        Button submit = view.findViewById(R.id.btn_submit);
        Button cancel = view.findViewById(R.id.btn_cancel);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the callback runs, so the callback can open another
                // dialog without the two overlapping.
                dialog.cancel();
                callback.success(editText.getText().toString().trim());
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                callback.fail("取消检验");
            }
        });
        dialog.show();
    }

    /**
     * 证书密码输入
     */
    public void showPinInput(Context context, MessageCallback<String, String> callback ){
        // Collects a certificate PIN in a dialog that stays open until a valid PIN is entered or
        // the user cancels.
        View view = View.inflate(context, R.layout.dialog_pin, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view);
        final EditText editText = view.findViewById(R.id.et_num);
        Button submit = view.findViewById(R.id.btn_submit);
        Button cancel = view.findViewById(R.id.btn_cancel);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = editText.getText().toString().trim();
                // Length is checked after trimming. "12345" shows a toast and keeps the dialog
                // open, while "123456" closes it and passes the PIN on.
                if(pin.length() < 6){
                    ToastUtil.getInstance().showMsg("证书密码至少6位");
                }else{
                    dialog.cancel();
                    callback.success(pin);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                callback.fail("签名取消");
            }
        });
        dialog.show();
    }

    /**
     *  实名认证
     */
    public void startToRealCertifyCheck(final Activity context, final String certificateNum, final String name, final String tel, String areaCode, final String type, int requestCode) {
        // Fetches the area's allowed verification methods through SignModel, lets the user pick
        // one, and starts the matching screen for a result with requestCode.
        SignModel model = new SignModel();
        model.getQmfsAndSmrz(areaCode, "qmfsAndSmrzfs", new MessageCallback<String, String>() {
            @Override
            public void success(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // smrzfs is matched by substring, so a value such as "1,3" offers the
                    // bank-card option and then the police option, in that order.
                    String smrzFs = jsonObject.optString("smrzfs");
                    // appId defaults to "0" and is passed to TencentVerify only for the "腾讯认证"
                    // choice.
                    String appId = jsonObject.optString("appId", "0");
                    // The nnpwd value, or its default when the key is missing, goes only to the
                    // "腾讯慧眼(南宁)" choice.
                    String password = jsonObject.optString("nnpwd", "NNPWD_PLACEHOLDER");
                    LogUtil.e("腾讯AppID", appId);

                    final List<String> list = new ArrayList<>();
                    // The order of these checks fixes the order of the picker rows, and that order
                    // is what maps options1 back to a method name below.
                    if (smrzFs.contains("1")) {
                        list.add("银行卡认证");
                    }
                    if (smrzFs.contains("2")) {
                        list.add("腾讯认证");
                    }
                    if (smrzFs.contains("3")) {
                        list.add("公安认证");
                    }
                    // 南宁包添加腾讯刷脸认证方式
                    if (smrzFs.contains("4")) {
                        // Option 4 is offered only when the build's AREA is "001" or "450100". In
                        // any other area it is dropped even if the server lists it.
                        if (TextUtils.equals(Config.AREA, "001") || TextUtils.equals(Config.AREA, "450100")) {
                            list.add("腾讯慧眼(南宁)");
                        }
                    }

                    // With no usable method, any area other than "001" opens UpLoadWebView with an
                    // error text and stops here. Area "001" instead falls back to offering all
                    // three standard methods.
                    if (list.size() == 0) {
                        if (!"001".equals(Config.AREA)) {
                            list.add("腾讯认证");
                            Intent intent = new Intent(context, UpLoadWebView.class);
                            intent.putExtra("error", "获取当前地区认证方式失败");
                            context.startActivityForResult(intent, requestCode);
                            return;
                        }
                        list.add("银行卡认证");
                        list.add("公安认证");
                        list.add("腾讯认证");
                    }
                    // A confirmation dialog comes first. The method picker appears only after the
                    // user presses OK.
                    new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle("提示").setMessage("进行下一步操作需进行实名认证")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    OptionsPickerView pickerView = new OptionsPickerView.Builder(context, new OptionsPickerView.OnOptionsSelectListener() {
                                        @Override
                                        public void onOptionsSelect(int options1, int option2, int options3, View v) {
                                            // options1 is the index of the chosen row in list,
                                            // which holds the same labels the picker displays.
                                            String method = list.get(options1);
                                            Intent intent;
                                            if ("银行卡认证".equals(method)) {
                                                intent = new Intent(context, BankFourElementVerify.class);
                                            } else if ("公安认证".equals(method)) {
                                                intent = new Intent(context, NewIdCardCertify.class);
                                            } else if (TextUtils.equals("腾讯认证", method)) {
                                                intent = new Intent(context, TencentVerify.class);
                                                intent.putExtra("appId", appId);
                                            } else {
                                                intent = new Intent(context, TencentVerify.class);
                                                intent.putExtra("password", password);
                                            }
                                            // Every method receives the same identity extras, so
                                            // each verification screen starts with the user's
                                            // name, ID number, phone and area.
                                            intent.putExtra("userName", name);
                                            intent.putExtra("idCardNumber", certificateNum);
                                            intent.putExtra("phone", tel);
                                            intent.putExtra("areaCode", areaCode);
                                            context.startActivityForResult(intent, requestCode);
                                        }
                                    }).build();
                                    pickerView.setPicker(list);
                                    pickerView.show();
                                }
                            })
                            .create()
                            .show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void fail(String reason) {
                // The reason text from SignModel is discarded in favour of a fixed toast.
                ToastUtil.getInstance().showMsg("获取认证方式失败");
            }
        });
    }

    /**
     * 初始化所需的各项配置
     */
    @SuppressLint("HandlerLeak")
    public void initConfig(final MessageCallback<Integer, String> callback){
        // Uses the build's own area code.
        initConfig( Config.AREA, callback );
    }


    @SuppressLint("HandlerLeak")
    public void initConfig(final String areaCode, final MessageCallback<Integer, String> callback){
        // Unlike most calls here, the URL is resolved for an explicit area, so settings can be
        // loaded for an area other than Config.AREA.
        String url = AppUtils.getInstance().getUrl(areaCode, "HQPZX");
        HashMap<String, String> map = new HashMap<>();
        LogUtil.e("获取配置项的url："+ url);
        // The only form field sent is a fixed tag entry. The request is not tied to a user.
        map.put("tag", "tag");
        AppUtils.getInstance().doVolley(url, map, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String value = msg.getData().getString("value");
                if(msg.what == 1){
                    try {
                        ConfigBean bean = new Gson().fromJson(value, ConfigBean.class);
                        boolean result = bean.isSuccess();
                        // Both the raw JSON and the area code are cached, so later readers of
                        // "config" see the same reply that was parsed here.
                        if(result && value !=null){
                            SystemUtil.setSharedString("areaCode", areaCode);
                            SystemUtil.setSharedString("config", value);
                            // 判断是否可以手写签名了
                            ConfigBean.SysConstantsBean sysConstants = bean.getSysConstants();

                            // Flags in this block are true only for "Y" in any case. A null or
                            // missing value stores false.
                            boolean handWrite = "Y".equalsIgnoreCase(sysConstants.getCAHandWrite());
                            SystemUtil.setSharedBoolean( "handWrite", handWrite);
                            LogUtil.e("config，手写生成签名图片："+handWrite);
                            // 传参密钥
                            String detailInfoPassKey = sysConstants.getDetailInfoPassKey();
                            // A null or empty key is replaced by the built-in default before it is
                            // stored.
                            if(detailInfoPassKey == null || "".equalsIgnoreCase(detailInfoPassKey)){
                                detailInfoPassKey = "&PASS_KEY_PLACEHOLDER";
                            }
                            // The stored key always starts with '&'. For example, "abc" is saved
                            // as "&abc", and "&abc" is saved unchanged.
                            SystemUtil.setSharedString("detailInfoPassKey", detailInfoPassKey.startsWith("&") ? detailInfoPassKey : "&" + detailInfoPassKey);
                            // 注册页面显示控制
                            String registApply = sysConstants.getRegistApply();
                            // A missing or empty value is stored as "0", so readers never get an
                            // empty string for this key.
                            if(TextUtils.isEmpty(registApply)){
                                registApply = "0";
                            }
                            SystemUtil.setSharedString("registApply", registApply);
                            LogUtil.e("config，registApply："+registApply);
                            // 消息通知配置项
                            SystemUtil.setSharedString("notifyMc", sysConstants.getNotifyMc());
                            SystemUtil.setSharedString("notifySl", sysConstants.getNotifySl());
                            SystemUtil.setSharedString("notifyBg", sysConstants.getNotifyBg());
                            SystemUtil.setSharedString("notifyBm", sysConstants.getNotifyBm());
                            SystemUtil.setSharedString("notifyQsz", sysConstants.getNotifyQsz());
                            SystemUtil.setSharedString("notifyZx", sysConstants.getNotifyZx());
                            SystemUtil.setSharedString("notifyGtksky", sysConstants.getNotifyGtksky());

                            // 转发数据界面判断
                            String forwordIndex = sysConstants.getForwordNoIndex();
                            // The stored flag is true when the server value is "N", so the meaning
                            // is inverted relative to the server field. A missing value stores
                            // false.
                            SystemUtil.setSharedBoolean("forwordIndex", "N".equalsIgnoreCase(forwordIndex));
                            // 是否使用新的信安SDK
                            String useNewSDK = sysConstants.getUseNewXinAnCA();
                            boolean useNew = "Y".equalsIgnoreCase(useNewSDK);
                            SystemUtil.setSharedBoolean("newXinAn", useNew);
                            LogUtil.e("config，是否使用新的信安SDK："+useNew);
                            // 是否使用一次多签
                            String oneToMore = sysConstants.getOneSignToMorePlace();
                            boolean one = "Y".equalsIgnoreCase(oneToMore);
                            SystemUtil.setSharedBoolean("signOneToMore", one) ;
                            LogUtil.e("config，是否使用一次多签："+ one);
                            // 是否使用支付宝登录
                            String zfbLogin = sysConstants.getZfbLogin();
                            SystemUtil.setSharedBoolean("zfbLogin", "Y".equalsIgnoreCase(zfbLogin));
                            LogUtil.e("config，是否使用支付宝登录："+ zfbLogin);
                            // 是否开启当前代签 Y 开启， N 关闭
                            String syRepSign = sysConstants.getIsUseEntRepSignature();
                            // This comparison is case-sensitive, unlike the others, so "y" stores
                            // false.
                            boolean replace = "Y".equals(syRepSign);
                            SystemUtil.setSharedBoolean("replace", replace);
                            LogUtil.e("config，是否开启代签："+ replace);

                            // 是否开启无用户名登录 Y 开启，N 关闭
                            String noUserName = sysConstants.getIsNoUserNameRegister();
                            boolean isNoUserName = "Y".equalsIgnoreCase(noUserName);
                            SystemUtil.setSharedBoolean("noUserName", isNoUserName);
                            LogUtil.e("config，是否启用了无用户名登录："+ isNoUserName);

                            // 获取当前配置的腾讯身份证认证appID
                            String appTxId = sysConstants.getAppTxId();
                            SystemUtil.setSharedString("appTxId", appTxId);
                            LogUtil.e("config，当前配置的腾讯认证appID："+ appTxId);
                            // 获取当前配置的南宁腾讯刷脸密码
                            SystemUtil.setSharedString("nnpwd", sysConstants.getNnpwd());
                            // 登录方式
                            int loginType = isNoUserName ? 3 :1;
                            SystemUtil.setSharedInt("loginType", loginType);
                            // A null callback is allowed, so initConfig can be called just to
                            // refresh the cached settings.
                            if(callback != null){
                                callback.success(loginType);
                            }
                        }else{
                            if(callback != null){
                                callback.fail("获取配置信息错误");
                            }
                        }
                    } catch (Exception e) {
                        if(callback != null){
                            callback.fail("获取配置信息错误");
                        }
                    }
                }else{
                    if(callback != null){
                        callback.fail("获取配置信息错误");
                    }
                }
            }
        });
    }


    /**
     * 跳转到登录
     */
    public void login(Context context, String busiType){
        // Falls back to type 1 when initConfig has never stored a login type.
        int type = SystemUtil.getSharedInt("loginType", 1);
        LogUtil.e("登录type："+ type);
        // Only type 3 opens LoginActivity3. Every other value, including 1, opens LoginActivity1.
        if(type == 3){
            Intent intent = new Intent(context, LoginActivity3.class);
            // The "web" extra marks that login was started from WebViewActivity, so the login
            // screen can tell where it came from.
            if(context instanceof WebViewActivity){
                intent.putExtra("web", "web");
            }
            if(busiType != null){
                intent.putExtra("busiType", busiType);
            }
            context.startActivity(intent);
        }else{
            Intent intent = new Intent(context, LoginActivity1.class);
            if(context instanceof WebViewActivity){
                intent.putExtra("web", "web");
            }
            if(busiType != null){
                intent.putExtra("busiType", busiType);
            }
            context.startActivity(intent);
        }
    }

    @SuppressLint("HandlerLeak")
    public void isCheckReal(String userName, String paperNumber, final MessageCallback<String, String> callback) {
        // Looks up the user's real-name record and returns the phone number stored in it.
        String url = AppUtils.getInstance().getUrl("smrzcx");
        HashMap<String, String> map = new HashMap<>();
        map.put("userName", userName);
        map.put("paperNumber", paperNumber);
        AppUtils.getInstance().doVolley(url, map, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    String string = msg.getData().getString("value");
                    try {
                        LogUtil.e("实名情况：" + string);
                        JSONObject object = new JSONObject(string);
                        if(object.optBoolean("success")){
                            // certification is itself a JSON string, so it is parsed a second
                            // time. If it is missing, optString returns "" and parsing that
                            // throws, which ends as "数据异常".
                            String certification = object.optString("certification");
                            String phone = new JSONObject(certification).optString("phone");
                            // The record counts as usable only when its phone passes isPhone.
                            // Otherwise the caller gets a data error even though the server
                            // reported success.
                            if(BaseUtil.getInstance().isPhone(phone)){
                                callback.success(phone);
                            }else{
                                callback.fail("数据异常");
                            }
                        }else{
                            callback.fail("无实名认证信息");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.fail("数据异常");
                    }
                }else{
                    callback.fail("网络异常");
                }
            }
        });
    }

    /**
     * 申请证书
     */
    public void applyXinAnCA(final Activity activity, final String name, final String cerNo, String phone, final MessageCallback<String, String> callback) {
        // 判断SDK版本
        boolean newXinAn = SystemUtil.getSharedBoolean("newXinAn", false);
        // The flag comes from initConfig's "newXinAn" entry. When it was never stored, the
        // ShieldSDK branch below is used.
        if(newXinAn){
            View view = View.inflate(activity, R.layout.item_apply_cer, null);
            AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
            dialog.show();
            // 设置宽度
            int screenWidth = BaseUtil.getInstance().getScreenWidth(activity);
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.width = screenWidth * 4 / 5;
            dialog.getWindow().setAttributes(layoutParams);

            TextView tvName = view.findViewById(R.id.tv_name);
            TextView tvCer = view.findViewById(R.id.tv_cer);
            tvName.setText(name);
            tvCer.setText(cerNo);

            Button submit = view.findViewById(R.id.btn_submit);
            EditText pin1 = view.findViewById(R.id.et_pin1);
            EditText pin2 = view.findViewById(R.id.et_pin2);
            EditText etPhone = view.findViewById(R.id.et_phone);
            etPhone.setText(phone);

            submit.setOnClickListener(v->{
                if (pin1.getText().toString().trim().length() != 6 && pin2.getText().toString().trim().length() != 6) {
                    ToastUtil.getInstance().showMsg("pin码长度只能为6位");
                } else if (!(pin1.getText().toString().trim()).equals(pin2.getText().toString().trim())) {
                    ToastUtil.getInstance().showMsg("对不起，您两次输入的 pin码不一致");
                } else if (!BaseUtil.getInstance().isPhone(etPhone.getText().toString())) {
                    ToastUtil.getInstance().showMsg("对不起，您的的手机号格式不正确");
                } else {
                    // The input dialog closes and the loading dialog is kept in the shared field.
                    // On success, applyCallback closes it after the server sync.
                    dialog.cancel();
                    this.dialog = new LoadingDialog(activity, "证书申请中");
                    this.dialog.show();
                    XinAnUtil.getInstance().applyCerNoPage(activity, name, cerNo, etPhone.getText().toString().trim(), pin2.getText().toString()
                            , new MessageCallback<String, String>() {
                                @Override
                                public void success(String message) {
                                    // A certificate issued by XinAnUtil is then reported to the
                                    // server. The caller hears success only after that sync
                                    // succeeds.
                                    applyCallback(cerNo, callback);
                                }

                                @Override
                                public void fail(String message) {
                                    // On failure the loading dialog is closed here, because
                                    // applyCallback is never reached.
                                    CommonUtil.this.dialog.cancel();
                                    callback.fail("证书申请失败");
                                }
                            });
                }
            });
        }else{
            // The ShieldSDK branch shows no input dialog and starts the loading dialog at once.
            this.dialog = new LoadingDialog(activity, "证书申请中");
            this.dialog.show();

            User user = new User();
            user.setUserName(name);
            // The user record uses card type "01" with the given certificate number, and the card
            // number is also passed as the second applyCert argument.
            user.setCardType("01");
            user.setCardNum(cerNo);
            user.setUnitName("工商系统电子政务");
            ShieldSDK.getInstance(activity).applyCert(user, user.getCardNum(), "10005", new ApplyCertSynResultVo() {
                @Override
                public void applyCertSynCallBack(ResultVo resultVo) {
                    String resultCode = resultVo.getResultCode();
                    String resultDesc = resultVo.getResultDesc();
                    // Only result code "0" counts as issued. Any other code closes the loading
                    // dialog and passes the SDK's description to the caller.
                    if("0".equals(resultCode)){
                        // 同步到工商数据
                        applyCallback(cerNo, callback);
                    }else{
                        CommonUtil.this.dialog.cancel();
                        callback.fail("证书申请失败："+ resultDesc);
                    }
                }
            });
        }
    }

    /**
     * 申请证书成功后与工商同步
     */
    @SuppressLint("HandlerLeak")
    public void applyCallback(String cerNo, final MessageCallback<String, String> callback) {
        // The URL is built from the area's app server plus a fixed API path, rather than through
        // getUrl as the other calls do.
        String url = AppUtils.getInstance().getAppserver(Config.AREA) + Api.APPLY_CER_CALLBACK;
        HashMap map = new HashMap<>();
        map.put("paperNumber",cerNo);
        map.put("applySign", "1");
        map.put("applyType", "1");
        LogUtil.e("信安证书同步url："+ url+"，参数："+ map.toString());
        AppUtils.getInstance().doVolley(url, map, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The shared loading dialog is closed before any branch, so it disappears whether
                // the sync succeeds, fails or the request errors.
                if(dialog != null && dialog.isShowing()){
                    dialog.cancel();
                }
                String string = msg.getData().getString("value");
                if(msg.what==1){
                    try {
                        JSONObject object = new JSONObject(string);
                        // getBoolean throws when "success" is missing, so such a reply is reported
                        // as "数据异常" instead of as a failure message.
                        boolean success = object.getBoolean("success");
                        if(success){
                            callback.success("证书申请同步成功");
                        }else{
                            callback.fail(object.optString("msg", "证书申请失败"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.fail("数据异常");
                    }
                }else{
                    callback.fail("证书同步失败");
                }
            }
        });
    }


    /**
     * Requests a registration code from the area's server and hands it to SignetSDKInstance. If
     * the user already holds a certificate, it offers recovery through findBackBJCA.
     */
    public void applyBJCA(Activity activity, String realName, String paperNumber,
                          String mobile, SignetSDKInstance mSignetSDKInstance, MessageCallback<String, String> callback) {
        String area = Config.AREA;
        HashMap map = new HashMap(3);
        map.put("name", realName);
        map.put("paperNumber", paperNumber);
        map.put("phone", mobile);
        String url = AppUtils.getInstance().getUrl(area, "getBeiJinCA");
        // The loading dialog is stored in the shared field so that closeDialog can close it when
        // the reply arrives.
        dialog = new LoadingDialog(activity, "获取注册码");
        dialog.show();
        LogUtil.e("访问地址：" + url);
        LogUtil.e("参数：" + map.toString());
        // A Handler built with a Callback binds to the calling thread's Looper. Returning true
        // from the callback marks each message as handled.
        AppUtils.getInstance().doVolley(url, map, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The loading dialog closes before the switch, so it is gone in every branch.
                closeDialog();
                switch (msg.what) {
                    case 1:
                        String value = msg.getData().getString("value");
                        LogUtil.e("获取注册码返回值：" + value);
                        BJCARegistBean registBean = null;
                        try {
                            registBean = new Gson().fromJson(value, BJCARegistBean.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // An empty or malformed body is reported to the caller as a failure.
                        if (registBean == null) {
                            callback.fail("数据异常");
                            break;
                        }
                        boolean result = registBean.isSuccess();
                        if (result) {
                            String qrCode = registBean.getUserQRCode();
                            // On success the code goes to SignetSDKInstance.register, and this
                            // method calls neither success nor fail. The caller's callback is left
                            // unused on this path.
                            mSignetSDKInstance.register(activity, qrCode);
                        } else {
                            String msg1 = registBean.getMsg() == null ? "获取注册码失败" : registBean.getMsg();
                            // A server message containing "已经存在" means a certificate exists
                            // already, so recovery is offered instead of reporting a failure.
                            if (msg1.contains("已经存在")) {
                                new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
                                        .setTitle("提示")
                                        .setMessage("您已经申请过证书，是否马上找回？")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                findBackBJCA(mSignetSDKInstance, realName, paperNumber, mobile, activity, callback);
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                callback.fail("用户取消找回");
                                            }
                                        })
                                        .create()
                                        .show();
                            } else {
                                callback.fail(msg1);
                            }
                        }
                        break;
                    // Code 2 carries its own reason text in "value", which is forwarded to the
                    // caller as is.
                    case 2:
                        callback.fail(msg.getData().getString("value"));
                        break;
                    // Any other code is reported as a network error.
                    default:
                        callback.fail("网络异常");
                        LogUtil.e("获取注册码失败");
                        break;
                }
                return true;
            }
        }));
    }

    /**
     * 找回北京SDK
     */
    @SuppressLint("HandlerLeak")
    private void findBackBJCA(SignetSDKInstance mSignetSDKInstance, String realName, String paperNumber, String mobile, Activity activity, MessageCallback<String, String> callback) {
        // Replaces the shared loading dialog. closeDialog in the handler closes this one.
        dialog = new LoadingDialog(activity, "修改中");
        dialog.show();
        // First updates the phone number on the server for this name and ID number. Only then does
        // it ask the SDK to recover the user.
        String url = AppUtils.getInstance().getUrl("xgsjhm_bj");
        HashMap map = new HashMap<>(3);
        map.put("name", realName);
        map.put("mobile", mobile);
        map.put("paperNumber", paperNumber);
        LogUtil.e("请求ur：:" + url);
        LogUtil.e("请求参数：" + map.toString());
        AppUtils.getInstance().doVolley(url, map, new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String value = msg.getData().getString("value");
                closeDialog();
                LogUtil.e("修改手机号的返回值：" + value);
                if (msg.what == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        boolean success = jsonObject.optBoolean("success", false);
                        if (success) {
                            //修改成功，直接找回
                            mSignetSDKInstance.findBackUser(activity, realName, paperNumber);
                        } else {
                            callback.fail(jsonObject.optString("msg", "数据异常，请稍后再试"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.fail("数据异常");
                    }
                } else {
                    callback.fail("网络异常");
                }
            }
        });
    }

    /**
     * 添加代签人
     */
    public void addDqr(Context context, String busiId, String entUserId, final MessageCallback<String, String> callback) {
        // Collects a delegate signer's name and ID number in a dialog and saves them for the
        // business with the caller's token.
        View view = View.inflate(context, R.layout.item_add_dqr, null);
        AlertDialog inputDialog = new AlertDialog.Builder(context).setView(view).create();
        inputDialog.show();
        final EditText etName = view.findViewById(R.id.et_name);
        final EditText etCerId = view.findViewById(R.id.et_cerId);
        Button btnSubmit = view.findViewById(R.id.btn_submit);

        // Filters the name as the user types, so the field only ever holds text that stringFilter
        // keeps.
        etName.addTextChangedListener(new TextWatcher() {
            String str;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = etName.getText().toString();
                str = BaseUtil.getInstance().stringFilter(text);
                // setText fires this watcher again. By then the text already equals the filtered
                // form, so this check stops further rewrites.
                if (!text.equals(str)) {
                    etName.setText(str);
                    // Moves the caret to the end, because setText would otherwise leave it at the
                    // start.
                    etName.setSelection(str.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etName.getText().toString().trim();
                String cerId = etCerId.getText().toString().trim();
                // Names shorter than two characters are rejected after trimming, and the dialog
                // stays open.
                if (TextUtils.isEmpty(name) || name.length() < 2) {
                    ToastUtil.getInstance().showMsg("请输入正确的姓名");
                } else if (TextUtils.isEmpty(cerId) || !BaseUtil.getInstance().isIdCard(cerId)) {
                    ToastUtil.getInstance().showMsg("请输入合法的证件号");
                } else {
                    // The cast requires the context to be an Activity. Any other Context throws
                    // here.
                    BaseUtil.getInstance().hideInput((Activity) context);
                    inputDialog.cancel();
                    // The input dialog is closed and a loading dialog put in the shared field
                    // before the request starts.
                    dialog = new LoadingDialog(context, "提交中");
                    dialog.show();
                    String url = AppUtils.getInstance().getUrl("bcdqr");
                    HashMap map = new HashMap<>(4);
                    map.put("entRepId", entUserId);
                    map.put("busiId", busiId);
                    map.put("entRepName", name);
                    map.put("entRepCerNo", cerId);
                    // token 不写入日志
                    LogUtil.e("请求地址：" + url + "，请求参数：" + map);
                    // The token is read from shared preferences when Submit is pressed, not when
                    // the dialog was opened.
                    map.put("token", SystemUtil.getSharedString("token"));
                    AppUtils.getInstance().doVolley(url, map, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            String value = msg.getData().getString("value");
                            LogUtil.e("添加代签返回值：" + value);
                            // The loading dialog is closed before the result is checked, so it is
                            // gone whatever the reply.
                            if (dialog.isShowing()) {
                                dialog.cancel();
                            }
                            if (msg.what == 1) {
                                try {
                                    JSONObject jsonObject = new JSONObject(value);
                                    boolean success = jsonObject.optBoolean("success", false);
                                    if (success) {
                                        callback.success("添加成功");
                                    } else {
                                        callback.fail(jsonObject.optString("msg", "添加失败"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.fail("数据异常");
                                }
                            } else {
                                callback.fail("网络异常");
                            }
                            return true;
                        }
                    }));
                }
            }
        });
    }

    /**
     * Cancels the current shared loading dialog if one exists and is showing. Calling it when
     * there is none does nothing.
     */
    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }
}
