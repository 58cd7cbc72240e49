/*
 * Defines the result contracts of the certificate SDK. Each callback receives the interface id of
 * the operation, a result code and a description. Most also receive the business number. The
 * payload differs by interface: text, bytes, a map of values or a bitmap. SoftKeyClientSDK calls
 * them on the main thread and, for operations it does not offer, passes TO_UNSUPPORTED as the id
 * with code "1".
 */
package com.seldebex.hnxacasdk.interfaces

import android.graphics.Bitmap

/** 证书操作回调：接口标识、业务流水号、结果码（"0" 成功）、结果描述、结果 */
interface ClientCertOperateCallback {
    fun resultCallback(interfaceId: String, businessNo: String, resultCode: String, resultDesc: String, result: String)
}

/** 签名回调：接口标识、业务流水号、结果码、结果描述、签名证书、签名值(Base64)、标记 */
interface ClientCertSignCallback {
    /**
     * On failures that SoftKeyClientSDK builds itself, cert and signData are empty and mark is
     * "MARK".
     */
    fun resultCallback(interfaceId: String, businessNo: String, resultCode: String, resultDesc: String, cert: String, signData: String, mark: String)
}

/** 证书申请回调：接口标识、结果码、结果描述、结果 */
interface ClientCertApplyCallback {
    fun resultCallback(interfaceId: String, resultCode: String, resultDesc: String, result: String)
}

/** 证书操作回调（字节结果） */
interface ClientCertOperateCallbackByte {
    fun resultCallback(interfaceId: String, businessNo: String, resultCode: String, resultDesc: String, result: ByteArray?)
}

/** 证书操作回调（多条结果） */
interface ClientCertOperateCallbackMap {
    fun resultCallback(interfaceId: String, businessNo: String, resultCode: String, resultDesc: String, result: Map<String, String>?)
}

/** 签名回调（多条签名值） */
interface ClientCertSignCallbackMap {
    fun resultCallback(interfaceId: String, businessNo: String, resultCode: String, resultDesc: String, cert: String, signDatas: Map<String, String>?, mark: String)
}

/** 人脸/身份证识别回调 */
interface FaceCompareBitmapCallback {
    fun resultCallback(interfaceId: String, businessNo: String, resultCode: String, resultDesc: String, result: String, bitmap: Bitmap?)
}

/** 生成二维码回调 */
interface GeneratorQrCodeBitmapCallback {
    fun resultCallback(interfaceId: String, businessNo: String, resultCode: String, resultDesc: String, bitmap: Bitmap?)
}
