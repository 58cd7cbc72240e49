/*
 * Shows a PDF from external storage and signs it with a certificate from one of two mobile signing
 * SDKs, chosen by the "newXinAn" shared preference. initView opens the document and registers a
 * digest listener. A button tap, sometimes routed through a handwriting screen first, calls
 * startSign, which asks the chosen SDK for the user's certificate. The certificate callback has
 * the reader view compute a document digest, either in a fixed box built from the intent's
 * coordinates or at a keyword built from a name and an id, and then sends that digest to be
 * signed. The signing callback writes the signature into the field held in fieldName and returns
 * result 999 with the original extras; fieldName and dateString are shared between each request
 * and its callback, so both must be set before the signing call.
 */
package com.fentador.qcdzhapp.old;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akai.cert.util.ReadCert;
import com.ccit.www.mobileshieldsdk.ShieldSDK;
import com.ccit.www.mobileshieldsdk.interfaces.GetCertVo;
import com.ccit.www.mobileshieldsdk.interfaces.SignatureResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.CommonResultVo;
import com.ccit.www.mobileshieldsdk.sdkresultvo.SignResultVo;
import com.seldebex.hnxacasdk.ClientSDKBase;
import com.seldebex.hnxacasdk.ClientSDKFactory;
import com.seldebex.hnxacasdk.enums.SoftKeySuppliers;
import com.seldebex.hnxacasdk.interfaces.ClientCertOperateCallback;
import com.seldebex.hnxacasdk.interfaces.ClientCertSignCallback;
import com.istyle.pdf.SPReaderViews;
import com.istyle.pdf.core.SPBoxEnum;
import com.istyle.pdf.core.SPDocument;
import com.istyle.pdf.viewer.SPView;
import com.fentador.qcdzhapp.R;
import com.fentador.qcdzhapp.base.BaseActivity;
import com.fentador.qcdzhapp.bean.Constant;
import com.fentador.qcdzhapp.pdfsign.view.HandWriteActivity;
import com.fentador.qcdzhapp.utils.LogUtil;
import com.fentador.qcdzhapp.utils.SystemUtil;
import com.fentador.qcdzhapp.utils.ToastUtil;
import com.fentador.qcdzhapp.weigt.LoadingDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机签名
 *
 */
