/*
 * Declares the client-side contract for a certificate toolkit. It covers applying for and deleting
 * certificates, signing data and hashes in raw and P7 form, asymmetric and symmetric encryption,
 * hashing, and making and opening envelopes. It also covers PIN changes and face, liveness,
 * QR-code and ID-card operations. Apart from getCertInfo, test and the settings calls donotLogin,
 * isShowLoadingPage and release, every operation returns Unit and reports its outcome through the
 * callback object passed last, so callers must wait for that callback. Most operations come in
 * NoPage and WithPage pairs, and only NoPage forms ever take a pin; many also come in String and
 * ByteArray forms.
 */
package com.seldebex.hnxacasdk

import android.graphics.Bitmap
import com.seldebex.hnxacasdk.bean.UserCertInfo
import com.seldebex.hnxacasdk.interfaces.ClientCertApplyCallback
import com.seldebex.hnxacasdk.interfaces.ClientCertOperateCallback
import com.seldebex.hnxacasdk.interfaces.ClientCertOperateCallbackByte
import com.seldebex.hnxacasdk.interfaces.ClientCertOperateCallbackMap
import com.seldebex.hnxacasdk.interfaces.ClientCertSignCallback
import com.seldebex.hnxacasdk.interfaces.ClientCertSignCallbackMap
import com.seldebex.hnxacasdk.interfaces.FaceCompareBitmapCallback
import com.seldebex.hnxacasdk.interfaces.GeneratorQrCodeBitmapCallback

/**
 * Implementations must supply every member except deleteUserCertWithPage and test, which have
 * default bodies. The default deleteUserCertWithPage does nothing, so its callback is never
 * invoked unless an implementation overrides it. In the byte[] block, the Map<String, ByteArray>
 * inputs let several items be signed in one call, with the answer coming through
 * ClientCertSignCallbackMap or ClientCertOperateCallbackMap. The ByteArray forms of symmetric
 * encryption add a pcIV argument and, like the ByteArray envelope forms, answer through
 * ClientCertOperateCallbackByte. Null is accepted only where a parameter is declared nullable:
 * signDataWithPage data, the hashDataNoPage pins, faceCompare pictures and person id, the QR logo
 * and ocrIdCard firstPic.
 */
interface ClientSDKBase {
    /**
     * 注册类接口(无界面)
     * @param pin
     */
    fun applyCertNoPage(pin: String, userCertInfo: UserCertInfo, certResultCallback: ClientCertApplyCallback)

    /**
     * 注册类接口(有界面)
     */
    fun applyCertWithPage(certResultCallback: ClientCertApplyCallback)

    /**
     * 注册类接口(带设置密码界面)
     */
    fun applyCertWithSetPinPage(userCertInfo: UserCertInfo, certResultCallback: ClientCertApplyCallback)


    /**
     * 删除指定证书(无界面)
     * @param pin
     * @param businessNo 交易流水号
     * @param certResultCallback 结果回调
     */
    fun deleteUserCert(pin :String,businessNo :String,certResultCallback: ClientCertOperateCallback)

    /**
     * 删除指定证书(有界面)
     * @param businessNo 交易流水号
     * @param certResultCallback 结果回调
     */
    fun deleteUserCertWithPage(businessNo :String,certResultCallback: ClientCertOperateCallback) {
    }

    /**
     * 删除所有证书(有界面)
     */
    fun deleteAllCert(deleteAllCertCallback: ClientCertOperateCallback)

    /**
     * 数字签名服务(无界面)
     */
    fun signDataNoPage(
        pin: String,
        businessNo: String,
        data: String,
        certSignCallback: ClientCertSignCallback)

    /**
     * 数字签名服务(有界面)
     */
    fun signDataWithPage(
        businessNo: String,
        data: String?,
        certSignCallback: ClientCertSignCallback)

    /**
     * 数字签名服务(有界面)P7
     */
    fun signDataP7WithPage(
        businessNo: String,
        data: String,
        certResultCallback: ClientCertOperateCallback)

    /**
     * 数字签名服务(无界面)P7
     * @param pin
     * @param businessNo
     * @param data
     */
    fun signDataP7NoPage(pin: String, businessNo: String, data: String, certResultCallback: ClientCertOperateCallback)




