/*
 * Hosts a WebView screen that either loads a scanned URL or, depending on which markers the
 * scanned "content" string contains, starts certificate application, Signet SDK signing,
 * handwritten signing or real-name verification. While a page is shown, it intercepts navigations
 * containing "zzlx=1" and sends them to TakeIDCardActivity for photo upload, and it answers the
 * page's file-input requests with a camera-or-gallery chooser. Activities launched here report
 * back through onActivityResult, which routes each result by request code, while Signet SDK
 * outcomes arrive through the SignetCallBack methods. The fields areaCode, name, cerNo, phone,
 * applyType and cloudApply are filled while initView parses the content, and the later result
 * handlers read them, so that parse has to happen before those results return. Most end states go
 * through sendMessageToClient, which shows a toast, opens MainActivity and finishes this screen.
 */
package com.fentador.qcdzhapp.web.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import cn.org.bjca.signet.helper.bean.OCRInfoBean;
import cn.org.bjca.signet.sdk.MessageControler;
import cn.org.bjca.signet.sdk.OfflineSignResultEntity;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.signet.sdk.SignetCallBack;
import cn.org.bjca.signet.sdk.SignetSDKInstance;
import cn.org.bjca.signet.sdk.UserEntity;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.fentador.qcdzhapp.IDCardCertify.NewIdCardCertify;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.bean.Constant;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.certification.TencentVerify;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.main.view.MainActivity;
import com.fentador.qcdzhapp.old.QrCodeUtil;
import com.fentador.qcdzhapp.upLoad.TakeIDCardActivity;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.EncodeUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.MsgUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于模板上传照片
 *
 */
