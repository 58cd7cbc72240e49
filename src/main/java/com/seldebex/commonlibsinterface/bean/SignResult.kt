/*
 * Holds a signing result that can be changed; every text field starts empty and flag starts as
 * SIGN.
 */
package com.seldebex.commonlibsinterface.bean

import com.seldebex.commonlibsinterface.constants.flag.SignFlag

/** 签名结果 */
class SignResult {
    var businessNo = ""
    var flag = SignFlag.sign()
    var resultCode = ""
    var resultDesc = ""
    var result = ""
    var signData = ""
    var signCert = ""
    var signContent = ""
}