    // byte[] start
    /**
     * 数字签名服务(无界面)
     */
    fun signDataNoPageByte(pin: String,
                           businessNo: String,
                           data: ByteArray,
                           certSignCallback: ClientCertSignCallback)

    /**
     * 数字签名服务(有界面) byte[]
     */
    fun signDataWithPageByte(businessNo: String,
                             data: ByteArray,
                             certSignCallback: ClientCertSignCallback)

    /**
     * 数字签名服务(有界面) byte[]
     */
    fun signDatasWithPageByte(businessNo: String,
                             datas: Map<String, ByteArray>,
                             certSignCallback: ClientCertSignCallbackMap)

    /**
     * 数字签名服务(有界面)P7  byte[]
     */
    fun signDataP7WithPageByte(
        businessNo: String,
        data: ByteArray,
        certResultCallback: ClientCertOperateCallback)

    /**
     * 数字签名服务(有界面)P7  byte[]
     */
    fun signDatasP7WithPageByte(
        businessNo: String,
        datas: Map<String, ByteArray>,
        certResultCallback: ClientCertOperateCallbackMap)

    /**
     * 数字签名服务(无界面)P7  byte[]
     * @param pin
     * @param businessNo
     * @param data
     */
    fun signDataP7NoPageByte(pin: String, businessNo: String, data: ByteArray, certResultCallback: ClientCertOperateCallback)

    /**
     * 数字签名服务(无界面)  byte[]
     */
    fun signDatasNoPageByte(pin: String, businessNo: String,
                            datas: Map<String, ByteArray>, certSignCallback: ClientCertSignCallbackMap)

    /**
     * 数字签名服务(无界面)P7  byte[]
     * @param pin
     * @param businessNo
     * @param datas
     */
    fun signDatasP7NoPageByte(pin: String, businessNo: String,
                              datas: Map<String, ByteArray>, certResultCallback: ClientCertOperateCallbackMap)
    // byte[] end



    /**
     * 电子签名服务（无界面）
     */
    fun signHashDataNoPage(
        pin: String,
        businessNo: String,
        hashData: String,
        certSignCallback: ClientCertSignCallback)

    /**
     * 电子签名服务（无界面）
     */
    fun signHashDataNoPageByte(
        pin: String,
        businessNo: String,
        hashData: ByteArray,
        certSignCallback: ClientCertSignCallback)

    /**
     * 电子签名服务(有界面)
     */
    fun signHashDataWithPage(
        businessNo: String,
        hashData: String,
        certSignCallback: ClientCertSignCallback
    )

    /**
     * 电子签名服务(有界面)
     */
    fun signHashDataWithPageByte(
        businessNo: String,
        hashData: ByteArray,
        certSignCallback: ClientCertSignCallback
    )

    /**
     * 电子签名服务（有界面）P7
     */
    fun signHashDataP7WithPage(businessNo: String,
                               hashData: String,
                               certResultCallback: ClientCertOperateCallback)

    /**
     * 电子签名服务（有界面）P7
     */
    fun signHashDataP7WithPageByte(businessNo: String,
                                   hashData: ByteArray,
                                   certResultCallback: ClientCertOperateCallback)

    /**
     * 电子签名服务（无界面）P7
     * @param pin
     * @param businessNo
     * @param hashData
     * @param certResultCallback
     */
    fun signHashDataP7NoPage(
        pin: String,
        businessNo: String,
        hashData: String,
        certResultCallback: ClientCertOperateCallback
    )

    /**
     * 电子签名服务（无界面）P7
     * @param pin
     * @param businessNo
     * @param hashData
     * @param certResultCallback
     */
    fun signHashDataP7NoPageByte(
        pin: String,
        businessNo: String,
        hashData: ByteArray,
        certResultCallback: ClientCertOperateCallback
    )

    /**
     * 非对称加密(有界面)
     */
    fun asyEncryptWithPage(
        businessNo: String,
        algorithm:String,
        encryptFlag:Int,
        asyKey:String,
        inputData:String,
        certResultCallback: ClientCertOperateCallback
    )

