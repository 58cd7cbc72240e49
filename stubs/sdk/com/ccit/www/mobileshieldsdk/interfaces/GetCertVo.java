// Stand-in for the CCIT mobile-shield SDK callback GetCertVo.
package com.ccit.www.mobileshieldsdk.interfaces;

import com.ccit.www.mobileshieldsdk.sdkresultvo.CommonResultVo;

public interface GetCertVo {
    void GetCertSynCallBack(CommonResultVo vo);
}