public class UpLoadWebView extends BaseActivity implements SignetCallBack {

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.view)
    View view;
    @BindView(R.id.progress_bar)
    View progressBar;
    @BindView(R.id.webView)
    WebView webView;

    /**
     * Relative path that uploadFile adds to the upload map under "uploadUrl", so
     * TakeIDCardActivity receives it inside the map extra.
     */
    private final static String UPLOAD_URL = "/reg/ruleUploadPersonAjax.action";
    public static final int OPENCHOOSER_REQUEST_CODE = 200;
    /**
     * A navigated URL containing this substring is treated as a photo-upload request and is
     * handled in shouldOverrideUrlLoading instead of being loaded.
     */
    private static final String IDCARD_KEY = "zzlx=1";
    /**
     * Request code for the verification activities. dealWithQrCodeRealCertifyResult also accepts
     * this value as a success result code, alongside 199.
     */
    public static final int REAL_CERT_CODE = 299;

    /**
     * Callback stored by onShowFileChooser. Every path that uses it calls onReceiveValue once,
     * with a result or with null, and then clears the field so the page can open its file input
     * again.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Target file for a camera capture, created fresh in each openChooser call. It is returned to
     * the page when the camera result carries no data Intent.
     */
    private Uri imageUri;
    /**
     * Reused for every intercepted upload URL. It is cleared before each parse so that keys from
     * an earlier URL do not carry into the next upload.
     */
    private final HashMap<String, String> baseMap = new HashMap<>();

    /**
     * The "flag" branch of initView also sets this field and replaces an empty or "undefined"
     * value with "1".
     */
    private String applyType;  //申请类型 1：CA证书   2：北京CA
    /**
     * Values parsed from the scanned content. They are read later by applyCer, applyBjCA,
     * applyBJCACallback and dealWithQrCodeRealCertifyResult after the launched activities return.
     */
    private String content, areaCode, name, cerNo, phone, cloudApply;
    /**
     * While this is non-null, onActivityResult passes every incoming result to
     * MessageControler.messageHandle before its own routing.
     */
    private SignetSDKInstance bjSdkInstance;
    /**
     * Loading dialog shown by applyBJCACallback during the sync request and cancelled by
     * closeDialog.
     */
    private LoadingDialog dialog;

    @Override
    protected int setViewId() {
        return R.layout.activity_web;
    }

    @Override
    protected void onRestart() {
        // Resumes the WebView that onPause paused when the activity returns from being stopped.
        super.onRestart();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    /**
     * Reads the "content" and "error" extras. When "error" is present, it returns the error under
     * result code 100 and finishes before setting up the WebView. Otherwise it installs the page
     * clients and, once READ_PHONE_STATE is granted, sorts the content with substring tests in a
     * fixed order. Only the first matching branch runs, so a string that carries markers for
     * several flows goes to the earliest one. Within the "businessNo" test, && binds tighter than
     * ||, so a string containing "smca" alone also goes to CA signing.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView() {
        initStatusBar();
        content = getIntent().getStringExtra("content");
        webView.getSettings().setJavaScriptEnabled(true);
        String error = getIntent().getStringExtra("error");
        if (error != null) {
            //出现异常提示处理
            Intent intent = new Intent();
            intent.putExtra("error", error);
            // Gives the error back to the launching activity under result code 100 instead of
            // showing a page.
            setResult(100, intent);
            finish();
            return;
        }
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView web, String title) {
                super.onReceivedTitle(web, title);
                // Uses the page's own title as the header text.
                tvTitle.setText(title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Keeps the page's callback and opens the system chooser. Returning true tells the
                // WebView that the answer will arrive later through that callback.
                mUploadCallbackAboveL = filePathCallback;
                openChooser();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows the page's alert as a toast instead of a dialog. Calling result.cancel()
                // right away releases the page's script, so alert() never waits for the user.
                if (message != null) {
                    ToastUtil.getInstance().showMsg(message);
                }
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Shows the page's confirm as a native dialog and returns true. The page's
                // confirm() stays blocked until one of the two buttons calls confirm() or cancel()
                // on the JsResult.
                new AlertDialog.Builder(UpLoadWebView.this).setTitle("提示").setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).create().show();
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.e("访问的Url: " + EncodeUtil.decodeURL(url));
                // URLs containing "zzlx=1" are never loaded. Their decoded query is parsed into
                // baseMap and, when that map is non-empty, passed to uploadFile. Returning true
                // keeps the WebView on the current page even when nothing was parsed.
                if (url.contains(IDCARD_KEY)) {
                    String decodedUrl = EncodeUtil.decodeURL(url);
                    baseMap.clear();
                    baseMap.putAll(AppUtils.getInstance().parseUrl(decodedUrl));
                    if (baseMap.size() > 0) {
                        uploadFile(baseMap);
                    }
                    return true;
                }
                // Any other URL loads inside this WebView.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 加载结束的时候，进度条宽度设置为0
                setProgressBar(0);
                // Refreshes the header from the finished page, because onReceivedTitle may not
                // fire again after a reload.
                tvTitle.setText(view.getTitle());
            }
        });
        // Content is only processed inside onGranted. If the permission is denied, the screen just
        // shows a toast and stays open with an empty WebView.
        Acp.getInstance(this).request(new AcpOptions.Builder()
                        .setPermissions(Manifest.permission.READ_PHONE_STATE)
                        .build(),
                new AcpListener() {
                    @Override
                    public void onGranted() {
                        try {
                            if (content != null) {  //可能是URL有可能是上传照片的参数
                                if ((content.contains("http://") || content.contains("https://")) && !content.contains("paperNumber") && !content.contains("pId")) {
                                    //这个是加载的URL地址
                                    webView.loadUrl(content);
                                } else if (content.contains("paperNumber") && !content.contains("flag")) {
                                    //身份认证申请：CA证书或北京CA
                                    HashMap<String, String> map = AppUtils.getInstance().contentToMap(content);
                                    // If applyType is "1", "null", "undefined" or missing, the
                                    // else branch runs the generic CA QR application. "2" goes
                                    // through the Signet SDK. Any other value, such as "3", fails
                                    // with an unknown-type message and returns to MainActivity.
                                    String applyType = map.get("applyType");
                                    if (applyType != null && !"1".equalsIgnoreCase(applyType) &&
                                            !"null".equalsIgnoreCase(applyType) && !"undefined".equalsIgnoreCase(applyType)) {
                                        if ("2".equalsIgnoreCase(applyType)) {
                                            //申请北京CA证书
                                            bjSdkInstance = SignetSDKInstance.getInstance("APP_ID_PLACEHOLDER");
                                            // bjSdkInstance is now non-null, so from here on
                                            // onActivityResult routes every result through
                                            // MessageControler as well.
                                            cerNo = map.get("paperNumber");
                                            areaCode = map.get("area");
                                            name = map.get("name");
                                            phone = map.get("phone");
                                            QrCodeUtil.getInstance(UpLoadWebView.this).applyBeiJinCA(areaCode, name, cerNo, phone, bjSdkInstance);
                                        } else {
                                            sendMessageToClient("申请证书失败：未知的证书类型");
                                        }
                                    } else {
                                        // Stored in fields so that the result handlers can reuse
                                        // the applicant's details later.
                                        areaCode = map.get("area");
                                        name = map.get("name");
                                        cerNo = map.get("paperNumber");
                                        phone = map.get("phone");
                                        QrCodeUtil.getInstance(UpLoadWebView.this).qrCodeForCAApplyCert(areaCode, name, cerNo, phone);
                                    }
                                } else if (content.contains("data") && content.contains("signcerno") && content.contains("areaCode")) {
                                    //扫码在页面中直接签名
                                    HashMap<String, String> map = AppUtils.getInstance().contentToMap(content);
                                    String data = map.get("data");  //签名数据
                                    String signCerNo = map.get("signcerno");
                                    String signName = map.get("signname");
                                    String signarea = map.get("areaCode");
                                    // All four values must be non-empty. If any one is missing,
                                    // the flow stops with a lost-signature-info message before the
                                    // SDK instance is obtained.
                                    if (data == null || TextUtils.isEmpty(data) || signCerNo == null || TextUtils.isEmpty(signCerNo) || signName == null || TextUtils.isEmpty(signName)
                                            || signarea == null || TextUtils.isEmpty(signarea)) {
                                        sendMessageToClient("签名信息丢失");
                                        return;
                                    }
                                    bjSdkInstance = SignetSDKInstance.getInstance("APP_ID_PLACEHOLDER");
                                    // Setting bjSdkInstance here also makes later activity results
                                    // reach MessageControler.
                                    QrCodeUtil.getInstance(UpLoadWebView.this).signBJCA(signName, signCerNo, data, signarea, bjSdkInstance);
                                } else if (content.contains("businessNo") && content.contains("certId") || content.contains("smca")) {
                                    //扫码进行签名
                                    QrCodeUtil.getInstance(UpLoadWebView.this).qrCodeForCASign(content);
                                } else if (content.contains("sxqm")) {
                                    //扫码进行电子手写签名
                                    QrCodeUtil.getInstance(UpLoadWebView.this).qrCodeForHandSign(content);
                                } else if (content.contains("uId") && content.contains("pId") && content.contains("bu")) {
                                    //信安证书申请
                                    HashMap<String, String> map = AppUtils.getInstance().contentToMap(content);
                                    // Reaching this branch requires uId, pId and bu. A string that
                                    // also holds "paperNumber" without "flag" was already taken by
                                    // the CA-apply branch. A URL containing "pId" skips the URL
                                    // branch and can arrive here.
                                    String flag = map.get("flag");
                                    String bu = map.get("bu");
                                    String pId = map.get("pId");
                                    String uId = map.get("uId");
                                    QrCodeUtil.getInstance(UpLoadWebView.this).xinAnCodeApplyCert(bu, pId, uId);
                                } else if (content.contains("paperNumber") && content.contains("flag")) {
                                    // Needs both "paperNumber" and "flag". It first runs a
                                    // real-name check and stores the applicant fields, so that
                                    // dealWithQrCodeRealCertifyResult can apply for a certificate
                                    // afterwards when cloudApply is "true".
                                    HashMap<String, String> map = AppUtils.getInstance().contentToMap(content);
                                    cloudApply = map.get("cloudApply");
                                    name = map.get("name");
                                    cerNo = map.get("paperNumber");
                                    phone = map.get("phone");
                                    areaCode = map.get("area");
                                    applyType = map.get("applyType");

                                    if (TextUtils.isEmpty(applyType) || "undefined".equals(applyType)) {
                                        //未配置applyType字段参数时默认为1
                                        applyType = "1";
                                    }
                                    // The flag is lowercased before matching, so "GAJGRZ" and
                                    // "gajgrz" select the same case. Unmatched flags end with an
                                    // unknown-business-type message.
                                    String certifyFlag = map.get("flag").toLowerCase();
                                    switch (certifyFlag) {  //这个是实名认证的标记
                                        case "gajgrz":
                                            //公安局图片实名认证
                                            Intent intent = new Intent(UpLoadWebView.this, NewIdCardCertify.class);
                                            intent.putExtra("userName", map.get("name"));
                                            intent.putExtra("idCardNumber", map.get("paperNumber"));
                                            intent.putExtra("phone", map.get("phone"));
                                            intent.putExtra("areaCode", map.get("area"));
                                            intent.putExtra("certifyFlag", "qrCode");
                                            // The verification result returns under REAL_CERT_CODE
                                            // and is handled by dealWithQrCodeRealCertifyResult.
                                            startActivityForResult(intent, REAL_CERT_CODE);
                                            break;
                                        case "srrz":
                                            // Inside this case the local areaCode hides the field.
                                            // It holds the app's configured Config.AREA, not the
                                            // scanned area, and only "450100" or "001" may
                                            // continue.
                                            String areaCode = Config.AREA;
                                            if (!TextUtils.equals(areaCode, "450100") && !TextUtils.equals(areaCode, "001")) {
                                                sendMessageToClient("当前地区暂不支持该认证方式");
                                                break;
                                            }
                                            // Verification goes ahead only when the shared value
                                            // stored under "nnpwd" is non-empty. That value is
                                            // passed to TencentVerify as "password".
                                            String password = SystemUtil.getSharedString("nnpwd");
                                            if (TextUtils.isEmpty(password)) {
                                                sendMessageToClient("获取验证失败");
                                            } else {
                                                Intent intent2 = new Intent(UpLoadWebView.this, TencentVerify.class);
                                                intent2.putExtra("userName", map.get("name"));
                                                intent2.putExtra("idCardNumber", map.get("paperNumber"));
                                                intent2.putExtra("phone", map.get("phone"));
                                                intent2.putExtra("areaCode", map.get("area"));
                                                intent2.putExtra("password", password);
                                                intent2.putExtra("certifyFlag", "qrCode");
                                                startActivityForResult(intent2, REAL_CERT_CODE);
                                            }
                                            break;
                                        case "txhy":
                                            //腾讯活体实名认证
                                            Intent intent3 = new Intent(UpLoadWebView.this, TencentVerify.class);
                                            intent3.putExtra("userName", map.get("name"));
                                            intent3.putExtra("idCardNumber", map.get("paperNumber"));
                                            intent3.putExtra("phone", map.get("phone"));
                                            intent3.putExtra("areaCode", map.get("area"));
                                            intent3.putExtra("certifyFlag", "qrCode");
                                            startActivityForResult(intent3, REAL_CERT_CODE);
                                            break;
                                        default:
                                            sendMessageToClient("未知业务类型");
                                            break;
                                    }
                                }
                            } else {
                                // A null content only shows a toast, and the screen stays open.
                                ToastUtil.getInstance().showMsg("内容为空");
                            }
                        } catch (Exception e) {
                            // Any exception thrown during dispatch ends the screen with a generic
                            // system-error message.
                            sendMessageToClient("系统错误，请联系管理员");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        ToastUtil.getInstance().showMsg("申请必要权限被拒绝，请在权限管理中开启后再试");
                    }
                });
    }

    /**
     * 上传文件
     */
    private void uploadFile(HashMap<String, String> map) {
        // The map is baseMap itself, so the added keys stay in it until the next intercepted URL
        // clears it. "idcardName" copies "clname" and is null when the URL had no "clname". The
        // result returns under request code 0, which reloads the page.
        LogUtil.e("上传文件的参数：" + map.toString());
        map.put("uploadUrl", UPLOAD_URL);
        map.put("idcardName", map.get("clname"));
        Intent intent = new Intent(UpLoadWebView.this, TakeIDCardActivity.class);
        // HashMap is Serializable, so the whole map travels as a single extra.
        intent.putExtra("map", map);
        startActivityForResult(intent, 0);
    }

    /**
     * 跳转系统相机和相册
     */
    public void openChooser() {
        // Create an  file where the photo should go
        File file = new File(Constant.SDPATH);
        // Creates the photo folder on demand. If that fails, the pending file callback receives
        // null so the page's file input stays usable.
        if (!file.exists()) {
            if (!file.mkdirs()) {
                //无法创建照片文件夹：提示并结束本次选择
                ToastUtil.getInstance().showMsg("无法创建照片文件夹，请检查存储权限");
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
                return;
            }
        }
        // Each call gets a new file named "IMG_" followed by the current milliseconds and ".jpg",
        // so earlier captures are not overwritten.
        imageUri = Uri.fromFile(new File(Constant.SDPATH + "/IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Builds one capture Intent for each installed camera activity. Each Intent is pinned to
        // its component and carries EXTRA_OUTPUT, so the photo is written to imageUri instead of
        // being returned in the result Intent.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent i = new Intent(captureIntent);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            i.setPackage(packageName);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(i);

        }
        // Filesystem.
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Gallery entry that accepts only openable image content.
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        // The chooser shows the gallery plus the camera intents as extra options. Whichever is
        // chosen reports back under OPENCHOOSER_REQUEST_CODE.
        startActivityForResult(chooserIntent, OPENCHOOSER_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //北京CA签名回调处理
        if (bjSdkInstance != null) {
            // This runs for every request code, before the switch below, as soon as any Signet SDK
            // instance has been created.
            MessageControler.messageHandle(this, data);
        }
        switch (requestCode) {
            case REAL_CERT_CODE:
                //实名认证回调结果处理
                dealWithQrCodeRealCertifyResult(resultCode);
                break;
            case QrCodeUtil.SIGN_CER_CODE:
                // Result code 199 under SIGN_CER_CODE continues with QrCodeUtil.apply(). Any other
                // code ends the screen with a real-name failure message.
                if (resultCode == 199) {
                    QrCodeUtil.getInstance(this).apply();
                } else {
                    sendMessageToClient("实名认证失败");
                }
                break;
            case 0://拍照上传再次加载
                // Reloads after the photo-upload activity returns, whatever its result, so the
                // page shows the new upload state.
                webView.reload();
                break;
            case 1://手写签名
                // A successful handwritten signature returns its image name under "picName", which
                // QrCodeUtil then submits.
                if (resultCode == RESULT_OK) {
                    //手写签名上传签名信息
                    String url = data.getStringExtra("picName");
                    QrCodeUtil.getInstance(this).submitSignInfo(url);
                } else if (resultCode == RESULT_CANCELED) {
                    sendMessageToClient("用户取消");
                } else {
                    sendMessageToClient("生成签名图片失败");
                }
                break;
            case 899:  //手写签名回调
                dealWithMobileHandWriteSignResult(resultCode, data);
                break;
            case 2:
                // Same outcomes as case 1, but the signature image is submitted through the Signet
                // SDK instance.
                if (resultCode == RESULT_OK) {
                    //北京CA手写签名上传签名信息
                    String url = data.getStringExtra("picName");
                    QrCodeUtil.getInstance(this).submitBJCA(bjSdkInstance, url);
                } else if (resultCode == RESULT_CANCELED) {
                    sendMessageToClient("用户取消");
                } else {
                    sendMessageToClient("生成签名图片失败");
                }
                break;
            case OPENCHOOSER_REQUEST_CODE:  //系统相机或文件选择回调
                // Nothing is waiting for a file, so the result is dropped.
                if (mUploadMessage == null && mUploadCallbackAboveL == null)
                    return;
                // For the single-Uri callback, a null result is answered with imageUri whether the
                // chooser was cancelled or the camera returned no data Intent.
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                // The Uri[] callback takes priority and is handled in onActivityResultAboveL.
                if (mUploadCallbackAboveL != null) {
                    onActivityResultAboveL(requestCode, resultCode, data);
                } else if (mUploadMessage != null) {
                    if (result == null) {
                        mUploadMessage.onReceiveValue(imageUri);
                        mUploadMessage = null;
                    } else {
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    }
                }
                break;
            case 199:
                dealwithMobileRealCertifyResult(resultCode, data);
                break;
        }
    }

    /**
     * Result codes 899 and 66 both show the same success dialog, whose button opens MainActivity.
     * Any other code shows a failure toast and opens MainActivity immediately. Either way this
     * screen finishes.
     */
    private void dealWithMobileHandWriteSignResult(int resultCode, Intent data) {
        if (resultCode == 899) {
            MsgUtil.getInstance().showDialog(this, "您已成功完成电子签名,请进行后续业务办理!", new MsgUtil.DialogCallBack() {
                @Override
                public void execEvent() {
                    Intent intent = new Intent(UpLoadWebView.this, MainActivity.class);
                    startActivity(intent);
                    UpLoadWebView.this.finish();
                }
            });
        } else if (resultCode == 66) {  //后台回调的结果
            MsgUtil.getInstance().showDialog(this, "您已成功完成电子签名,请进行后续业务办理!", new MsgUtil.DialogCallBack() {
                @Override
                public void execEvent() {
                    Intent intent = new Intent(UpLoadWebView.this, MainActivity.class);
                    startActivity(intent);
                    UpLoadWebView.this.finish();
                }
            });
        } else {
            Toast.makeText(this, "电子签名未成功请稍后重试!", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    private void dealwithMobileRealCertifyResult(int resultCode, Intent data) {
        // Only result code 199 counts as success, and the result Intent is read only in that case.
        if (resultCode == 199) {
            String methodName = data.getStringExtra("callBackMethodName");
            String phone = data.getStringExtra("phone");
            MsgUtil.getInstance().showDialog(this, "实名认证成功,请进行后续业务办理!", new MsgUtil.DialogCallBack() {
                @Override
                public void execEvent() {
                    Intent intent = new Intent(UpLoadWebView.this, MainActivity.class);
                    startActivity(intent);
                    UpLoadWebView.this.finish();
                }
            });
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            Toast.makeText(UpLoadWebView.this, "实名认证未成功,请检测信息填写是否正确,稍后重试!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 实名认证结果处理
     */
    private void dealWithQrCodeRealCertifyResult(int resultCode) {
        // Either 199 or REAL_CERT_CODE (299) counts as success. A certificate is applied for only
        // when cloudApply parses as true, case-insensitively: "True" qualifies, while "yes" or
        // null only reports success.
        if (resultCode == 199 || resultCode == REAL_CERT_CODE) {
            if (cloudApply != null && Boolean.parseBoolean(cloudApply)) {  //如果实名认证成功并且申请证书
                //判断区域
                String area = SystemUtil.getSharedString("config");
                // When the "config" entry is missing or the scanned area differs from Config.AREA,
                // initConfig switches to that area first. The certificate application then starts
                // only from its success callback.
                if (area == null || !areaCode.equals(Config.AREA)) {
                    //切换区域配置
                    CommonUtil.getInstance().initConfig(areaCode, new MessageCallback<Integer, String>() {
                        @Override
                        public void success(Integer integer) {
                            if ("1".equals(applyType)) {
                                //CA证书
                                applyCer();
                            } else if ("2".equals(applyType)) {
                                //北京CA
                                applyBjCA();
                            } else {
                                sendMessageToClient("申请证书失败：未知证书类型");
                            }
                        }

                        @Override
                        public void fail(String message) {
                            sendMessageToClient("实名认证成功，申请证书获取配置失败");
                        }
                    });
                } else {
                    if ("1".equals(applyType)) {
                        applyCer();
                    } else if ("2".equals(applyType)) {
                        applyBjCA();
                    } else {
                        sendMessageToClient("申请证书失败：未知证书类型");
                    }
                }
            } else {
                sendMessageToClient("实名认证已成功");
            }
        } else {
            Toast.makeText(this, "实名认证未成功", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Creating the SDK instance makes later activity results pass through MessageControler. The
     * SDK outcome arrives in registerCallBack or findBackUserCallBack.
     */
    private void applyBjCA() {
        bjSdkInstance = SignetSDKInstance.getInstance("APP_ID_PLACEHOLDER");
        QrCodeUtil.getInstance(this).applyBeiJinCA(areaCode, name, cerNo, phone, bjSdkInstance);
    }

    private void applyCer() {
        // The shared flag "newXinAn", false by default, chooses mobileApplyCer, which also sends
        // the phone, or mobileApplyCerOld, which does not. Both receive the area app server's
        // APPLY_CER_CALLBACK URL.
        boolean newXinAn = SystemUtil.getSharedBoolean("newXinAn", false);
        String appserver = AppUtils.getInstance().getAppserver(areaCode);
        String callbackUrl = appserver + Api.APPLY_CER_CALLBACK;
        if (newXinAn) {
            //新版信安
            QrCodeUtil.getInstance(this).mobileApplyCer(name, cerNo, phone, callbackUrl);
        } else {
            QrCodeUtil.getInstance(this).mobileApplyCerOld(name, cerNo, callbackUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        // Acts only on chooser results while a Uri[] callback is pending.
        if (requestCode != OPENCHOOSER_REQUEST_CODE || mUploadCallbackAboveL == null) return;
        Uri[] results = null;
        // A non-OK result gives null. OK with no data Intent, as from a camera that wrote to
        // EXTRA_OUTPUT, gives imageUri. Otherwise clip items are collected, but a non-null data
        // string replaces them: three clip items plus a data string yield a single Uri.
        if (resultCode != RESULT_OK) results = null;
        else if (data == null) results = new Uri[]{imageUri};
        else {
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }
            if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
        }

        // Both branches deliver a value and clear the callback. Null tells the WebView that
        // nothing was picked.
        if (results != null) {
            mUploadCallbackAboveL.onReceiveValue(results);
            mUploadCallbackAboveL = null;
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
            mUploadCallbackAboveL = null;
        }
    }

    /**
     * 提示消息，返回主页并关闭页面
     */
    private void sendMessageToClient(String errorMsg) {
        // Common exit for both success and failure messages. It always leaves this screen for
        // MainActivity.
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void setProgressBar(float progress) {
        // Sets the bar to a fraction of the WebView's width: 0.5 on a 1080-pixel WebView gives 540
        // pixels, and 0 hides the bar as onPageFinished does.
        int width = webView.getWidth();
        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        params.width = (int) (width * progress);
        progressBar.setLayoutParams(params);
    }

    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        // Steps back through the page history first, and leaves for MainActivity only when there
        // is no history.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the QrCodeUtil instance tied to this activity before destroying the WebView.
        QrCodeUtil.getInstance(this).release();
        webView.destroy();
        webView = null;
    }

    /**
     * 初始化状态栏
     */
    private void initStatusBar() {
        // Sizes the spacer view to the status bar height so the content starts below the status
        // bar.
        int statusBarHeight = BaseUtil.getInstance().getStatusBarHeight(this);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = statusBarHeight;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key navigates page history while it exists. Any other key event that reaches
        // here releases QrCodeUtil before the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        QrCodeUtil.getInstance(this).release();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * -----------------------------北京CA回调方法------------------------------
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void registerCallBack(ResultEntity resultEntity) {
        // Status "0000" is success. The new certificate is then reported to the area server
        // through applyBJCACallback.
        if (resultEntity.getStatus().equals("0000")) {
            applyBJCACallback();
        } else {
            sendMessageToClient("证书申请失败：" + resultEntity.getMsg());
        }
    }

    @Override
    public void qrRegisterCallBack(ResultEntity resultEntity) {
        // Only logged; this screen takes no action on a QR registration result.
        LogUtil.e("二维码注册的返回值：" + resultEntity.getStatus() + "\n签名结果：" + resultEntity.getMsg());
    }

    @Override
    public void signDataCallBack(ResultEntity resultEntity) {
        LogUtil.e("签名的返回值：" + resultEntity.getStatus() + "，签名结果：" + resultEntity.getMsg());
        // Every signing outcome ends the screen, with the SDK message appended when signing fails.
        if (resultEntity.getStatus().equalsIgnoreCase("0000")) {
            //签名成功
            sendMessageToClient("签名成功");
        } else {
            //签名失败
            sendMessageToClient("签名失败：" + resultEntity.getMsg());
        }
    }

    @Override
    public void qrSignDataCallBack(ResultEntity resultEntity) {
        LogUtil.e("二维码签名的返回值：" + resultEntity.getStatus() + "，签名结果：" + resultEntity.getMsg());
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void findBackUserCallBack(ResultEntity resultEntity) {
        // A successful user recovery is reported to the server in the same way as a new
        // registration.
        if (resultEntity.getStatus().equals("0000")) {
            LogUtil.e("找回的msspID：" + resultEntity.getMsspID());
            applyBJCACallback();
        } else {
            sendMessageToClient("找回证书失败：" + resultEntity.getMsg());
        }
    }

    @Override
    public void signDocuCallBack(ResultEntity resultEntity) {
        // Only logged, like the handwriting callback below.
        LogUtil.e("DOC签名的返回值：" + resultEntity.getStatus() + "\n签名结果：" + resultEntity.getMsg());
    }

    @Override
    public void setHandWritingCallBack(ResultEntity resultEntity) {
        LogUtil.e("手写签名的返回值：" + resultEntity.getStatus() + "\n签名结果：" + resultEntity.getMsg());
    }

    /**
     * This and the following empty SignetCallBack methods mean those events are ignored by this
     * screen.
     */
    @Override
    public void setFingerCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealSingleCallBack(ResultEntity resultEntity) {

    }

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
    public void getDocuInfoCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void offlineSignCallBack(OfflineSignResultEntity resultEntity) {

    }

    @Override
    public void reqOfflineCertCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void qrLoginCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealImageSingleCallBack(ResultEntity resultEntity) {

    }

    private void closeDialog() {
        // Cancels the dialog only while it is showing, so calling this twice or before any dialog
        // exists does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @SuppressLint("HandlerLeak")
    private void applyBJCACallback() {
        // Shows a loading dialog and posts paperNumber, applySign "1" and applyType "2" to the
        // area app server's APPLY_CER_CALLBACK through doVolley. The response arrives on the
        // Handler: what==1 means a body came back, and its JSON "success" flag decides the
        // message, with a missing flag counting as false. An unparseable body gives a data error,
        // and any other what gives a network error. Every path ends through sendMessageToClient.
        dialog = new LoadingDialog(this, "申请成功，信息同步中");
        dialog.show();
        String appserver = AppUtils.getInstance().getAppserver(areaCode);
        String url = appserver + Api.APPLY_CER_CALLBACK;
        HashMap<String, String> map = new HashMap<>();
        map.put("paperNumber", cerNo);
        map.put("applySign", "1");
        map.put("applyType", "2");
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                closeDialog();
                String result = msg.getData().getString("value");
                LogUtil.e("申请北京CA成功后的回调：" + result);
                if (msg.what == 1) {
                    //申请成功
                    String value = msg.getData().getString("value");
                    try {
                        JSONObject j = new JSONObject(value);
                        boolean success = j.optBoolean("success", false);
                        if (success) {
                            sendMessageToClient("证书申请成功");
                        } else {
                            sendMessageToClient("证书申请失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendMessageToClient("数据异常");
                    }
                } else {
                    sendMessageToClient("网络异常");
                }
            }
        });
    }
}