    /**
     * 非对称加密(无界面)
     */
    fun asyEncryptNoPage(
        pin: String,
        businessNo: String,
        algorithm:String,
        encryptFlag:Int,
        asyKey:String,
        inputData:String,
        certResultCallback: ClientCertOperateCallback
    )

    /**
     * 非对称解密(无界面)
     */
    fun asyDecryptNoPage(
        pin: String,
        businessNo: String,
        algorithm: String,
        encryptData: String,
        certResultCallback: ClientCertOperateCallback
    )

    /**
     * 非对称解密(有界面)
     */
    fun asyDecryptWithPage(
        businessNo: String,
        algorithm: String,
        encryptData: String,
        certResultCallback: ClientCertOperateCallback
    )

    /**
     * 对称加密(无界面)
     */
    fun symmEncryptNoPage(businessNo: String,
                          algorithm:String,
                          data: String,symkey:String,
                          certResultCallback: ClientCertOperateCallback)

    /**
     * 对称加密(无界面)  byte[]
     */
    fun symmEncryptNoPageByte(businessNo: String,
                              algorithm:String,
                              data: ByteArray,
                              symkey:String,
                              pcIV:String,
                              certResultCallback: ClientCertOperateCallbackByte)

    /**
     * 对称解密(无界面)
     */
    fun symmDecryptNoPage(businessNo: String,
                          algorithm:String,
                          encryptData: String,symkey:String,
                          certResultCallback: ClientCertOperateCallback)

    /**
     * 对称解密(无界面) byte[]
     */
    fun symmDecryptNoPageByte(businessNo: String,
                              algorithm:String,
                              encryptData: ByteArray,
                              symkey:String,
                              pcIV:String,
                              certResultCallback: ClientCertOperateCallbackByte)
    /**
     * 完整性校验(Hash算法)(无界面)
     */
    fun hashDataNoPage(pin: String?, businessNo: String, algorithm:String, data: String,
                       certResultCallback: ClientCertOperateCallback)

    /**
     * 完整性校验(Hash算法)(无界面)
     */
    fun hashDataNoPageByte(pin: String?, businessNo: String, algorithm:String, data: ByteArray,
                       certResultCallback: ClientCertOperateCallback)

    /**
     * 完整性校验(Hash算法)(有界面)
     */
    fun hashDataWithPage(businessNo: String, algorithm:String, data: String,
                         certResultCallback: ClientCertOperateCallback)

    /**
     * 完整性校验(Hash算法)(有界面)
     */
    fun hashDataWithPageByte(businessNo: String, algorithm:String, data: ByteArray,
                         certResultCallback: ClientCertOperateCallback)

    /**
     * 完整性校验(生成信封)(无界面)
     */
    fun makeEnvelopeNoPage(pin: String,businessNo: String, inputData: String, cert: String,certResultCallback: ClientCertOperateCallback)

    /**
     * 完整性校验(生成信封)(无界面)
     */
    fun makeEnvelopeNoPageByte(pin: String,businessNo: String, inputData: ByteArray, cert: String, certResultCallback: ClientCertOperateCallbackByte)

    /**
     * 完整性校验(生成信封)(有界面)
     */
    fun makeEnvelopeWithPage(businessNo: String, inputData: String,cert: String,certResultCallback: ClientCertOperateCallback)

    /**
     * 完整性校验(生成信封)(有界面)
     */
    fun makeEnvelopeWithPageByte(businessNo: String, inputData: ByteArray,cert: String,certResultCallback: ClientCertOperateCallbackByte)

    /**
     * 完整性校验(打开信封)(无界面)
     */
    fun openEnvelopeNoPage(pin: String,
                           businessNo: String,
                           envelopedData:String,
                           certResultCallback: ClientCertOperateCallback)

    /**
     * 完整性校验(打开信封)(无界面) byte[]
     */
    fun openEnvelopeNoPageByte(pin: String,
                           businessNo: String,
                           envelopedData: ByteArray,
                           certResultCallback: ClientCertOperateCallbackByte)

    /**
     * 完整性校验(打开信封)(有界面)
     */
    fun openEnvelopeWithPage(businessNo: String,
                             envelopedData:String, certResultCallback: ClientCertOperateCallback)

