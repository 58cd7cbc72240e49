/*
 * Signs a byte array with the "pkcs1" sign type through NativeSigner, Base64-encodes the signature
 * and fetches the signing certificate, then reports everything through a seven-argument callback.
 * The work runs on CommonPool inside async and fills a single SignResult, which execute awaits and
 * unpacks field by field into the callback. The steps run in order initialize, setOption, sign,
 * certificate. An error check follows each one, and a failure returns the partly filled SignResult
 * with that step's label in result.
 */
package com.seldebex.hnxacasoftkey

import com.seldebex.commonlibsinterface.bean.ResultStatus
import com.seldebex.commonlibsinterface.bean.SignParams
import com.seldebex.commonlibsinterface.bean.SignResult
import com.seldebex.commonlibsinterface.constants.flag.SignFlag
import com.seldebex.hnxacasoftkey.nativemethod.NativeSigner
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.async
import org.bouncycastle.util.encoders.Base64

internal class SignBytesCoroutine(private val paramsBean: SignParams, private val data: ByteArray, private val certSignCallback: ( SignFlag, String, String, String, String, String, String) -> Unit) {
    suspend fun CoroutineScope.execute(){
        val job = async (CommonPool){
            val nativeSigner = NativeSigner
            // businessNo and flag are set before any native call, so every early return still
            // carries them.
            val signResult = SignResult()
            signResult.businessNo = paramsBean.businessNo
            signResult.flag = SignFlag.sign()
            /**
             * 初始化接口
             */
            val errCode = nativeSigner.initialize(paramsBean)

            if (errCode != 0) {
                signResult.resultCode = errCode.toString()
                signResult.resultDesc = nativeSigner.errorMessage()
                signResult.result = "初始化错误"
                signResult.signData = "签名错误"
                signResult.signCert = "签名错误"
                // On every failure path signData and signCert hold the same error text, and
                // signContent is "mark" just as on success.
                signResult.signContent = "mark"

                return@async signResult
            }
            nativeSigner.setOption("signtype", "pkcs1")
            if (nativeSigner.errorCode() != 0) {
                signResult.resultCode = nativeSigner.errorCode().toString()
                signResult.resultDesc = nativeSigner.errorMessage()
                signResult.result = "设置参数错误"
                signResult.signData = "签名错误"
                signResult.signCert = "签名错误"
                signResult.signContent = "mark"
                return@async signResult
            }

            // The native call writes into this fixed 512-byte buffer and reports how many bytes it
            // wrote in outlen[0].
            val signData = ByteArray(512)
            val outlen = IntArray(1)
            nativeSigner.sign(data, data.size, 6, signData, outlen)

            if (nativeSigner.errorCode() != 0) {
                signResult.resultCode = nativeSigner.errorCode().toString()
                signResult.resultDesc = nativeSigner.errorMessage()
                signResult.result = "签名错误"
                signResult.signData = "签名错误"
                signResult.signCert = "签名错误"
                signResult.signContent = "mark"

                return@async signResult
            }

            // The certificate is read only after a successful signature, so a certificate error
            // discards a signature that was already produced.
            val cert = nativeSigner.certificate(2)

            if (nativeSigner.errorCode() != 0) {
                signResult.resultCode = nativeSigner.errorCode().toString()
                signResult.resultDesc = nativeSigner.errorMessage()
                signResult.result = "读取证书错误"
                signResult.signData = "签名错误"
                signResult.signCert = "签名错误"
                signResult.signContent = "mark"
                return@async signResult
            }
            signResult.resultCode = ResultStatus.successCode()
            signResult.resultDesc = ResultStatus.successDesc()
            // result repeats the success description here, while on the failure paths it carries
            // the step label.
            signResult.result = ResultStatus.successDesc()

            // Only the first outlen[0] bytes are the signature; for example, 256 bytes become a
            // 344-character Base64 string.
            val signature = signData.copyOfRange(0, outlen[0])

            signResult.signData = Base64.toBase64String(signature)
            signResult.signCert = cert
            signResult.signContent = "mark"
            return@async signResult
        }
        job.await().apply {
            // The callback receives signCert before signData, and result is not among its
            // arguments, so the per-step labels stay inside the SignResult.
            certSignCallback.invoke(this.flag,this.businessNo,this.resultCode,this.resultDesc,this.signCert,this.signData,this.signContent)
        }

    }
}
