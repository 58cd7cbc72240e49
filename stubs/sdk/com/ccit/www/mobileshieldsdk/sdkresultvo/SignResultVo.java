// Stand-in for the CCIT mobile-shield SDK signature result: Base64 signature, Base64 certificate, echoed businessNo.
package com.ccit.www.mobileshieldsdk.sdkresultvo;

public class SignResultVo extends ResultVo {
    private final String signData;
    private final String signCert;
    private final String businessNo;

    public SignResultVo(String resultCode, String resultDesc, String signData, String signCert, String businessNo) {
        super(resultCode, resultDesc);
        this.signData = signData;
        this.signCert = signCert;
        this.businessNo = businessNo;
    }

    public String getSignData() {
        return signData;
    }

    public String getSignCert() {
        return signCert;
    }

    public String getBusinessNo() {
        return businessNo;
    }
}
