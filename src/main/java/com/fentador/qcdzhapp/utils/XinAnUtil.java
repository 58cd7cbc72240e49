/*
 * Drives a certificate client SDK through three flows: looking up a certificate number once the
 * phone-state permission is granted, and applying for a certificate either through the SDK's own
 * PIN-setting page or with a PIN supplied by the caller. Each call creates its own SDK instance,
 * hides the SDK loading page and releases that instance inside the result callback before
 * reporting to the MessageCallback. A result code of "0" counts as success and any other code as
 * failure. Only the lookup flow also arms a 30-second timeout, which its result callback cancels.
 */
package com.fentador.qcdzhapp.utils;

import android.Manifest;
import android.content.Context;
import android.os.Handler;

import com.seldebex.hnxacasdk.ClientSDKBase;
import com.seldebex.hnxacasdk.ClientSDKFactory;
import com.seldebex.hnxacasdk.bean.UserCertInfo;
import com.seldebex.hnxacasdk.enums.SoftKeySuppliers;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.fentador.qcdzhapp.callback.MessageCallback;

import java.util.List;

public class XinAnUtil {

    private static final String TAG = "XinAnUtil";
    private static XinAnUtil util;

    private XinAnUtil() {

    }

    public static synchronized XinAnUtil getInstance() {
        if (util == null) {
            util = new XinAnUtil();
        }
        return util;
    }

    /**
     * 查询证书编号
     *
     * @param context
     */
    public void queryCer(Context context, String cerNo, MessageCallback<String, String> callback) {
        // Acp asks for READ_PHONE_STATE at runtime, and the SDK is only touched in onGranted.
        Acp.getInstance(context).request(new AcpOptions.Builder()
                        .setPermissions(Manifest.permission.READ_PHONE_STATE)
                        .build(),
                new AcpListener() {
                    @Override
                    public void onGranted() {
                        // For a lookup the instance is keyed by the certificate number, whereas
                        // the apply methods key it by the ID card number.
                        ClientSDKBase clientSDKBase = ClientSDKFactory.INSTANCE.createClientSDKInstance(
                                context,
                                "YOUR_CLIENT_SDK_KEY",
                                cerNo,
                                SoftKeySuppliers.ZY
                        );
                        clientSDKBase.isShowLoadingPage(false);
                        // A Handler built with no Looper binds to the calling thread's looper, so
                        // onGranted has to run on a thread that has one.
                        final Handler handler = new Handler();
                        // 30 * 1000 = 30000 ms. If no result arrives by then, the SDK instance is
                        // released and "证书查询超时" is reported as the failure.
                        handler.postDelayed(() -> {
                            clientSDKBase.release();
                            callback.fail("证书查询超时");
                        }, 30 * 1000);
                        // The current time in milliseconds, as a string, is passed as the first
                        // argument, so that value differs on every call.
                        clientSDKBase.getCertNoPage(System.currentTimeMillis() + "", 2,
                                (interfaceId, businessNo, resultCode, resultDesc, result) -> {
                                    // Passing null removes every pending post on this per-call
                                    // handler, which here is just the timeout, so a failure is not
                                    // also reported after a result.
                                    handler.removeCallbacksAndMessages(null);
                                    clientSDKBase.release();
                                    if ("0".equals(resultCode)) {
                                        // The SDK's result string is passed to the caller
                                        // unchanged.
                                        callback.success(result);
                                    } else {
                                        callback.fail("未查询到证书");
                                    }
                                });

                    }

                    @Override
                    public void onDenied(List<String> permissions) {
                        // The user sees a toast and the caller also gets a fail, so the caller
                        // does not need to show its own message.
                        ToastUtil.getInstance().showMsg("必要权限被拒绝，请允许再重试");
                        callback.fail("必要权限被拒绝");
                    }
                });
    }

    /**
     * 申请证书
     *
     * @param userName
     */
    public void applyCerWithPinPage(Context context, String userName, String idCard, String mobilePhone, MessageCallback<String, String> callback) {
        ClientSDKBase clientSDKBase = ClientSDKFactory.INSTANCE.createClientSDKInstance(
                context,
                "YOUR_CLIENT_SDK_KEY",
                idCard,
                SoftKeySuppliers.ZY
        );
        clientSDKBase.isShowLoadingPage(false);
        UserCertInfo userCertInfo = new UserCertInfo();
        userCertInfo.setUserName(userName);
        userCertInfo.setCardNum(idCard);
        userCertInfo.setMobilePhone(mobilePhone);
        // The SDK shows its own page for setting the PIN. The raw result is logged, and the caller
        // only ever receives one of two fixed messages.
        clientSDKBase.applyCertWithSetPinPage(userCertInfo, (interfaceId, resultCode, resultDesc, result) -> {
            clientSDKBase.release();
            LogUtil.e("申请证书的返回值：" + interfaceId + "--" + resultCode + "--" + resultDesc + "--" + result);
            if ("0".equals(resultCode)) {
                callback.success("申请成功");
            } else {
                callback.fail("申请失败");
            }
        });
    }

    /**
     * 申请证书
     *
     * @param userName
     */
    public void applyCerNoPage(Context context, String userName, String idCard, String mobilePhone, String PIN, MessageCallback<String, String> callback) {
        ClientSDKBase clientSDKBase = ClientSDKFactory.INSTANCE.createClientSDKInstance(
                context,
                "YOUR_CLIENT_SDK_KEY",
                idCard,
                SoftKeySuppliers.ZY
        );
        clientSDKBase.isShowLoadingPage(false);
        UserCertInfo userCertInfo = new UserCertInfo();
        userCertInfo.setUserName(userName);
        userCertInfo.setCardNum(idCard);
        userCertInfo.setMobilePhone(mobilePhone);
        //申请证书
        clientSDKBase.applyCertNoPage(PIN, userCertInfo, (interfaceId, resultCode, resultDesc, result) -> {
            clientSDKBase.release();
            LogUtil.e("申请证书的返回值：s:" + interfaceId + "，s1:" + resultCode + "，s2:" + resultDesc + "，s3:" + result);
            if ("0".equals(resultCode)) {
                callback.success("申请成功");
            } else {
                callback.fail(resultDesc);
            }
        });
    }
}
