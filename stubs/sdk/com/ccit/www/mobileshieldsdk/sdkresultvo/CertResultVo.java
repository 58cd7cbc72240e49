// Stand-in for the CCIT mobile-shield SDK queryCert result.
package com.ccit.www.mobileshieldsdk.sdkresultvo;

public class CertResultVo extends ResultVo {
    public CertResultVo(String resultCode, String resultDesc) {
        super(resultCode, resultDesc);
    }
}
