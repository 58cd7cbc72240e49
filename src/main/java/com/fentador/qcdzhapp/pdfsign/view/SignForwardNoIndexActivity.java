/*
 * Takes one signer through signing a downloaded PDF. After the runtime permissions are granted, it
 * downloads the file and shows it in an SPReaderViews. It then loads the area config if needed,
 * finds the signer and adds a 签名 button: the gzs flow reads one legal-person record, and every
 * other flow reads a signer list. Pressing the button picks a model: "1" or "3" for certificate
 * signing through ShieldSDK or ClientSDKBase, "4" for handwriting in HandSignActivity, or "8" for
 * SignetSDKInstance. It then checks real-name status or the local certificate, fetches the
 * signature box and signs. Certificate paths take a digest from the reader, sign it through the
 * SDK, write the result into fieldName and upload the file; the "8" path has the server build the
 * document from a docuId. Nearly every step is asynchronous, so fields such as signId, name,
 * signModel, path, fieldName, dateString and the box carry state from one callback to the next,
 * and dialog holds the most recent loading dialog.
 */
package com.fentador.qcdzhapp.pdfsign.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.org.bjca.signet.helper.bean.OCRInfoBean;
import cn.org.bjca.signet.sdk.MessageControler;
import cn.org.bjca.signet.sdk.OfflineSignResultEntity;
import cn.org.bjca.signet.sdk.ResultEntity;
import cn.org.bjca.signet.sdk.SignetCallBack;
import cn.org.bjca.signet.sdk.SignetSDKInstance;
import cn.org.bjca.signet.sdk.UserEntity;

import com.akai.cert.util.ReadCert;
import com.bigkoo.pickerview.OptionsPickerView;
import com.ccit.www.mobileshieldsdk.ShieldSDK;
import com.ccit.www.mobileshieldsdk.interfaces.ApplyCertSynResultVo;
import com.ccit.www.mobileshieldsdk.interfaces.GetCertVo;
import com.ccit.www.mobileshieldsdk.interfaces.QueryCertResultVo;
import com.ccit.www.mobileshieldsdk.interfaces.SignatureResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.CertResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.CommonResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.ResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.SignResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.User;
import com.google.gson.Gson;
import com.seldebex.hnxacasdk.ClientSDKBase;
import com.seldebex.hnxacasdk.ClientSDKFactory;
import com.seldebex.hnxacasdk.enums.SoftKeySuppliers;
import com.seldebex.hnxacasdk.interfaces.ClientCertOperateCallback;
import com.seldebex.hnxacasdk.interfaces.ClientCertSignCallback;
import com.istyle.pdf.SPReaderViews;
import com.istyle.pdf.core.SPBoxEnum;
import com.istyle.pdf.core.SPDocument;
import com.istyle.pdf.viewer.SPView;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.bean.Api;
import com.fentador.qcdzhapp.bean.Constant;
import com.fentador.qcdzhapp.bean.SignCoodr;
import com.fentador.qcdzhapp.bean.SignPerson;
import com.fentador.qcdzhapp.bean.SignPerson.AllsignBean;
import com.fentador.qcdzhapp.bean.SignPerson.EntRepListBean;
import com.fentador.qcdzhapp.callback.MessageCallback;
import com.fentador.qcdzhapp.certification.HandSignActivity;
import com.fentador.qcdzhapp.config.Config;
import com.fentador.qcdzhapp.old.QrCodeUtil;
import com.fentador.qcdzhapp.old.SignUtils;
import com.fentador.qcdzhapp.pdfsign.dao.SignPresent;
import com.fentador.qcdzhapp.utils.AppUtils;
import com.fentador.qcdzhapp.utils.BaseUtil;
import com.fentador.qcdzhapp.utils.CommonUtil;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.utils.XinAnUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签章中转页
 */
