// Stand-in for the CCIT mobile-shield SDK callback SignatureResultVo.
package com.ccit.www.mobileshieldsdk.interfaces;

import com.ccit.www.mobileshieldsdk.sdkresultvo.SignResultVo;

public interface SignatureResultVo {
    void signatureCallBack(SignResultVo vo);
}
