// Stand-in for the CCIT mobile-shield SDK getCert result: Base64 DER X.509 signing certificate.
package com.ccit.www.mobileshieldsdk.sdkresultvo;

public class CommonResultVo extends ResultVo {
    private final String signCert;

    public CommonResultVo(String resultCode, String resultDesc, String signCert) {
        super(resultCode, resultDesc);
        this.signCert = signCert;
    }

    public String getSignCert() {
        return signCert;
    }
}