public class MobileSignAty extends BaseActivity implements View.OnClickListener,
        SignatureResultVo, GetCertVo, ClientCertSignCallback, ClientCertOperateCallback {

    /**
     * Result code the handwriting screen sends back when its image could not be saved;
     * onActivityResult checks it alongside Activity.RESULT_OK.
     */
    private final static int SAVE_FAILED = 1;
    private final static String GET_CA_TYPE = "0";
    /**
     * Request code that routes the handwriting screen's reply back to onActivityResult.
     */
    private final static int HAND_REQUEST_CODE = 888;
    Button signButton;
    private SPDocument mDoc;
    private SPView mView;
    private SPReaderViews mReaderView;
    private int pageIndex;
    private String signPositionx0;
    private String signPositiony0;
    private String signPositionx1;
    private String signPositiony1;
    /**
     * Signature field name reported when a digest is computed. Both signing callbacks pass it to
     * signDocument, so it must be assigned before the signature comes back.
     */
    private String fieldName;
    private String pdfName;
    private ClientSDKBase sdkInstance;
    private LoadingDialog dialog;
    private String baseId;
    private String baseName;
    private String certUser;
    private boolean oneToMorePlace;
    /**
     * Time in yyyyMMddHHmmss form, sent as the business number with signDataWithPage and compared
     * with the number echoed in the seven-argument resultCallback.
     */
    private String dateString;
    private String hztzs;
    private String signModel;
    private String userId;
    private String token;
    private String busiType;
    private String mBusinessNo;
    private ShieldSDK shieldSDK;
    private int signType = 2;
    private String signPicName;
    /**
     * Read from preferences on a successful open. A tap goes through the handwriting screen only
     * when both this and useNewXinAn are true.
     */
    private boolean handWrite;
    /**
     * True selects the sdkInstance path (getCertNoPage, then signDataWithPage); false selects the
     * shieldSDK path (getCert, then signature).
     */
    boolean useNewXinAn;

    @Override
    protected void initView() {
        Intent intent = getIntent();
        pdfName = intent.getStringExtra("pdfName");
        userId = intent.getStringExtra("userId");
        mBusinessNo = intent.getStringExtra("busiId");
        busiType = intent.getStringExtra("busiType");
        hztzs = intent.getStringExtra("hztzs");
        signModel = intent.getStringExtra("signModel");
        signPicName = intent.getStringExtra("signPicName");
        pageIndex = intent.getIntExtra("pageIndex", 0);
        signPositionx0 = intent.getStringExtra("x0");
        signPositiony0 = intent.getStringExtra("y0");
        signPositionx1 = intent.getStringExtra("x1");
        signPositiony1 = intent.getStringExtra("y1");
        baseId = intent.getStringExtra("baseId");
        baseName = intent.getStringExtra("baseName");
        shieldSDK = ShieldSDK.getInstance(this);
        // token is still null here, so this test passes, and token is copied from the intent only
        // when the hztzs extra is exactly "hztzs".
        if (!"".equals(token)) {
            if ("hztzs".equals(hztzs)) {
                token = intent.getStringExtra("token");
            }
        }

        //创建文件夹
        File mFile = new File(Environment.getExternalStorageDirectory().getPath() + "/zsgs");
        // Only the zsgs folder is created when absent; the PDF named by pdfName is not created
        // here.
        if (!mFile.exists()) {
            mFile.mkdirs();
        }
        String tempPdfPath = mFile.getAbsolutePath() + "/" + pdfName; //获取的位置
        LogUtil.e("获取的位置：" + tempPdfPath);
        mDoc = new SPDocument();
        long openResult = mDoc.open(tempPdfPath);
        // Per this check, 0 from open means success. Any other value shows an error text and
        // leaves mReaderView null, which hides the sign button further down.
        if (openResult == 0) {
            mReaderView = new SPReaderViews(this, mDoc);
            mReaderView.mToolbarVisible = false;
            mView = mReaderView.showDocument();
            ViewGroup.LayoutParams mVGP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.addContentView(mReaderView, mVGP);
            mView.goToPage(0);
            // These flags are read only when the document opened, so after a failed open they all
            // stay false.
            useNewXinAn = SystemUtil.getSharedBoolean("newXinAn", false);
            oneToMorePlace = SystemUtil.getSharedBoolean("signOneToMore", false);
            handWrite = SystemUtil.getSharedBoolean("handWrite", false);
            // One SDK instance is created per opened document, and onDestroy releases it.
            sdkInstance = ClientSDKFactory.INSTANCE.createClientSDKInstance(this, "YOUR_LICENSE_KEY", userId, SoftKeySuppliers.ZY);
            // The listener receives a digest and its field name, stores the field, and signs with
            // the SDK that useNewXinAn selects. On the new path dateString is stamped first, so
            // the result callback can match the reply to this request.
            mReaderView.setSignListener(new SPReaderViews.SignListener() {
                @Override
                public void getDigest(String digest, String field) {
                    fieldName = field;
                    if (useNewXinAn) {
                        Date date = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        dateString = sdf.format(date);
                        sdkInstance.signDataWithPage(dateString, digest, MobileSignAty.this);
                    } else {
                        shieldSDK.signature(digest.getBytes(Charset.forName("utf-8")), userId, "10005", "20", mBusinessNo, MobileSignAty.this);
                    }
                }
            });

        } else {
            TextView mTv = new TextView(this);
            mTv.setText("Document open failed.");
            this.addContentView(mTv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mTv.setGravity(Gravity.CENTER);

        }
        signButton = new Button(this);
        signButton.setText("签名");
        signButton.setOnClickListener(this);
        // With no reader view the button is hidden, so startSign cannot run against a document
        // that failed to open.
        if (mReaderView == null) {
            signButton.setVisibility(View.GONE);
        }
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutParams.gravity = Gravity.BOTTOM;
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        signButton.setLayoutParams(layoutParams);
        linearLayout.addView(signButton);
        this.addContentView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Keyword placement is turned off, whatever the preference says, when any hztzs extra is
        // present or busiType is "08", so the fixed coordinate box is used. This runs after the
        // listener is set up.
        if (hztzs != null || TextUtils.equals(busiType, "08")) {
            oneToMorePlace = false;
        }
    }

    @Override
    protected int setViewId() {
        return R.layout.mobile_sign;
    }

    @Override
    public void onClick(View v) {
        // A tap either collects a handwritten image first and then signs from onActivityResult, or
        // signs at once with the signPicName taken from the intent.
        if (handWrite && useNewXinAn) {
            Intent intent = new Intent(this, HandWriteActivity.class);
            startActivityForResult(intent, HAND_REQUEST_CODE);
        } else {
            startSign();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK replaces signPicName with the new image name and starts signing. SAVE_FAILED
        // and every other code, including a plain cancel, only show a message and leave the
        // activity open.
        if (requestCode == HAND_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    signPicName = data.getStringExtra("picName");
                    startSign();
                    break;
                case SAVE_FAILED:
                    ToastUtil.getInstance().showMsg("生成图片失败");
                    break;
                default:
                    ToastUtil.getInstance().showMsg("操作取消");
                    break;
            }
        }
    }

    /**
     * Only requests the certificate. The new path answers in the five-argument resultCallback, the
     * old one in GetCertSynCallBack, and each of these goes on to compute the digest.
     */
    private void startSign() {
        if (useNewXinAn) {
            sdkInstance.getCertNoPage(userId, 2, this);
        } else {
            shieldSDK.getCert(userId, "10005", 0);
        }
    }

    @Override
    public void GetCertSynCallBack(CommonResultVo commonResultVo) {
        // A non-zero result code is dropped with no message, and the activity stays open.
        if ("0".equals(commonResultVo.getResultCode())) {
            String sCertificate = commonResultVo.getSignCert();
            certUser = ReadCert.getCertInfo(sCertificate, 14);
            byte[] certByte = Base64.decode(sCertificate, Base64.DEFAULT);
            // The busiType "08" test repeats the one in initView, so this branch is skipped for
            // that type even if oneToMorePlace were still true.
            if (oneToMorePlace && !TextUtils.equals(busiType, "08")) {
                String keyword;
                // The keyword is the first two characters of a name padded with "__", followed by
                // the last eight characters of an id padded on the left with eight underscores.
                // For example, name "王" and id "12345" give "王_" + "___12345". When the signer is
                // not the base user, baseName and baseId are used.
                if (baseId.equalsIgnoreCase(userId)) {
                    String paddedId = "________" + userId;
                    int idLength = paddedId.length();
                    String paddedName = certUser + "__";
                    keyword = paddedName.substring(0, 2) + paddedId.substring(idLength - 8, idLength);
                } else {
                    String paddedId = "________" + baseId;
                    int idLength = paddedId.length();
                    String paddedName = baseName + "__";
                    keyword = paddedName.substring(0, 2) + paddedId.substring(idLength - 8, idLength);
                }
                LogUtil.e("关键字：" + keyword);
                // The value returned here is not read. In this branch signing continues only
                // through the SignListener registered in initView.
                mReaderView.getDocumentDigestByText(certByte, userId, keyword, false, false, 100, 50);
            } else {
                float[] pfs = new float[4]; //手动设置签名坐标 需要android坐标转为pdf坐标
                // pageIndex is treated as 1-based. The y offset is flipped against the page height
                // because PDF y runs upward. For example, height 842, y0 "300" and x0 "200" give
                // cut = 842 - 300 + 19 = 561 and pfs = [122, 471, 277, 561], a box 155 wide and 90
                // tall whose top edge is cut.
                float cut = mDoc.getPageBounds(pageIndex - 1, SPBoxEnum.MEDIA).height() - Float.parseFloat(signPositiony0) + 19F; //从底部到顶部
                pfs[0] = Float.parseFloat(signPositionx0) - 78f;
                pfs[1] = cut - 90f;
                pfs[2] = pfs[0] + 155f;
                pfs[3] = cut;
                LogUtil.e("--------签名坐标:pageIndex:" + (pageIndex - 1) + pfs[0] + ":" + pfs[1] + ":" + pfs[2] + ":" + pfs[3]);
                String sealPath = Constant.SDPATH + "/" + signPicName;
                // The result is JSON holding the digest and the field name. Unparseable JSON ends
                // the activity with a message and no signature.
                String result = mReaderView.getDocumentDigest(sealPath, certByte, certUser, pageIndex - 1, pfs);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String digest = jsonObject.optString("digest");
                    fieldName = jsonObject.optString("fieldname");
                    shieldSDK.signature(digest.getBytes(Charset.forName("utf-8")), userId, "10005", "20", mBusinessNo, this);
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendMessageToClient("签名失败：数据异常");
                }
            }
        }
    }

    @Override
    public void resultCallback(String interfaceId, String businessId, String resultCode, String resultDesc, String certification) {
        LogUtil.e("接口标识: " + interfaceId + "，事物标识：" + businessId + "，结果码：" + resultCode + "，结果描述：" + resultDesc + "，结果：" + certification);
        // Handles the certificate reply for the new path. A failure shows a message but keeps the
        // activity open, so the user can tap again.
        if (!"0".equals(resultCode)) {
            ToastUtil.getInstance().showMsg("读取证书信息失败");
            return;
        }
        // The name taken from the certificate labels the signature and seeds the keyword when the
        // signer is the base user.
        String certName = sdkInstance.getCertInfo(certification, 15);
        byte[] certByte = Base64.decode(certification, Base64.DEFAULT);
        // This mirrors GetCertSynCallBack, but both branches sign through sdkInstance, and the
        // keyword branch also places the seal image, so signing does not wait on the listener.
        if (!oneToMorePlace) {
            float[] pfs = new float[4]; //手动设置签名坐标 需要android坐标转为pdf坐标
            float cut = mDoc.getPageBounds(pageIndex - 1, SPBoxEnum.MEDIA).height() - Float.parseFloat(signPositiony0) + 19F; //从底部到顶部
            pfs[0] = Float.parseFloat(signPositionx0) - 78f;
            pfs[1] = cut - 90f;
            pfs[2] = pfs[0] + 155f;
            pfs[3] = cut;
            String sealPath = Constant.SDPATH + "/" + signPicName;
            String result = mReaderView.getDocumentDigest(sealPath, certByte, certName, pageIndex - 1, pfs);
            String digest = null;
            try {
                JSONObject jsonObject = new JSONObject(result);
                digest = jsonObject.optString("digest");
                fieldName = jsonObject.optString("fieldname");
            } catch (JSONException e) {
                e.printStackTrace();
                sendMessageToClient("签名失败：数据异常");
                return;
            }
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            dateString = sdf.format(date);
            sdkInstance.signDataWithPage(dateString, digest, this);
        } else {
            String keyword;
            if (baseId.equalsIgnoreCase(userId)) {
                String paddedId = "________" + userId;
                int idLength = paddedId.length();
                String paddedName = certName + "__";
                keyword = paddedName.substring(0, 2) + paddedId.substring(idLength - 8, idLength);
            } else {
                String paddedId = "________" + baseId;
                int idLength = paddedId.length();
                String paddedName = baseName + "__";
                keyword = paddedName.substring(0, 2) + paddedId.substring(idLength - 8, idLength);
            }
            LogUtil.e("关键字：" + keyword);
            String sealPath = Constant.SDPATH + "/" + signPicName;
            // Same keyword arguments as the old path, with the seal image path added; the JSON
            // result is read the same way as in the coordinate branch.
            String result = mReaderView.getDocumentDigestByTextAndImage(certByte, certName, keyword, false, false, 100, 50, sealPath);

            String digest = null;
            try {
                JSONObject jsonObject = new JSONObject(result);
                digest = jsonObject.optString("digest");
                fieldName = jsonObject.optString("fieldname");
            } catch (JSONException e) {
                e.printStackTrace();
                sendMessageToClient("签名失败：数据异常");
                return;
            }
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            dateString = sdf.format(date);
            sdkInstance.signDataWithPage(dateString, digest, this);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the document failed to open, since the instance is created only after a
        // successful open.
        if (sdkInstance != null)
            sdkInstance.release();
    }

    @Override
    public void signatureCallBack(SignResultVo signResultVo) {
        // Handles the old-path signature. On success it embeds the signature and returns every
        // input extra with code 999; on failure it returns 998 with no data, and finishes in both
        // cases.
        if (signResultVo.getResultCode().equals("0")) {
            byte[] signDigest = Base64.decode(signResultVo.getSignData(), Base64.DEFAULT);
            mReaderView.signDocument(fieldName, signDigest);
            Intent intent = new Intent();
            intent.putExtra("pdfName", pdfName);
            intent.putExtra("busiId", mBusinessNo);
            intent.putExtra("busiType", busiType);
            intent.putExtra("userId", userId);
            intent.putExtra("hztzs", hztzs);
            intent.putExtra("signModel", signModel);
            intent.putExtra("pageIndex", pageIndex);
            intent.putExtra("x0", signPositionx0);
            intent.putExtra("y0", signPositiony0);
            intent.putExtra("x1", signPositionx1);
            intent.putExtra("y1", signPositiony1);
            if (!"".equals(token)) {
                if ("hztzs".equals(hztzs)) {
                    intent.putExtra("token", token);
                }
            }
            // Code 999 with the same extras lets the caller locate the signed file and its
            // placement again. x1 and y1 are only passed through.
            setResult(999, intent);
        } else {
            setResult(998);
        }
        finish();
    }

    @Override
    public void resultCallback(String interfaceId, String businessNo, String resultCode, String resultDesc, String cert, String signData, String mark) {
        if ("0".equals(resultCode)) {
            // businessNo echoes the dateString sent with signDataWithPage, so a reply whose time doesn't
            // match the request just made is refused rather than written into the document.
            if (!businessNo.equals(dateString)) {
                sendMessageToClient("签名失败：签名时间异常");
            } else {
                byte[] signDigest = Base64.decode(signData, Base64.DEFAULT);
                mReaderView.signDocument(fieldName, signDigest);
                Intent intent = new Intent();
                intent.putExtra("pdfName", pdfName);
                intent.putExtra("busiId", mBusinessNo);
                intent.putExtra("busiType", busiType);
                intent.putExtra("userId", userId);
                intent.putExtra("hztzs", hztzs);
                intent.putExtra("signModel", signModel);
                intent.putExtra("pageIndex", pageIndex);
                intent.putExtra("x0", signPositionx0);
                intent.putExtra("y0", signPositiony0);
                intent.putExtra("x1", signPositionx1);
                intent.putExtra("y1", signPositiony1);
                if (!"".equals(token)) {
                    if ("hztzs".equals(hztzs)) {
                        intent.putExtra("token", token);
                    }
                }
                setResult(999, intent);
                finish();
            }
        } else {
            // resultDesc carries the SDK's failure description shown to the user.
            sendMessageToClient("签名失败：" + resultDesc);
        }
    }

    /**
     * Used for failures. It finishes without calling setResult, so the caller receives
     * Activity.RESULT_CANCELED rather than 999 or 998.
     */
    private void sendMessageToClient(String msg) {
        closeDialog();
        if (msg != null) {
            ToastUtil.getInstance().showMsg(msg);
        }
        finish();
    }

    /**
     * Cancels the loading dialog only if it exists and is showing, so calling it repeatedly or
     * with no dialog does nothing.
     */
    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

}