    /**
     * 完整性校验(打开信封)(有界面)
     */
    fun openEnvelopeWithPageByte(businessNo: String,
                             envelopedData:ByteArray, certResultCallback: ClientCertOperateCallbackByte)


    /**
     * 修改口令
     */
    fun motifyPinNoPage(pin : String,newPin: String,certResultCallback: ClientCertOperateCallback)

    /**
     * 修改口令
     */
    fun motifyPinWithPage(certResultCallback: ClientCertOperateCallback)

    /**
     * 自检
     */
    fun selfCheck(selfCheckCallback: ClientCertApplyCallback)

    /**
     * 不需要登陆
     */
    fun donotLogin(donotLogin :Boolean)

    /**
     * 证书信息解析
     */
    fun getCertInfo(certBase64 : String,item : Int):String?

    /**
     * 是否显示loading页面
     * @param isShowLoading  是否需要
     */
    fun isShowLoadingPage(isShowLoading : Boolean)

    /**
     * 释放资源
     */
    fun release()

    /**
     * 生成随机数
     * @param businessNo 业务号
     * @param randomLen 随机数长度
     */
    fun genRealRandom(businessNo: String, randomLen: Int, certOperateCallback : ClientCertOperateCallback)

    /**
     * 生成密钥对
     * @param businessNo 业务号
     * @param pin
     */
    fun generatroKeyPair(businessNo: String, pin: String, certOperateCallback : ClientCertOperateCallback)

    /**
     * Fetches a certificate without a page using only a business number and an integer type.
     * Unlike the NoPage signing and decryption calls, it takes no pin. The interface places no
     * range on type, so the accepted values and what happens for any other value rest with the
     * implementation. The result arrives asynchronously through ClientCertOperateCallback, like
     * the other single-result certificate operations, rather than as a return value.
     */
    fun getCertNoPage(businessNo: String, type: Int, certResultCallback : ClientCertOperateCallback)

    /**
     * 人脸比对
     * @param businessNo 业务号
     * @param firstPic 第一张图片base64
     * @param secondPic 第二张图片base64，可为空
     * @param personId 人员标识，可为空
     */
    fun faceCompare(businessNo: String, todoNo : Int, firstPic : String, secondPic : String?, personId : String?, faceComCallback: ClientCertOperateCallback)

    /**
     * Starts a liveness check keyed only by the business number, with no pin and no input picture.
     * It answers through FaceCompareBitmapCallback, the same callback type that both ocrIdCard
     * overloads use. By contrast, faceCompare receives its pictures as base64 strings and answers
     * through ClientCertOperateCallback. Of the two ocrIdCard overloads, only the second takes a
     * picture, and that picture may be null.
     */
    fun livenessCheck(businessNo: String, livenessCallback : FaceCompareBitmapCallback)

    /**
     * 扫一扫
     * @param businessNo 业务号
     * @param scanCodeCallback 结果回调
     */
    fun scanCode(businessNo: String, scanCodeCallback: ClientCertOperateCallback)

    /**
     * 生成二维码
     * @param businessNo 业务号
     * @param generatorQrCodeBitmapCallback 生成二维码Bitmap回调
     */
    fun generatorQrCode(businessNo: String, data :String, logo: Bitmap?, generatorQrCodeBitmapCallback : GeneratorQrCodeBitmapCallback)

    /**
     * 身份证识别
     * @param businessNo 业务号
     */
    fun ocrIdCard(businessNo: String, todoNo: Int, ocrCallback : FaceCompareBitmapCallback)

    /**
     * 身份证识别，指定图片
     * @param businessNo 业务号
     * @param todoNo 识别类型
     * @param firstPic 身份证图片base64
     */
    fun ocrIdCard(businessNo: String, todoNo: Int, firstPic: String?, ocrCallback : FaceCompareBitmapCallback)

    /**
     * Has a default body, so implementations inherit it without overriding. It takes no arguments,
     * touches no state and completes synchronously. That makes it a cheap way to confirm that an
     * implementation of the interface can be reached and called, unlike the callback-driven
     * operations.
     */
    fun test(): String {
        // The returned text is a fixed literal, so the inherited version gives an equal string on
        // every call whatever the implementation's state; an override may return something else.
        return "调用成功!"
    }
}