public class SignForwardNoIndexActivity extends AppCompatActivity implements SignView, SignatureResultVo, GetCertVo,
        View.OnClickListener, ClientCertSignCallback, ClientCertOperateCallback, SignetCallBack {
    /**
     * Number of one-second polls made so far by queryBaseBJCA in the current SignetSDK user query.
     */
    private int count = 0;

    /**
     * Poll limit for queryBaseBJCA: the query is reported as failed once count goes past this
     * value.
     */
    private int maxCount = 20;

    /**
     * Values that signModel takes, as returned by present.getSignModel or set by selectSignModel;
     * startSign and goToSign also accept "1", which they handle exactly like XACA_SIGN.
     */
    private static final String XACA_SIGN = "3";
    private static final String HAND_SIGN = "4";
    private static final String BJCA_SIGN = "8";
    /**
     * Request code for HandWriteActivity, whose RESULT_OK intent carries the picName of the drawn
     * seal used by the certificate digest step.
     */
    private static final int HAND_REQUEST_CODE = 888;
    /**
     * Request code for HandSignActivity; onActivityResult treats a result code equal to this same
     * value, or 66, as a successful handwritten signature.
     */
    private static final int SIGN_HAND_REQUEST_CODE = 899;
    /**
     * REAL_TRUE and CHECK_REAL_CODE are both 199, so a real-name check started with either request
     * code lands in the CHECK_REAL_CODE case of onActivityResult, and success there is a result
     * code of 199.
     */
    private static final int REAL_TRUE = 199;
    private static final int CHECK_REAL_CODE = 199;

    /**
     * Most recent loading dialog. closeDialog only cancels the dialog held here, so a dialog
     * replaced by a new LoadingDialog before being closed can no longer be reached through this
     * field.
     */
    private LoadingDialog dialog;

    /**
     * Signature box read from SignCoodr in getSignCoord. pageIndex is the server's page number and
     * the reader is given pageIndex minus one; the four coordinates stay strings until the digest
     * step parses x0 and y0.
     */
    private int pageIndex;
    /**
     * name is the person whose certificate signs; baseName is the listed signer, and the two
     * differ only when getRealSignInfo picks a representative; baseName feeds the placement
     * keyword in that case.
     */
    private String x0, y0, x1, y1, name, baseName;
    private String busiId, tag;
    private String pdfUrl;
    private String cerNo;
    /**
     * Id of the SignetSDK user, chosen in queryBJCA or returned by registerCallBack and
     * findBackUserCallBack; submitBJCA signs with it.
     */
    private String msspId = null;
    private String signModel;
    private String areaCode;
    /**
     * Set after bjcaMixPdf succeeds, so the showPdf that follows the re-download only displays the
     * built file and does not start the signer lookup again.
     */
    private boolean signFlag = false;
    private boolean handWrite = false;  //是否开启手写签名功能
    /**
     * When true, the digest is placed by searching the page text for a keyword instead of using a
     * fixed rectangle; getRealSignInfo reloads it from shared preferences and every gzs path
     * forces it on.
     */
    private boolean oneToMorePlace = false;  //是否开启一对多个签章位置
    /**
     * Chooses ClientSDKBase (true) over ShieldSDK for certificate lookup, digest signing and the
     * sign callbacks; read from the shared preference newXinAn in getSignInfo.
     */
    private boolean useNewXinAn = false;    //是否使用智信安的盖章接口

    private Button signButton;
    private SPReaderViews mReaderView;
    private SPDocument mDoc;
    private SPView mView;
    /**
     * Extras for the signing activity, built in goToSign; only handSign launches it.
     */
    private Intent signIntent;
    private String phone;
    /**
     * Local path of the most recently downloaded PDF, used for display, for the file name passed
     * to signing and for the upload.
     */
    private String path;
    /**
     * signInfoType of the matching signer; "1" makes getRealSignInfo switch to representative
     * signing.
     */
    private String signType;
    /**
     * Defaults to "sqs" in initView; "gzs" selects the notice flow, with its own signer lookup,
     * fixed keyword and sign-way chooser.
     */
    private String pdfFlag;
    private String pdfCode;
    /**
     * docuId returned by getBJCASignData; bjcaMixPdf needs it after the SignetSDK signature comes
     * back.
     */
    private String docuId = null;
    private SignPresent present;
    /**
     * Signature field that the reader created together with the digest; signDocument later writes
     * the returned signature into this field.
     */
    private String fieldName;
    /**
     * Timestamp in yyyyMMddHHmmss form sent as the transaction id with signDataWithPage; the
     * seven-argument resultCallback accepts a signature only when its transactionId equals this
     * value.
     */
    private String dateString;
    private String busiType;
    /**
     * Set after deleteSignedGzs clears an earlier signature, so the next showPdf goes straight to
     * the sign-way chooser.
     */
    private boolean deleteFlag;
    /**
     * File name of the seal image under Constant.SDPATH, from createSignPic or from
     * HandWriteActivity; the rectangle and image digests read it.
     */
    private String picName;

    /**
     * Handler of the current poll in queryBaseBJCA; set back to null when the poll ends either
     * way.
     */
    private Handler mHandler;
    private ShieldSDK shieldSDK;

    /**
     * Certificate holder id used for lookup, application and signing; it equals cerNo unless a
     * representative signs, and the gzs flow sets both from the server reply.
     */
    private String signId;
    private ClientSDKBase sdkInstance;
    private SignetSDKInstance bjSdkInstance;
    /**
     * Users returned by SignetSDKInstance.getUserList; queryBJCA reads each key as an msspId and
     * compares each value with name.
     */
    HashMap<String, String> userList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_sign);
        // initView must run first, because the permission grant in initData leads to downLoadPdf,
        // which reads the intent fields that initView stores.
        initView();
        initData();
    }

    protected void initView() {
        // areaCode selects the server and must be non-null, because showPdf and getRealInfo call
        // areaCode.equals on it.
        areaCode = getIntent().getStringExtra("areaCode");
        cerNo = getIntent().getStringExtra("cerNo");
        busiId = getIntent().getStringExtra("busiId");
        busiType = getIntent().getStringExtra("busiType");
        tag = getIntent().getStringExtra("tag");
        pdfFlag = getIntent().getStringExtra("pdfFlag");
        // A null value, an empty value or the literal text "null" all fall back to "sqs", so
        // pdfFlag is never null after this and is not reassigned anywhere else.
        if (pdfFlag == null || TextUtils.isEmpty(pdfFlag) || "null".equals(pdfFlag)) {
            pdfFlag = "sqs";
        }
        pdfCode = getIntent().getStringExtra("pdfCode");
    }

    protected void initData() {
        // SignPresent is created only when all three permissions are granted, and every later
        // present call depends on it, so after a denial the screen only shows the toast.
        Acp.getInstance(this).request(new AcpOptions.Builder()
                .setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .build(), new AcpListener() {
            @Override
            public void onGranted() {
                present = new SignPresent(SignForwardNoIndexActivity.this);
                downLoadPdf();
            }

            @Override
            public void onDenied(List<String> permissions) {
                ToastUtil.getInstance().showMsg("申请必要权限被拒，无法进行下一步操作");
            }
        });
    }


    /**
     * Downloads the PDF for busiId and shows it. It runs on the first load and again after a gzs
     * signature is cleared or a SignetSDK document is built; deleteFlag and signFlag tell showPdf
     * which case applies.
     */
    @SuppressLint("HandlerLeak")
    private void downLoadPdf() {
        //下载pdf
        if (pdfFlag == null || TextUtils.isEmpty(pdfFlag) || "null".equals(pdfFlag) || pdfCode == null || TextUtils.isEmpty(pdfCode) || "null".equals(pdfCode)) {
            // initView has already replaced empty pdfFlag values, so in practice only pdfCode
            // decides the URL: without a usable pdfCode the file is fetched by busiId alone,
            // otherwise the hqpdfcl endpoint gets busiId, pdfCode and pdfFlag.
            pdfUrl = AppUtils.getInstance().getAppserver(areaCode) + Api.PROJECT_NAME + "/namereg/downloadPDF.action?id=" + busiId;
        } else {
            //拼接地址
            pdfUrl = AppUtils.getInstance().getUrl(areaCode, "hqpdfcl") + "&busiId=" + busiId + "&pdfCode=" + pdfCode + "&pdfFlag=" + pdfFlag;
        }
        LogUtil.e("开始下载pdf:" + pdfUrl);
        dialog = new LoadingDialog(this, "PDF加载中");
        dialog.show();
        // The current time in milliseconds as the file name gives each download, including each
        // re-download after signing, its own local file.
        String fileName = System.currentTimeMillis() + "";

        // The anonymous Handler binds to the looper of the thread that creates it, here the main
        // thread, so its UI calls run there.
        AppUtils.getInstance().downLoadFile(fileName, pdfUrl, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Download handler codes: 2 is failure and closes the screen, 1 is progress and is
                // only logged, and 0 is done and carries the local path in its data.
                switch (msg.what) {
                    case 2:
                        closeDialog();
                        ToastUtil.getInstance().showMsg("获取PDF失败，请稍后再试");
                        finish();
                        break;
                    case 1:
                        String progress = msg.getData().getString("progress");
                        LogUtil.e("下载进度：" + progress);
                        break;
                    case 0:
                        closeDialog();
                        path = msg.getData().getString("path");
                        showPdf();
                        break;
                }
            }
        });
    }

    private void showPdf() {
        // When a PDF was shown before (after deleteSignedGzs or bjcaMixPdf), the old document is
        // closed and its reader view is detached before the new one is added.
        if (mReaderView != null) {
            //关闭上一次打开的文档，移除其阅读视图
            mDoc.close();
            ((ViewGroup) mReaderView.getParent()).removeView(mReaderView);
        }
        mDoc = new SPDocument();
        // open returns 0 on success; any other value shows a centred error text and the flow stops
        // without a sign button.
        if (mDoc.open(path) == 0L) {
            //文件打开成功，添加阅读视图
            mReaderView = new SPReaderViews(this, mDoc);
            // The reader's own toolbar is hidden; the only control later placed over the document
            // is the sign button.
            mReaderView.mToolbarVisible = false;
            mView = mReaderView.showDocument();
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addContentView(mReaderView, layoutParams);
            mView.goToPage(0);
            // Order of checks: a finished signature only shows the file, a cleared gzs signature
            // reopens the sign-way chooser, and only a first load goes on to the config and signer
            // lookup.
            if (signFlag) {
                return;
            }
            if (deleteFlag) {
                //查询当前可以进行的签名方式
                present.getCanChooseSignWay();
                return;
            }
            // Config is fetched again when none is cached or when the cached config belongs to an
            // area other than areaCode; a failure closes the screen.
            if (SystemUtil.getSharedString("config") == null || !areaCode.equals(Config.AREA)) {
                dialog = new LoadingDialog(this, "配置信息获取中");
                dialog.show();
                CommonUtil.getInstance().initConfig(areaCode, new MessageCallback<Integer, String>() {
                    @Override
                    public void success(Integer data) {
                        closeDialog();
                        getSignInfo();
                    }

                    @Override
                    public void fail(String error) {
                        closeDialog();
                        ToastUtil.getInstance().showMsg("获取配置信息失败");
                        finish();
                    }
                });
            } else {
                getSignInfo();
            }
        } else {
            TextView textView = new TextView(this);
            textView.setText("文件打开失败");
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addContentView(textView, layoutParams);
            textView.setGravity(Gravity.CENTER);
        }
    }

    private void getSignInfo() {
        // The SDK choice and the ShieldSDK instance are both set here, before any signing path
        // reads them.
        useNewXinAn = SystemUtil.getSharedBoolean("newXinAn", false);
        shieldSDK = ShieldSDK.getInstance(this);
        // The reader calls getDigest with a digest and its field. With useNewXinAn the digest goes
        // to ClientSDKBase under a fresh timestamp, otherwise to ShieldSDK; each reply arrives in
        // the callback of this class that matches that SDK.
        mReaderView.setSignListener(new SPReaderViews.SignListener() {
            @Override
            public void getDigest(String digest, String fieldName) {
                SignForwardNoIndexActivity.this.fieldName = fieldName;
                if (useNewXinAn) {
                    //获取签名的时间戳
                    Date date = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    dateString = dateFormat.format(date);
                    // The ClientSDKBase instance is created once, with the signId current at that
                    // moment, and reused by every later step.
                    if (sdkInstance == null) {
                        sdkInstance = ClientSDKFactory.INSTANCE.createClientSDKInstance(SignForwardNoIndexActivity.this, "YOUR_XINAN_SDK_KEY",
                                signId, SoftKeySuppliers.ZY);
                    }
                    sdkInstance.signDataWithPage(dateString, digest, SignForwardNoIndexActivity.this);
                } else {
                    shieldSDK.signature(digest.getBytes(Charset.forName("utf-8")), signId, "10005", "20", busiId,
                            SignForwardNoIndexActivity.this);
                }
            }
        });
        dialog = new LoadingDialog(this, "签名信息获取中...");
        dialog.show();
        // The gzs flow loads its single signer from the qmryxx endpoint and always uses keyword
        // placement; every other pdfFlag loads the signer list through SignPresent.
        if (pdfFlag != null && pdfFlag.equals("gzs")) {
            oneToMorePlace = true;
            getLegalInfo();
        } else {
            //获取签名人信息
            present.getSignList(areaCode, busiId);
        }
    }

    @SuppressLint("HandlerLeak")
    private void getLegalInfo() {
        String url = AppUtils.getInstance().getUrl(areaCode, "qmryxx");
        // Request body: the business id and pdfFlag, which is always gzs on this path.
        HashMap<String, String> dataMap = new HashMap<>(2);
        dataMap.put("id", busiId);
        dataMap.put("pdfFlag", pdfFlag);
        LogUtil.e("获取法人信息的请求值：" + dataMap.toString());
        AppUtils.getInstance().doVolley(url, dataMap, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The loading dialog is closed before the result is checked, so every outcome
                // below leaves no spinner open.
                String data = msg.getData().getString("value");
                LogUtil.e("法人信息：" + data);
                closeDialog();
                if (msg.what != 1) {
                    ToastUtil.getInstance().showMsg("网络异常");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.optBoolean("success", false)) {
                            // Only the first entry of allsign is used; an empty array makes
                            // getJSONObject throw, which ends in the catch with the failure toast.
                            JSONObject signObject = jsonObject.getJSONArray("allsign").getJSONObject(0);
                            name = baseName = signObject.optString("name");
                            // signId and cerNo both take the returned cerno, replacing the intent
                            // value, so in this flow the signer always signs with their own
                            // certificate and signId equals cerNo.
                            signId = cerNo = signObject.optString("cerno");
                            queryGzsSignstate();
                        } else {
                            String alertMsg = jsonObject.optString("msg", "获取签名人员信息失败");
                            ToastUtil.getInstance().showMsg(alertMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("获取签名人员信息失败");
                    }
                }
            }
        });
    }

    /**
     * Looks for the signer whose cerno equals the intent's cerNo, stores that signer's
     * signInfoType and, if not yet signed, goes on to the config check and button setup; only the
     * first match counts.
     */
    public void getSignList(SignPerson person) {
        closeDialog();
        if (person == null) {
            ToastUtil.getInstance().showMsg("获取签名信息失败");
            return;
        }
        //签名人列表
        List<AllsignBean> signList = person.getAllsign();
        //代签人列表
        List<SignPerson.EntRepListBean> entRepListBeanList = person.getEntRepList();
        boolean notFound = true;

        // Null entries are skipped, but the list itself must be non-null.
        for (int i = 0; i < signList.size(); i++) {
            AllsignBean allsignBean = signList.get(i);
            if (allsignBean == null) {
                continue;
            }
            if (cerNo.equals(allsignBean.getCerno())) {
                notFound = false;
                String isSign = allsignBean.getSigned();
                signType = allsignBean.getSignInfoType();
                // Only a non-null value other than "1" counts as unsigned: signed "0" goes on to
                // signing, while "1" and a missing value both show the already-signed toast.
                if (isSign != null && !"1".equals(isSign)) {
                    //执行签名流程
                    getRealInfo(allsignBean, entRepListBeanList);
                } else {
                    ToastUtil.getInstance().showMsg("当前用户已签名");
                }
                break;
            }
        }
        if (notFound) {
            ToastUtil.getInstance().showMsg("未找到签名人信息");
        }
    }

    @SuppressLint("HandlerLeak")
    private void queryGzsSignstate() {
        // Asks the czzzflpdf endpoint, with operateType check, whether this notice is already
        // signed; signOver true offers to clear the signature, otherwise the sign button is added.
        String url = AppUtils.getInstance().getUrl(areaCode, "czzzflpdf");
        HashMap<String, String> map = new HashMap<>();
        map.put("operateType", "check");
        map.put("pdfCode", pdfCode);
        map.put("busiId", busiId);
        LogUtil.e("获取告知书参数：" + map.toString());
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String data = msg.getData().getString("value");
                LogUtil.e("告知书签名状态：" + data);
                if (msg.what != 1) {
                    ToastUtil.getInstance().showMsg("网络异常");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // A missing signOver is read as not signed.
                        boolean signOver = jsonObject.optBoolean("signOver", false);
                        // In the dialog below, the confirming label sits on the negative button
                        // and deletes the old signature; the other button only closes the dialog.
                        if (signOver) {
                            //已经签名
                            new AlertDialog.Builder(SignForwardNoIndexActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                    .setTitle("提示")
                                    .setMessage("您已签名过名，是否重新签名")
                                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            signButton = new Button(SignForwardNoIndexActivity.this); // not shown; the results hide it
                                            deleteSignedGzs();
                                        }
                                    })
                                    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .create().show();
                        } else {
                            // Adds a full-screen LinearLayout over the reader that holds the
                            // button, kept at the bottom by its layout gravity; clicks go to
                            // onClick, which for gzs opens the sign-way chooser.
                            signButton = new Button(SignForwardNoIndexActivity.this);
                            signButton.setText("签名");
                            signButton.setOnClickListener(SignForwardNoIndexActivity.this);
                            LinearLayout linearLayout = new LinearLayout(SignForwardNoIndexActivity.this);

                            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                            buttonParams.gravity = Gravity.BOTTOM;
                            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                            signButton.setLayoutParams(buttonParams);
                            linearLayout.addView(signButton);
                            addContentView(linearLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("数据异常");
                    }
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private void deleteSignedGzs() {
        // Same endpoint as the check, but with operateType delete; deletedOver true marks
        // deleteFlag and downloads the PDF again, after which showPdf asks for the sign ways.
        String url = AppUtils.getInstance().getUrl(areaCode, "czzzflpdf");
        HashMap<String, String> params = new HashMap<>();
        params.put("operateType", "delete");
        params.put("pdfCode", pdfCode);
        params.put("busiId", busiId);
        AppUtils.getInstance().doVolley(url, params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String data = msg.getData().getString("value");
                LogUtil.e("删除签名告知书：" + data);
                if (msg.what != 1) {
                    ToastUtil.getInstance().showMsg("网络异常");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        boolean isSuccess = jsonObject.optBoolean("deletedOver", false);
                        if (isSuccess) {
                            deleteFlag = true;
                            downLoadPdf();
                        } else {
                            String alertMsg = jsonObject.optString("msg", "清除签名信息失败");
                            ToastUtil.getInstance().showMsg(alertMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("清除签名信息失败");
                    }
                }
            }
        });
    }


    private void getRealInfo(final AllsignBean beans, final List<EntRepListBean> entRepListBeanList) {
        // Same config guard as in showPdf: config for areaCode is loaded first when it is missing
        // or belongs to another area, and a failure closes the screen.
        if (SystemUtil.getSharedString("config") == null || !areaCode.equals(Config.AREA)) {
            dialog = new LoadingDialog(this, "配置信息获取中");
            dialog.show();

            CommonUtil.getInstance().initConfig(areaCode, new MessageCallback<Integer, String>() {
                @Override
                public void success(Integer data) {
                    closeDialog();

                    getRealSignInfo(beans, entRepListBeanList);
                }

                @Override
                public void fail(String error) {
                    closeDialog();
                    ToastUtil.getInstance().showMsg("获取配置信息失败");
                    finish();
                }
            });
        } else {
            getRealSignInfo(beans, entRepListBeanList);
        }
    }

    private void getRealSignInfo(final AllsignBean beans, final List<EntRepListBean> entRepListBeanList) {
        // handWrite and oneToMorePlace are read fresh from shared preferences here, so they follow
        // the config that was just loaded.
        handWrite = SystemUtil.getSharedBoolean("handWrite", false);
        oneToMorePlace = SystemUtil.getSharedBoolean("signOneToMore", false);
        // signType "1" is representative signing and also needs the area's replace switch. The
        // representative whose sendMsgId equals the signer's id supplies name and signId, and
        // baseName keeps the listed signer's name for the keyword.
        if ("1".equals(signType)) {
            if (SystemUtil.getSharedBoolean("replace", false)) {
                if (entRepListBeanList == null || entRepListBeanList.size() <= 0) {
                    ToastUtil.getInstance().showMsg("获取代签信息失败");
                    return;
                }
                for (int j = 0; j < entRepListBeanList.size(); j++) {
                    EntRepListBean entRepListBean = entRepListBeanList.get(j);
                    // If no representative matches, name and signId keep their earlier values and
                    // the button is still added below.
                    if (beans.getId().equals(entRepListBean.getSendMsgId())) {
                        name = entRepListBean.getEntRepName();
                        signId = entRepListBean.getEntRepCerNo();
                        baseName = beans.getName();
                        break;
                    }
                }
            } else {
                ToastUtil.getInstance().showMsg("当前地区未开启代签功能");
                return;
            }
        } else {
            // Ordinary signing: the listed signer signs with cerNo, and phone comes from the list
            // for the later real-name and certificate steps.
            signId = cerNo;
            name = beans.getName();
            baseName = name;
            phone = beans.getMobtel();
        }
        // Places the sign button the same way queryGzsSignstate does, in a full-screen overlay
        // with bottom gravity.
        signButton = new Button(this);
        signButton.setText("签名");
        signButton.setOnClickListener(this);
        LinearLayout linearLayout = new LinearLayout(this);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        buttonParams.gravity = Gravity.BOTTOM;
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        signButton.setLayoutParams(buttonParams);
        linearLayout.addView(signButton);
        addContentView(linearLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onClick(View view) {
        // The gzs flow skips the server's sign-order and sign-model lookups and lets the user
        // choose from the allowed ways.
        if (pdfFlag != null && pdfFlag.equals("gzs")) {
            //查询当前可使用的签名方式
            present.getCanChooseSignWay();
        } else {
            startSign();
        }
    }

    /**
     * Any loading dialog still open from an earlier press is closed before the new one is shown.
     */
    private void startSign() {
        closeDialog();
        dialog = new LoadingDialog(this, "签名方式获取中");
        dialog.show();
        // signOrder must succeed before the model is requested; on failure its message is shown
        // and nothing else happens.
        present.signOrder(busiId, cerNo, new MessageCallback<String, String>() {
            @Override
            public void success(String signOrder) {
                present.getSignModel(busiId, new MessageCallback<String, String>() {
                    @Override
                    public void success(String data) {
                        closeDialog();
                        signModel = data;
                        LogUtil.e("签名方式:" + data);
                        // Dispatch on the model: "3" falls through to "1" for the local
                        // certificate check, "4" checks real-name status for handwriting, and "8"
                        // looks up the SignetSDK users; any other value only shows an error.
                        switch (data) {
                            case "3":
                                //信安签名
                            case "1":
                                mobileQueryCer();
                                break;
                            case "4":
                                checkRealName();
                                break;
                            case "8":
                                //北京CA签名
                                queryBJCA();
                                break;
                            default:
                                ToastUtil.getInstance().showMsg("获取签名方式异常");
                                break;
                        }
                    }

                    @Override
                    public void fail(String error) {
                        //打开弹框提示选择的签名打开方式
                        closeDialog();
                        // When the server returns no model, the user picks one from the ways the
                        // area allows.
                        present.getCanChooseSignWay();

                    }
                });
            }

            @Override
            public void fail(String error) {
                ToastUtil.getInstance().showMsg(error);
                closeDialog();
            }
        });
    }

    private void queryBJCA() {
        dialog = new LoadingDialog(this, "北京CA证书查询中");
        dialog.show();
        // Created once and shared with applyBJCA and submitBJCA.
        if (bjSdkInstance == null) {
            bjSdkInstance = SignetSDKInstance.getInstance("YOUR_BJCA_APP_ID");
        }
        // The poll in queryBaseBJCA reads userList again until it is non-null.
        userList = bjSdkInstance.getUserList(this);
        queryBaseBJCA(new MessageCallback<String, String>() {
            @Override
            public void success(String message) {
                closeDialog();
                // A null or empty user list starts real-name certification with request code
                // REAL_TRUE, which onActivityResult handles as CHECK_REAL_CODE and turns into
                // applyBJCA on success.
                if (userList == null || userList.size() <= 0) {
                    //未办证,跳转实名认证
                    CommonUtil.getInstance().startToRealCertifyCheck(SignForwardNoIndexActivity.this, signId, name, phone,
                            Config.AREA, "", REAL_TRUE);
                } else {
                    for (Map.Entry<String, String> entry : userList.entrySet()) {
                        LogUtil.e("key：" + entry.getKey() + "，value：" + entry.getValue());
                        // The first entry whose value matches name, ignoring case, gives msspId.
                        // msspId is not cleared first, so a value from an earlier match or
                        // registration stays when nothing matches this time.
                        if (name.equalsIgnoreCase(entry.getValue())) {
                            msspId = entry.getKey();
                            break;
                        }
                    }
                    if (msspId == null) {
                        //未办证，跳转实名认证
                        CommonUtil.getInstance().startToRealCertifyCheck(SignForwardNoIndexActivity.this, signId, name, phone,
                                Config.AREA, "", REAL_TRUE);
                        return;
                    }
                    //已办证，可签名
                    getSignCoord();
                }
            }

            @Override
            public void fail(String error) {
                closeDialog();
                //未办证,跳转实名认证
                CommonUtil.getInstance().startToRealCertifyCheck(SignForwardNoIndexActivity.this, signId, name, phone,
                        Config.AREA, "", REAL_TRUE);
            }
        });
    }

    /**
     * Reads userList again once a second until it is non-null. count passes maxCount (20) on the
     * 21st tick, about 21 seconds in, and the query fails. count is reset to 0 on both exits, so a
     * later query starts from zero. Each retry replaces mHandler with a new Handler.
     */
    private void queryBaseBJCA(final MessageCallback<String, String> callback) {
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @SuppressLint("HandlerLeak")
            @Override
            public void run() {
                count += 1;
                LogUtil.e("count:" + count);
                if (count > maxCount) {
                    count = 0;
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler = null;
                    closeDialog();
                    callback.fail("查询失败");
                } else {
                    userList = bjSdkInstance.getUserList(SignForwardNoIndexActivity.this);
                    if (userList == null) {
                        queryBaseBJCA(callback);
                    } else {
                        // Success is reported before the counters are cleared; the callback then
                        // reads userList, the field this poll has just filled.
                        callback.success("查询成功");
                        count = 0;
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler = null;
                    }
                }
            }
        }, 1000);
    }

    /**
     * Builds the chooser entries by testing whether qmfs contains each digit as a substring: "1"
     * adds certificate signing, "2" handwriting, and "3" SignetSDK signing except for gzs. For
     * example, "1,3" with pdfFlag sqs gives the certificate entry and the SignetSDK entry.
     */
    public void getQmfs(String qmfs) {
        closeDialog();
        List<String> list = new ArrayList<>();
        if (qmfs.contains("1")) {
            list.add("信安证书签名");
        }
        if (qmfs.contains("2")) {
            list.add("手写签名");
        }
        if (qmfs.contains("3")) {
            if (!pdfFlag.equals("gzs")) {
                list.add("北京CA签名");
            }
        }
        // When nothing matched, area "001" still gets handwriting and certificate signing; any
        // other area gets a failure toast.
        if (list.size() == 0) {
            if ("001".equals(Config.AREA)) {
                list.add("手写签名");
                list.add("信安证书签名");
            }
        }
        if (list.size() > 0) {
            //选择签署方式
            selectSignModel(list);
        } else {
            ToastUtil.getInstance().showMsg("获取当前支持签名方式失败");
        }
    }

    /**
     * Maps the picked label back to signModel; any label other than the handwriting and SignetSDK
     * ones, in practice the certificate entry, becomes "3".
     */
    private void selectSignModel(final List<String> list) {
        OptionsPickerView optionsPickerView = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                String model = list.get(options1);
                if ("手写签名".equals(model)) {
                    signModel = "4";
                    checkRealName();
                } else if ("北京CA签名".equals(model)) {
                    signModel = "8";
                    queryBJCA();
                } else {
                    signModel = "3";
                    mobileQueryCer();
                }
            }
        }).build();

        optionsPickerView.setPicker(list);
        optionsPickerView.show();
    }

    public void showMsg(String msg) {
        closeDialog();
        ToastUtil.getInstance().showMsg(msg);
    }

    public void getSignFail() {
        closeDialog();
        ToastUtil.getInstance().showMsg("获取签名信息失败");
    }

    /**
     * Real-name check for handwriting: "0" means not certified and starts certification; any other
     * reply is treated as the phone number and leads to the SMS check.
     */
    private void checkRealName() {
        present.isCheckRealName(name, signId, new MessageCallback<String, String>() {
            @Override
            public void success(String data) {
                if ("0".equals(data)) {
                    //跳转实名认证
                    CommonUtil.getInstance().startToRealCertifyCheck(SignForwardNoIndexActivity.this, signId, name, phone, areaCode, "", CHECK_REAL_CODE);
                } else {
                    LogUtil.e(name + "：做过实名认证");
                    // checkPhone repeats the query and sets phone itself, so the assignment after
                    // it does not affect that call.
                    checkPhone();
                    phone = data;
                }
            }

            @Override
            public void fail(String error) {
                ToastUtil.getInstance().showMsg("获取实名信息失败，请稍后再试");
            }
        });
    }


    private void mobileQueryCer() {
        dialog = new LoadingDialog(this, "检查本地证书");
        dialog.show();
        Acp.getInstance(this).request(new AcpOptions.Builder()
                .setPermissions(Manifest.permission.READ_PHONE_STATE)
                .build(), new AcpListener() {
            @Override
            public void onGranted() {
                // With useNewXinAn the ClientSDKBase certificate is looked up first, using the
                // current time as transaction id; any non-zero result falls back to the ShieldSDK
                // query.
                if (useNewXinAn) {
                    if (sdkInstance == null) {
                        sdkInstance = ClientSDKFactory.INSTANCE.createClientSDKInstance(SignForwardNoIndexActivity.this, "YOUR_XINAN_SDK_KEY",
                                signId, SoftKeySuppliers.ZY);
                    }
                    sdkInstance.isShowLoadingPage(false);
                    sdkInstance.getCertNoPage(System.currentTimeMillis() + "", 2, new ClientCertOperateCallback() {
                        @Override
                        public void resultCallback(String interfaceId, String transactionId, String resultCode, String resultDesc, String base64EncodeCert) {
                            if ("0".equals(resultCode)) {
                                closeDialog();
                                // The gzs flow needs no box and signs at once with keyword
                                // placement; other flows fetch the box first.
                                if (pdfFlag.equals("gzs")) {
                                    oneToMorePlace = true;
                                    signCA();
                                } else {
                                    getSignCoord();
                                }
                            } else {
                                queryByOld();
                            }
                        }
                    });
                } else {
                    queryByOld();
                }
            }

            @Override
            public void onDenied(List<String> permissions) {
                ToastUtil.getInstance().showMsg("必要权限被拒绝，请允许再重试");
            }
        });


    }

    private void queryByOld() {
        shieldSDK.queryCert(signId, "10005", new QueryCertResultVo() {
            @Override
            public void queryCertCallBack(final CertResultVo resultVo) {
                closeDialog();
                final String resultCode = resultVo.getResultCode();
                // The result is handled half a second later on the main looper, after the loading
                // dialog has been closed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // "0" means a ShieldSDK certificate exists locally; any other code starts
                        // real-name certification with CHECK_REAL_CODE, and success there leads to
                        // mobileApplyCer for this model.
                        if ("0".equals(resultCode)) {
                            // A ShieldSDK certificate found while useNewXinAn is on must be
                            // applied for again in the new system; cancelling closes the screen.
                            if (useNewXinAn) {
                                //提示老版的证书需要升级
                                new AlertDialog.Builder(SignForwardNoIndexActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                        .setTitle("提示")
                                        .setMessage("尊敬的用户，因为证书系统升级，您本地的证书需要同步升级，请核对个人信息后完成升级操作")
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                mobileApplyCer();
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        })
                                        .create().show();
                            } else {
                                //本地有证书,直接签名
                                if (pdfFlag.equals("gzs")) {
                                    oneToMorePlace = true;
                                    signCA();
                                } else {
                                    getSignCoord();
                                }
                            }
                        } else {
                            //跳转实名认证
                            CommonUtil.getInstance().startToRealCertifyCheck(SignForwardNoIndexActivity.this, signId, name, phone, areaCode, "", CHECK_REAL_CODE);
                        }
                    }
                }, 500);
            }
        });
    }

    /**
     * Does nothing when no dialog has been created yet or the current one is already closed.
     */
    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Repeats the real-name query to get the phone number, sends an SMS code, asks for the code in
     * a dialog and verifies it; only a verified code reaches getSignCoord.
     */
    private void checkPhone() {
        present.isCheckRealName(name, signId, new MessageCallback<String, String>() {
            @Override
            public void success(String data) {
                if ("0".equals(data)) {
                    //跳转实名认证
                    CommonUtil.getInstance().startToRealCertifyCheck(SignForwardNoIndexActivity.this, signId, name, phone, areaCode, "", CHECK_REAL_CODE);
                } else {
                    //获取到手机号
                    phone = data;
                    dialog = new LoadingDialog(SignForwardNoIndexActivity.this, "短信发送中");
                    dialog.show();
                    CommonUtil.getInstance().sendMessagePhone(phone, new MessageCallback<String, String>() {
                        @Override
                        public void success(String success) {
                            closeDialog();
                            // substring(7) keeps everything after the seventh character, which is
                            // the last four digits of an 11-digit number; a phone shorter than
                            // seven characters makes it throw.
                            ToastUtil.getInstance().showMsg("短信已发送至尾号为：" + phone.substring(7) + "的手机上");
                            CommonUtil.getInstance().showEditDialog(SignForwardNoIndexActivity.this, new MessageCallback<String, String>() {
                                @Override
                                public void success(String code) {
                                    //验证短信是否有效
                                    CommonUtil.getInstance().checkCode(phone, code, new MessageCallback<String, String>() {
                                        @Override
                                        public void success(String data) {
                                            getSignCoord();
                                        }

                                        @Override
                                        public void fail(String error) {
                                            ToastUtil.getInstance().showMsg("短信校验失败");
                                        }
                                    });
                                }

                                @Override
                                public void fail(String meg) {
                                    ToastUtil.getInstance().showMsg("校验失败，请重新签名");
                                }
                            });
                        }

                        @Override
                        public void fail(String error) {
                            //发送短信失败
                            closeDialog();
                            // When the SMS cannot be sent, the sign button is shown again so the
                            // user can retry.
                            signButton.setVisibility(View.VISIBLE);
                            ToastUtil.getInstance().showMsg(error);
                        }
                    });
                }
            }

            @Override
            public void fail(String error) {
                ToastUtil.getInstance().showMsg(error);
            }
        });
    }

    private void getSignCoord() {
        // gzs uses keyword placement, so no box is fetched and goToSign runs with the box fields
        // unset.
        if (pdfFlag.equals("gzs")) {
            goToSign();
        } else {
            dialog = new LoadingDialog(SignForwardNoIndexActivity.this, "签名位置获取中");
            dialog.show();
            String sign = "";
            // The model becomes the sign code sent to the server: "4" gives sxqm, "3" smca and "8"
            // bjca, while "1" or any other value sends an empty string.
            if (HAND_SIGN.equals(signModel)) {
                sign = "sxqm";
            } else if (XACA_SIGN.equals(signModel)) {
                sign = "smca";
            } else if (BJCA_SIGN.equals(signModel)) {
                sign = "bjca";
            }

            present.getSignCoord(name, busiId, cerNo, sign, tag, new MessageCallback<String, String>() {
                @SuppressLint("HandlerLeak")
                @Override
                public void success(String data) {
                    LogUtil.e("获取签名位置的返回值：" + data);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    Gson gson = new Gson();
                    SignCoodr coodr = gson.fromJson(data, SignCoodr.class);
                    // The box is accepted only when success is true and pagenum is non-empty;
                    // pagenum must also be a whole number, or parseInt throws.
                    if (coodr.isSuccess() && !TextUtils.isEmpty(coodr.getPagenum())) {
                        x0 = coodr.getX0();
                        x1 = coodr.getX1();
                        y0 = coodr.getY0();
                        y1 = coodr.getY1();
                        pageIndex = Integer.parseInt(coodr.getPagenum());
                        goToSign();
                    } else {
                        ToastUtil.getInstance().showMsg("获取签名位置失败");
                    }
                }

                @Override
                public void fail(String error) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    ToastUtil.getInstance().showMsg("获取签名位置失败");
                }
            });
        }
    }

    private void goToSign() {
        // Collects the file name, both ids, the box and the flags for HandSignActivity; only the
        // HAND_SIGN branch below starts that activity.
        File downLoadFilePath = new File(path);
        signIntent = new Intent();
        signIntent.putExtra("pdfName", downLoadFilePath.getName());
        signIntent.putExtra("userId", signId);
        signIntent.putExtra("baseId", cerNo);
        signIntent.putExtra("busiId", busiId);
        signIntent.putExtra("busiType", busiType);
        signIntent.putExtra("pageIndex", pageIndex);
        signIntent.putExtra("x0", x0);
        signIntent.putExtra("y0", y0);
        signIntent.putExtra("x1", x1);
        signIntent.putExtra("y1", y1);
        if (pdfFlag != null) {
            signIntent.putExtra("pdfFlag", pdfFlag);
        }
        if (pdfCode != null) {
            signIntent.putExtra("pdfCode", pdfCode);
        }
        // The hztzs tag also passes the saved login token on to the signing activity.
        if ("hztzs".equals(tag)) {
            signIntent.putExtra("hztzs", tag);
            signIntent.putExtra("token", SystemUtil.getSharedString("token"));
        }
        // Sends each model to its signing path; an unknown model closes the screen through
        // sendMessageToClient.
        switch (signModel) {
            case HAND_SIGN:
                //手写签名
                handSign();
                break;

            case "1":
            case XACA_SIGN:
                //信安签名
                if (pdfFlag.equals("gzs")) {
                    oneToMorePlace = true;
                }
                signCA();
                break;
            case BJCA_SIGN:
                //北京CA签名，获取data数据
                getBJCASignData(busiId, pageIndex, x0, y0, x1, y1,
                        name, cerNo);
                break;
            default:
                sendMessageToClient("不支持的签名方式");
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private void getBJCASignData(String busiId, int pageIndex, String x0, String y0, String x1,
                                 String y1, String signName, String signCerNo) {
        // Asks the qmjk_bj endpoint to prepare the document for SignetSDK signing. It sends the
        // box with the server's page number unchanged and the field signId as signcerno, and a
        // success returns the docuId that submitBJCA signs.
        String url = AppUtils.getInstance().getUrl(areaCode, "qmjk_bj");
        HashMap<String, String> map = new HashMap<>();
        map.put("busiId", busiId);
        map.put("nPageNo", pageIndex + "");
        map.put("x0", x0);
        map.put("y0", y0);
        map.put("x1", x1);
        map.put("y1", y1);
        map.put("hztzs", "");
        map.put("signname", signName);
        map.put("signcerno", signId);
        LogUtil.e("北京CA签名data请求值：" + map.toString());
        dialog = new LoadingDialog(this, "获取签名信息中");
        dialog.show();
        AppUtils.getInstance().doVolley(url, map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                closeDialog();
                String result = msg.getData().getString("value");
                LogUtil.e("获取北京签名data的返回值：" + result);
                if (msg.what != 1) {
                    ToastUtil.getInstance().showMsg("网络异常");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optBoolean("success", false)) {
                            // The returned docuId is kept; bjcaMixPdf later sends it
                            // base64-encoded as docId.
                            docuId = jsonObject.optString("docuId");
                            submitBJCA(docuId);
                        } else {
                            String alertMsg = jsonObject.optString("msg", "获取签名信息出错");
                            ToastUtil.getInstance().showMsg(alertMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("签名信息数据出错");
                    }
                }
            }
        });
    }

    /**
     * Signs the docuId with the matched msspId; signDataCallBack handles the SignetSDK signing
     * result.
     */
    private void submitBJCA(String data) {
        bjSdkInstance.signData(this, msspId, data);
    }

    /**
     * With handwriting enabled on ClientSDKBase, the user draws the seal in HandWriteActivity;
     * otherwise createSignPic builds a seal picture for cerNo and name. Either way picName is set
     * before the certificate is read, because the digest step needs it.
     */
    private void signCA() {
        if (handWrite && useNewXinAn) {
            Intent intent = new Intent(this, HandWriteActivity.class);
            startActivityForResult(intent, HAND_REQUEST_CODE);
        } else {
            dialog = new LoadingDialog(this, "签名中");
            dialog.show();
            SignUtils.getInstance(this).createSignPic(AppUtils.getInstance().getAppserver(areaCode),
                    Constant.SDPATH, cerNo, name, new MessageCallback<String, String>() {
                        @Override
                        public void success(String data) {
                            picName = data;
                            if (useNewXinAn) {
                                // getCertNoPage reports to the five-argument resultCallback of
                                // this class; a ShieldSDK certificate read is handled in
                                // GetCertSynCallBack.
                                sdkInstance.getCertNoPage(signId, 2, SignForwardNoIndexActivity.this);
                            } else {
                                shieldSDK.getCert(signId, "10005", 0);
                            }
                        }

                        @Override
                        public void fail(String error) {
                            closeDialog();
                            ToastUtil.getInstance().showMsg(error);
                        }
                    });
        }
    }

    /**
     * Starts HandSignActivity with the current PDF version; if the version lookup fails it still
     * starts, with pdfVersion "0".
     */
    private void handSign() {
        CommonUtil.getInstance().pdfVersion(busiId, pdfFlag, new MessageCallback<Integer, String>() {
            @Override
            public void success(Integer data) {
                signIntent.setClass(SignForwardNoIndexActivity.this, HandSignActivity.class);
                signIntent.putExtra("userName", name);
                signIntent.putExtra("appServer", AppUtils.getInstance().getAppserver(areaCode));
                // The Integer version is turned into text for the extra; the failure branch sends
                // "0" in the same form.
                signIntent.putExtra("pdfVersion", data + "");
                startToSignActivity(SignForwardNoIndexActivity.this, signIntent, SIGN_HAND_REQUEST_CODE);
            }

            @Override
            public void fail(String error) {
                signIntent.setClass(SignForwardNoIndexActivity.this, HandSignActivity.class);
                signIntent.putExtra("userName", name);
                signIntent.putExtra("appServer", AppUtils.getInstance().getAppserver(areaCode));
                signIntent.putExtra("pdfVersion", "0");
                startToSignActivity(SignForwardNoIndexActivity.this, signIntent, SIGN_HAND_REQUEST_CODE);
            }
        });
    }

    private void startToSignActivity(Context context, Intent intent, int requestCode) {
        // setFlags replaces any flags already on the reused signIntent with
        // FLAG_ACTIVITY_CLEAR_TOP alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once the SignetSDK instance exists, every activity result is first passed to
        // MessageControler, before the request-code switch runs.
        if (bjSdkInstance != null) {
            MessageControler.messageHandle(this, data);
        }
        // CHECK_REAL_CODE: after certification, handwriting fetches the box, the SignetSDK model
        // applies through a QR code, and certificate models apply for a certificate.
        switch (requestCode) {
            case CHECK_REAL_CODE:
                if (resultCode == REAL_TRUE) {
                    if (HAND_SIGN.equals(signModel)) {
                        getSignCoord();
                    } else if (BJCA_SIGN.equals(signModel)) {
                        applyBJCA();
                    } else {
                        mobileApplyCer();
                    }
                } else {
                    ToastUtil.getInstance().showMsg("实名认证失败");
                }
                break;
            // HAND_REQUEST_CODE: a drawn seal is followed by the same certificate read as in
            // signCA.
            case HAND_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        // data is read here without a null check, so a RESULT_OK must come with an
                        // intent.
                        picName = data.getStringExtra("picName");
                        if (useNewXinAn) {
                            sdkInstance.getCertNoPage(signId, 2, SignForwardNoIndexActivity.this);
                        } else {
                            shieldSDK.getCert(signId, "10005", 0);
                        }
                        break;
                    case RESULT_CANCELED:
                        ToastUtil.getInstance().showMsg("操作取消");
                        break;
                    default:
                        ToastUtil.getInstance().showMsg("生成图片失败");
                        break;
                }

                break;
            case SIGN_HAND_REQUEST_CODE:
                // HandSignActivity does the signing itself. On success the button is hidden and,
                // after half a second, the PDF is downloaded again from pdfUrl and reopened in a
                // new reader view.
                if (resultCode == SIGN_HAND_REQUEST_CODE || resultCode == 66) {
                    ToastUtil.getInstance().showMsg("签名成功!");
                    signButton.setVisibility(View.GONE);
                    dialog = new LoadingDialog(this, "重新获取PDF中");
                    dialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A new time-based file name is used, so path then points at the fresh
                            // copy of the signed document.
                            AppUtils.getInstance().downLoadFile(System.currentTimeMillis() + "", pdfUrl, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    switch (msg.what) {
                                        case 2:
                                            closeDialog();
                                            ToastUtil.getInstance().showMsg("更新PDF失败，请稍后再试");
                                            finish();
                                            break;
                                        case 1:
                                            String progress = msg.getData().getString("progress");
                                            LogUtil.e("下载进度：" + progress);
                                            break;
                                        case 0:
                                            closeDialog();
                                            path = msg.getData().getString("path");
                                            // The existing document object is reused: it is
                                            // closed, reopened on the new path and shown through a
                                            // new reader view added on top.
                                            mDoc.close();
                                            mDoc.open(path);
                                            mReaderView = new SPReaderViews(SignForwardNoIndexActivity.this, mDoc);
                                            mReaderView.mToolbarVisible = false;
                                            mView = mReaderView.showDocument();
                                            addContentView(mReaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                            mView.goToPage(0);
                                            break;
                                    }
                                }
                            });
                        }
                    }, 500);
                } else {
                    ToastUtil.getInstance().showMsg("电子签名未成功请稍后重试!");
                }
                break;
        }
    }


    /**
     * Gets the real-name details for name and signId and passes them to QrCodeUtil to apply for a
     * SignetSDK certificate; registerCallBack and findBackUserCallBack continue the flow on
     * success.
     */
    private void applyBJCA() {
        CommonUtil.getInstance().isCheckReal(name, signId, new MessageCallback<String, String>() {
            @Override
            public void success(String result) {
                if (bjSdkInstance == null) {
                    bjSdkInstance = SignetSDKInstance.getInstance("YOUR_BJCA_APP_ID");
                }
                //跳转二维码申请北京CA证书
                QrCodeUtil.getInstance(SignForwardNoIndexActivity.this).applyBeiJinCA(Config.AREA, name, signId, result, bjSdkInstance);
            }

            // A failed check shows its message and leaves the user on this screen.
            @Override
            public void fail(String error) {
                ToastUtil.getInstance().showMsg(error);
            }
        });
    }

    private void mobileApplyCer() {
        // Without newXinAn the certificate is applied for through ShieldSDK from name and signId
        // and goes on to getSignCoord on result "0"; with it, a dialog collects a PIN and a phone
        // number for XinAnUtil.applyCerNoPage.
        if (!SystemUtil.getSharedBoolean("newXinAn", false)) {
            User user = new User();
            user.setUserName(name);
            user.setCardType("01");
            user.setCardNum(signId);
            user.setUnitName("工商系统电子政务");
            // The ShieldSDK application passes the certificate number both inside User as the card
            // number and as the second argument.
            shieldSDK.applyCert(user, user.getCardNum(), "10005", new ApplyCertSynResultVo() {
                @Override
                public void applyCertSynCallBack(ResultVo resultVo) {
                    String resultCode = resultVo.getResultCode();
                    if ("0".equals(resultCode)) {
                        getSignCoord();
                    } else {
                        ToastUtil.getInstance().showMsg("申请CA证书失败");
                    }
                }
            });
        } else {
            View view = View.inflate(this, R.layout.item_apply_cer, null);
            // This local dialog hides the loading-dialog field inside the lambda; this.dialog
            // below refers to the field.
            final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
            dialog.show();
            int screenWidth = BaseUtil.getInstance().getScreenWidth(this);
            WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            // The dialog is four fifths of the screen width, for example 864 px on a 1080 px
            // screen.
            attrs.width = 4 * screenWidth / 5;
            dialog.getWindow().setAttributes(attrs);

            TextView tv_name = view.findViewById(R.id.tv_name);
            TextView tv_card = view.findViewById(R.id.tv_cer);

            tv_name.setText(name);
            tv_card.setText(signId);

            Button btn_submit = view.findViewById(R.id.btn_submit);
            final EditText et_pin1 = view.findViewById(R.id.et_pin1);
            final EditText et_pin2 = view.findViewById(R.id.et_pin2);
            final EditText et_phone = view.findViewById(R.id.et_phone);
            et_phone.setText(phone);
            btn_submit.setOnClickListener(v -> {
                // The length test passes when either PIN has six characters, but the equality test
                // that follows means both must: "123456" with "12345" passes the first test and
                // then fails as a mismatch.
                if (et_pin1.getText().toString().trim().length() == 6 || et_pin2.getText().toString().trim().length() == 6) {
                    if (et_pin1.getText().toString().trim().equals(et_pin2.getText().toString().trim())) {
                        if (BaseUtil.getInstance().isPhone(et_phone.getText().toString())) {
                            dialog.cancel();
                            this.dialog = new LoadingDialog(this, "证书申请中");
                            this.dialog.show();
                            //申请证书
                            XinAnUtil.getInstance().applyCerNoPage(this, name, signId, et_phone.getText().toString().trim(), et_pin2.getText().toString(), new MessageCallback<String, String>() {
                                @Override
                                public void success(String result) {
                                    //申请成功
                                    closeDialog();
                                    getSignCoord();
                                }

                                @Override
                                public void fail(String error) {
                                    showMsg(error);
                                }
                            });
                        } else {
                            ToastUtil.getInstance().showMsg("对不起，您的的手机号格式不正确");
                        }
                    } else {
                        ToastUtil.getInstance().showMsg("对不起，您两次输入的 pin码不一致");
                    }
                } else {
                    ToastUtil.getInstance().showMsg("pin码长度只能为6位");
                }
            });
        }
    }

    /**
     * Handles the ShieldSDK certificate. On result "0" it hides the button, reads the certificate
     * info and the decoded certificate bytes from the Base64 text, and builds a digest either by
     * keyword or by a fixed rectangle.
     */
    @Override
    public void GetCertSynCallBack(CommonResultVo commonResultVo) {
        closeDialog();
        String resultCode = commonResultVo.getResultCode();
        if ("0".equals(resultCode)) {
            //获取签名摘要
            signButton.setVisibility(View.GONE);
            String base64Cert = commonResultVo.getSignCert();
            String certInfo = ReadCert.getCertInfo(base64Cert, 14);

            byte[] cert = android.util.Base64.decode(base64Cert, android.util.Base64.DEFAULT);

            String digest = null;

            // Keyword placement is used only when oneToMorePlace is on and busiType is not "08".
            if (oneToMorePlace && !TextUtils.equals(busiType, "08")) {
                //按照规则生成关键字
                String keyword;
                // The keyword is two leading characters plus the last eight of cerNo, left-padded
                // with underscores. For example, certInfo "AB…" with cerNo "12345" gives
                // "AB___12345"; the padding and the "__" suffix keep both substrings in range for
                // short values.
                if (cerNo.equalsIgnoreCase(signId)) {
                    String cerNoAdd = "________" + cerNo;
                    int lenth = cerNoAdd.length();
                    String certStr = certInfo + "__";
                    keyword = certStr.substring(0, 2) + cerNoAdd.substring(lenth - 8, lenth);
                } else {
                    // When signId differs from cerNo (signing on someone's behalf), the two
                    // leading characters come from baseName, padded with underscores, instead of
                    // the certificate. The name field keeps the representative's name.
                    String cerNoAdd = "________" + cerNo;
                    int lenth = cerNoAdd.length();
                    String nameAdd = baseName + "__";
                    keyword = nameAdd.substring(0, 2) + cerNoAdd.substring(lenth - 8, lenth);
                }
                // gzs replaces whichever keyword was built with the fixed text qmwz.
                if(pdfFlag.equals("gzs")){
                    keyword = "qmwz";
                }
                LogUtil.e("关键字：" + keyword);
                digest = mReaderView.getDocumentDigestByText(cert, signId, keyword, false, false, 100, 50);

            } else {
                // Rectangle placement: y0 is flipped against the page height and 19 is added, and
                // the box is 155 wide and 90 high, starting 78 left of x0. For example, height
                // 842, x0 300 and y0 700 give y_0 161 and a rect of 222, 71, 377, 161.
                float[] signRect = new float[4];
                float height = mDoc.getPageBounds(pageIndex - 1, SPBoxEnum.MEDIA).height();
                float y_0 = height - Float.parseFloat(y0) + 19;
                signRect[0] = Float.parseFloat(x0) - 78;
                signRect[1] = y_0 - 90;
                signRect[2] = signRect[0] + 155;
                signRect[3] = y_0;
                LogUtil.e("--------签名坐标:pageIndex:" + (pageIndex - 1) + signRect[0] + ":" + signRect[1] + ":" + signRect[2] + ":" +
                        signRect[3]);

                // The seal picture from signCA or HandWriteActivity is drawn in the box, and the
                // reader returns JSON holding the digest and the field name.
                String seal = Constant.SDPATH + "/" + picName;
                String digestObj = mReaderView.getDocumentDigest(seal, cert, certInfo, pageIndex - 1, signRect);
                try {
                    JSONObject jsonObject = new JSONObject(digestObj);
                    digest = jsonObject.optString("digest");
                    fieldName = jsonObject.optString("fieldname");
                    // The digest is signed by ShieldSDK in its UTF-8 form, and the reply goes to
                    // signatureCallBack.
                    shieldSDK.signature(digest.getBytes(Charset.forName("utf-8")), signId, "10005", "20", busiId,
                            SignForwardNoIndexActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the certificate read that ClientSDKBase started with this activity as callback.
     * Placement follows GetCertSynCallBack, but keyword mode depends only on oneToMorePlace, and
     * both modes end with signDataWithPage under a fresh timestamp.
     */
    @Override
    public void resultCallback(String interfaceId, String transactionId, String resultCode, String resultDesc, String result) {
        closeDialog();
        LogUtil.e("接口标识: " + interfaceId + "，事物标识：" + transactionId + "，结果码：" + resultCode + "，结果描述：" + resultDesc + "，结果：" + result);
        if ("0".equals(resultCode)) {
            //获取成功
            signButton.setVisibility(View.GONE);
            String certInfo = sdkInstance.getCertInfo(result, 15);

            byte[] cert = android.util.Base64.decode(result, android.util.Base64.DEFAULT);

            String digest = null;

            // Rectangle mode uses the same box arithmetic as GetCertSynCallBack and the same seal
            // picture.
            if (!oneToMorePlace) {
                float[] signRect = new float[4];
                float height = mDoc.getPageBounds(pageIndex - 1, SPBoxEnum.MEDIA).height();
                float y_0 = height - Float.parseFloat(y0) + 19;
                signRect[0] = Float.parseFloat(x0) - 78;
                signRect[1] = y_0 - 90;
                signRect[2] = signRect[0] + 155;
                signRect[3] = y_0;
                String seal = Constant.SDPATH + "/" + picName;
                String digestObj = mReaderView.getDocumentDigest(seal, cert, certInfo, pageIndex - 1, signRect);
                try {
                    JSONObject jsonObject = new JSONObject(digestObj);
                    digest = jsonObject.optString("digest");
                    fieldName = jsonObject.optString("fieldname");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //获取签名的时间戳
                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                dateString = dateFormat.format(date);
                // The digest is signed by ClientSDKBase with the timestamp as transaction id, and
                // the reply goes to the seven-argument resultCallback.
                sdkInstance.signDataWithPage(dateString, digest, SignForwardNoIndexActivity.this);
                dialog = new LoadingDialog(SignForwardNoIndexActivity.this, "签名中");
                dialog.show();
            } else {
                //按照规则生成关键字
                String keyword;
                if (cerNo.equalsIgnoreCase(signId)) {
                    String cerNoAdd = "________" + cerNo;
                    int lenth = cerNoAdd.length();
                    // certInfo itself gets the "__" suffix here, so the value passed to
                    // getDocumentDigestByTextAndImage below carries it too.
                    certInfo = certInfo + "__";
                    keyword = certInfo.substring(0, 2) + cerNoAdd.substring(lenth - 8, lenth);
                } else {
                    String cerNoAdd = "________" + cerNo;
                    int lenth = cerNoAdd.length();
                    String nameAdd = baseName + "__";
                    keyword = nameAdd.substring(0, 2) + cerNoAdd.substring(lenth - 8, lenth);
                }
                if(pdfFlag.equals("gzs")){
                    keyword = "qmwz";
                }
                LogUtil.e("关键字：" + keyword);

                String seal = Constant.SDPATH + "/" + picName;
                // In keyword mode this call also receives the seal picture path, whereas the
                // keyword call in GetCertSynCallBack passes none.
                String digestObj = mReaderView.getDocumentDigestByTextAndImage(cert, certInfo, keyword, false, false, 100, 50, seal);
                try {
                    JSONObject jsonObject = new JSONObject(digestObj);
                    digest = jsonObject.optString("digest");
                    fieldName = jsonObject.optString("fieldname");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //获取签名的时间戳
                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                dateString = dateFormat.format(date);
                sdkInstance.signDataWithPage(dateString, digest, SignForwardNoIndexActivity.this);
            }


        } else {
            ToastUtil.getInstance().showMsg("读取证书信息失败");
        }
    }

    /**
     * ShieldSDK signature reply: on "0" the Base64 signature is written into fieldName and the
     * file is uploaded; any other result closes the screen with a message.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void signatureCallBack(SignResultVo signResultVo) {
        closeDialog();
        String resultCode = signResultVo.getResultCode();
        if ("0".equals(resultCode)) {
            //签名成功
            String signData = signResultVo.getSignData();
            byte[] signDataByte = android.util.Base64.decode(signData, android.util.Base64.DEFAULT);
            mReaderView.signDocument(fieldName, signDataByte);
            upLoadSignPdf();
        } else {
            sendMessageToClient("签名失败，请稍后再试");
        }
    }

    /**
     * ClientSDKBase signature reply: a result is accepted only when resultCode is "0" and it
     * carries the timestamp set for the latest request, so any other reply closes the screen with
     * a message.
     */
    @Override
    public void resultCallback(String interfaceId, String transactionId, String resultCode, String resultDesc, String certificate, String signData, String extra) {
        if ("0".equals(resultCode)) {
            if (transactionId.equals(dateString)) {
                //签名成功
                byte[] signDataByte = android.util.Base64.decode(signData, android.util.Base64.DEFAULT);
                mReaderView.signDocument(fieldName, signDataByte);
                closeDialog();
                upLoadSignPdf();
            } else {
                sendMessageToClient("签名失败：签名时间异常");
            }

        } else {
            sendMessageToClient("签名失败：" + resultDesc);
        }
    }


    /**
     * Fetches the current PDF version, which submitPdf must send, before the upload starts.
     */
    @SuppressLint("HandlerLeak")
    private void upLoadSignPdf() {
        dialog = new LoadingDialog(this, "处理中");
        dialog.show();
        CommonUtil.getInstance().pdfVersion(busiId, pdfFlag, new MessageCallback<Integer, String>() {
            @Override
            public void success(Integer data) {
                // On success this dialog is closed before submitPdf opens its own; on failure it
                // is closed with the message.
                dialog.cancel();
                submitPdf(data);
            }

            @Override
            public void fail(String error) {
                closeDialog();
                ToastUtil.getInstance().showMsg(error);
            }
        });
    }

    /**
     * Uploads the signed local file as uploadfile together with the signer, the box and the
     * version; pdfFlag is sent only when it is not "sqs".
     */
    @SuppressLint("HandlerLeak")
    private void submitPdf(Integer pdfVersion) {
        //上传自动签名后的文件
        signButton.setVisibility(View.GONE);
        String url = AppUtils.getInstance().getAppserver(areaCode) + Api.NORMAL_ACTION;
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("userId", cerNo);
        paramsMap.put("busiId", busiId);
        paramsMap.put("nPageNo", pageIndex + "");
        paramsMap.put("x0", x0);
        paramsMap.put("y0", y0);
        paramsMap.put("x1", x1);
        paramsMap.put("y1", y1);
        paramsMap.put("pdfVersion", pdfVersion + "");
        if (pdfFlag != null && !"sqs".equals(pdfFlag)) {
            paramsMap.put("pdfFlag", pdfFlag);
        }
        if (pdfCode != null) {
            paramsMap.put("pdfCode", pdfCode);
        }
        LogUtil.e("上传参数：" + paramsMap.toString());
        List<File> files = new ArrayList<>();
        File file = new File(path);
        files.add(file);
        dialog = new LoadingDialog(this, "签名上传中");
        dialog.show();

        AppUtils.getInstance().upLoadFile(this, url, files, paramsMap, "uploadfile", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String data;
                // Upload handler codes: 3 is failure, which shows the button again and closes the
                // screen; 2 is progress and is only logged; 1 is done and carries the server
                // reply.
                switch (msg.what) {
                    case 3:
                        signButton.setVisibility(View.VISIBLE);
                        sendMessageToClient("签章上传失败");
                        break;
                    case 2:
                        float progress = msg.getData().getFloat("progress");
                        LogUtil.e("上传进度：" + progress);
                        break;
                    case 1:
                        closeDialog();
                        data = msg.getData().getString("value");
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            String success = jsonObject.getString("success");
                            // getString also returns a boolean true as "true"; a missing key
                            // throws into the catch, which closes the screen.
                            if (success.equals("true")) {
                                //签名成功，重新打开文档
                                signButton.setVisibility(View.GONE);
                                ToastUtil.getInstance().showMsg("签名成功");
                                // The signed file at path is reopened in a new reader view that
                                // starts on the first page.
                                mDoc.close();
                                mDoc.open(path);
                                mReaderView = new SPReaderViews(SignForwardNoIndexActivity.this, mDoc);
                                mReaderView.mToolbarVisible = false;
                                mView = mReaderView.showDocument();
                                addContentView(mReaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                mView.goToPage(0);
                            } else {
                                //签名失败，提示。后退
                                sendMessageToClient(jsonObject.getString("msg"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendMessageToClient("数据异常");
                        }
                        break;

                }
            }
        });
    }


    /**
     * After a SignetSDK certificate is registered or recovered, reports signId to the server and
     * goes on to getSignCoord when the reply has success true.
     */
    @SuppressLint("HandlerLeak")
    private void applyBJCACallback() {
        dialog = new LoadingDialog(this, "申请成功，信息同步中");
        dialog.show();
        // The server is chosen by Config.AREA here, not by areaCode.
        String url = AppUtils.getInstance().getAppserver(Config.AREA) + Api.APPLY_CER_CALLBACK;
        HashMap<String, String> params = new HashMap<>();
        params.put("paperNumber", signId);
        params.put("applySign", "1");
        params.put("applyType", "2");
        AppUtils.getInstance().doVolley(url, params, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                closeDialog();
                String result = msg.getData().getString("value");
                LogUtil.e("申请北京CA成功后的回调：" + result);
                if (msg.what != 1) {
                    ToastUtil.getInstance().showMsg("网络异常");
                } else {
                    result = msg.getData().getString("value");
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.optBoolean("success", false)) {
                            //进行下一步操作
                            getSignCoord();
                        } else {
                            ToastUtil.getInstance().showMsg("证书申请失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("数据异常");
                    }
                }
            }
        });
    }

    /**
     * Asks the bcpdf_bj endpoint to build the signed PDF from docuId with the same box and
     * version; on success it sets signFlag and downloads the result, which showPdf then only
     * displays.
     */
    @SuppressLint("HandlerLeak")
    private void bjcaMixPdf(final int pdfVersion) {
        String url = AppUtils.getInstance().getUrl(areaCode, "bcpdf_bj");
        HashMap<String, String> dataMap = new HashMap<>(4);
        dataMap.put("busiId", busiId);
        dataMap.put("hztzs", "");
        dataMap.put("cerNo", cerNo);
        // docuId comes from getBJCASignData. Base64.DEFAULT adds line breaks, including one
        // at the end of the encoded text.
        dataMap.put("docId", Base64.encodeToString(docuId.getBytes(Charset.forName("utf-8")), Base64.DEFAULT));
        dataMap.put("signWay", signModel);
        dataMap.put("x0", x0);
        dataMap.put("x1", x1);
        dataMap.put("y0", y0);
        dataMap.put("y1", y1);
        dataMap.put("nPageNo", pageIndex + "");
        dataMap.put("pdfVersion", pdfVersion + "");
        LogUtil.e("北京CA签名提交合成请求值：" + dataMap.toString());

        dialog = new LoadingDialog(this, "签名信息提交中");
        dialog.show();
        AppUtils.getInstance().doVolley(url, dataMap, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String result = msg.getData().getString("value");
                closeDialog();
                LogUtil.e("北京CA请求合成返回值：" + result);
                if (msg.what != 1) {
                    ToastUtil.getInstance().showMsg("网络异常");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean success = jsonObject.optBoolean("success", false);
                        if (success) {
                            signButton.setVisibility(View.GONE);
                            ToastUtil.getInstance().showMsg("签名成功");
                            signFlag = true;
                            downLoadPdf();
                        } else {
                            String alertMsg = jsonObject.optString("msg", "签名失败");
                            ToastUtil.getInstance().showMsg(alertMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtil.getInstance().showMsg("数据异常");
                    }

                }
            }
        });
    }

    @Override
    public void loginCallBack(ResultEntity resultEntity) {

    }

    /**
     * Status "0000" is success: the new msspId is stored and the server is updated before signing
     * continues; any other status shows the SDK message.
     */
    @Override
    public void registerCallBack(ResultEntity resultEntity) {
        if (resultEntity.getStatus().equals("0000")) {
            //申请成功
            msspId = resultEntity.getMsspID();
            applyBJCACallback();
        } else {
            String msg = resultEntity.getMsg();
            ToastUtil.getInstance().showMsg("证书申请失败：" + msg);
        }
    }

    @Override
    public void qrLoginCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void qrRegisterCallBack(ResultEntity resultEntity) {

    }

    /**
     * The loading dialog opened here is closed at once in both branches; on "0000" the PDF version
     * is fetched and bjcaMixPdf asks the server to build the document.
     */
    @Override
    public void signDataCallBack(ResultEntity resultEntity) {
        //数据合成
        LogUtil.e("签名的返回值：" + resultEntity.getStatus() + "，签名结果：" + resultEntity.getMsg());
        dialog = new LoadingDialog(this, "处理中");
        dialog.show();
        if (resultEntity.getStatus().equalsIgnoreCase("0000")) {
            closeDialog();
            CommonUtil.getInstance().pdfVersion(busiId, pdfFlag, new MessageCallback<Integer, String>() {
                @Override
                public void success(Integer pdfVersion) {
                    bjcaMixPdf(pdfVersion);
                }

                @Override
                public void fail(String error) {
                    ToastUtil.getInstance().showMsg(error);
                }
            });
        } else {
            closeDialog();
            ToastUtil.getInstance().showMsg("签名失败：" + resultEntity.getMsg());
        }
    }

    @Override
    public void enterPriseSealCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealSingleCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void enterPriseSealImageSingleCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void qrSignDataCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void offlineSignCallBack(OfflineSignResultEntity offlineSignResultEntity) {

    }

    @Override
    public void selfRegisterCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void selfRegInfoCallBack(UserEntity userEntity) {

    }

    @Override
    public void selfRegGetOcrCallBack(OCRInfoBean ocrInfoBean) {

    }

    @Override
    public void reqOfflineCertCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void setFingerCallBack(ResultEntity resultEntity) {

    }

    @Override
    public void setHandWritingCallBack(ResultEntity resultEntity) {

    }

    /**
     * Handles a recovered certificate the same way registerCallBack handles a new one.
     */
    @Override
    public void findBackUserCallBack(ResultEntity resultEntity) {
        if (resultEntity.getStatus().equals("0000")) {
            //找回成功
            msspId = resultEntity.getMsspID();
            LogUtil.e("找回的msspID：" + msspId);
            applyBJCACallback();
        } else {
            String msg = resultEntity.getMsg();
            ToastUtil.getInstance().showMsg("找回证书失败：" + msg);
        }
    }

    @Override
    public void getDocuInfoCallBack(ResultEntity resultEntity) {

    }

    /**
     * Only reports the outcome with a toast; no further step runs from here.
     */
    @Override
    public void signDocuCallBack(ResultEntity resultEntity) {
        LogUtil.e("DOC签名的返回值：" + resultEntity.getStatus() + "，签名结果：" + resultEntity.getMsg());
        if (resultEntity.getStatus().equalsIgnoreCase("0000")) {
            ToastUtil.getInstance().showMsg("签名成功");
        } else {
            ToastUtil.getInstance().showMsg("签名失败：" + resultEntity.getMsg());
        }
    }

    /**
     * Ends the screen after an optional toast; a null message only closes the screen.
     */
    private void sendMessageToClient(String msg) {
        closeDialog();
        if (msg != null) {
            ToastUtil.getInstance().showMsg(msg);
        }
        finish();
    }
}
