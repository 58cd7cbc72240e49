/*
 * Holds the applicant data sent with a certificate request; SoftKeyClientSDK sends each null field
 * as an empty string.
 */
package com.seldebex.hnxacasdk.bean

/** 申请证书的用户信息 */
class UserCertInfo {
    var userName: String? = null
    var cardNum: String? = null
    var mobilePhone: String? = null
}
