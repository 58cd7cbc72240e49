/*
 * Signs a string with the "pkcs1" sign type through NativeSigner, fetches the signing certificate,
 * and reports through a seven-argument callback tagged SignFlag.sign(). The async block on
 * CommonPool returns a six-string array, which execute awaits and spreads into the callback. The
 * steps run in order initialize, setOption, sign, certificate. A failure returns early with the
 * step label in both slots 3 and 4.
 */
package com.seldebex.hnxacasoftkey

import com.seldebex.commonlibsinterface.bean.ResultStatus
import com.seldebex.commonlibsinterface.bean.SignParams
import com.seldebex.commonlibsinterface.constants.flag.SignFlag
import com.seldebex.commonlibsinterface.util.Logger
import com.seldebex.hnxacasoftkey.nativemethod.NativeSigner
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.async

internal class SignStringCoroutine(private val paramsBean: SignParams, private val data: String, private val certSignCallback: (SignFlag, String, String, String, String, String, String) -> Unit) {
    suspend fun CoroutineScope.execute() {
        val job = async(CommonPool) {
            Logger.log("签名函数子线程------")
            val nativeSigner = NativeSigner
            val errCode = nativeSigner.initialize(paramsBean)
            if (errCode != 0) {
                return@async arrayOf(paramsBean.businessNo, errCode.toString(),
                        nativeSigner.errorMessage(), "初始化失败", "初始化失败", "MARK")
            }
            nativeSigner.setOption("signtype", "pkcs1")
            val signData = nativeSigner.sign(data, 6)
            if (nativeSigner.errorCode() != 0) {
                return@async  arrayOf(paramsBean.businessNo, nativeSigner.errorCode().toString(),
                        nativeSigner.errorMessage(), "签名错误", "签名错误", "MARK")
            }
            //获取签名证书
            val cert = nativeSigner.certificate(2)
            if (nativeSigner.errorCode()!=0){
                return@async arrayOf(paramsBean.businessNo,nativeSigner.errorCode().toString(),
                        nativeSigner.errorMessage(),"获取签名证书错误","获取签名证书错误","MARK")
            }
            // On success slot 3 is the certificate and slot 4 the signature, the same order in
            // which SignBytesCoroutine passes signCert and then signData.
            return@async arrayOf(paramsBean.businessNo, ResultStatus.successCode(), ResultStatus.successDesc(),
                    cert, signData, "MARK")
        }
        job.await().apply {
            // The last argument is "MARK" in uppercase on every path, unlike the "mark" that
            // SignBytesCoroutine sends.
            certSignCallback.invoke(SignFlag.sign(), this[0], this[1], this[2], this[3], this[4], this[5])
        }
    }
}
