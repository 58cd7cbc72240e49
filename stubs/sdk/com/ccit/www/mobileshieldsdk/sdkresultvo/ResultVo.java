// Stand-in for the CCIT mobile-shield SDK result bean ("0" = success).
package com.ccit.www.mobileshieldsdk.sdkresultvo;

public class ResultVo {
    private final String resultCode;
    private final String resultDesc;

    public ResultVo(String resultCode, String resultDesc) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }
}
