// Stand-in for the CCIT mobile-shield SDK callback ApplyCertSynResultVo.
package com.ccit.www.mobileshieldsdk.interfaces;

import com.ccit.www.mobileshieldsdk.sdkresultvo.ResultVo;

public interface ApplyCertSynResultVo {
    void applyCertSynCallBack(ResultVo vo);
}
