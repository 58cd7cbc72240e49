// Stand-in for the BJCA Signet SDK's callback interface, implemented by the host activities.
package cn.org.bjca.signet.sdk;

import cn.org.bjca.signet.helper.bean.OCRInfoBean;

public interface SignetCallBack {
    void loginCallBack(ResultEntity r);

    void registerCallBack(ResultEntity r);

    void qrLoginCallBack(ResultEntity r);

    void qrRegisterCallBack(ResultEntity r);

    void signDataCallBack(ResultEntity r);

    void qrSignDataCallBack(ResultEntity r);

    void signDocuCallBack(ResultEntity r);

    void getDocuInfoCallBack(ResultEntity r);

    void enterPriseSealCallBack(ResultEntity r);

    void enterPriseSealSingleCallBack(ResultEntity r);

    void enterPriseSealImageSingleCallBack(ResultEntity r);

    void offlineSignCallBack(OfflineSignResultEntity r);

    void reqOfflineCertCallBack(ResultEntity r);

    void selfRegisterCallBack(ResultEntity r);

    void selfRegInfoCallBack(UserEntity u);

    void selfRegGetOcrCallBack(OCRInfoBean o);

    void setFingerCallBack(ResultEntity r);

    void setHandWritingCallBack(ResultEntity r);

    void findBackUserCallBack(ResultEntity r);
}
