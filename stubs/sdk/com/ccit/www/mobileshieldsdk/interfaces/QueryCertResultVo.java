// Stand-in for the CCIT mobile-shield SDK callback QueryCertResultVo.
package com.ccit.www.mobileshieldsdk.interfaces;

import com.ccit.www.mobileshieldsdk.sdkresultvo.CertResultVo;

public interface QueryCertResultVo {
    void queryCertCallBack(CertResultVo vo);
}
