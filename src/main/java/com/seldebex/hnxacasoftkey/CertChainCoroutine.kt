/*
 * Produces a signature of a string with the "pkcs7" sign type through NativeSigner and hands the
 * outcome to a five-argument callback tagged SignFlag.certChain(). execute runs the native work on
 * CommonPool inside async, waits for it, then spreads the resulting four-string array into the
 * callback. The steps run in order initialize, certificate, setOption, sign, and the first failing
 * step returns early with its own label.
 */
package com.seldebex.hnxacasoftkey

import com.seldebex.commonlibsinterface.bean.ResultStatus
import com.seldebex.commonlibsinterface.bean.SignParams
import com.seldebex.commonlibsinterface.constants.flag.SignFlag
import com.seldebex.hnxacasoftkey.nativemethod.NativeSigner
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.async

internal class CertChainCoroutine(private val paramsBean: SignParams, private val data: String, private val certResultCallback: (sign: SignFlag, businessNo: String, resultCode: String, resultDesc: String, signData: String) -> Unit) {
    suspend fun CoroutineScope.execute() {
        val job = async(CommonPool) {
            val nativeSigner = NativeSigner
            /**
             * 初始化接口
             */
            val errCode = nativeSigner.initialize(paramsBean)

            if (errCode != 0) {
                return@async  arrayOf(paramsBean.businessNo,errCode.toString(),
                nativeSigner.errorMessage(),"初始化错误")
            }
            /**
             * 获取证书链
             */
            nativeSigner.certificate(2)
            if (nativeSigner.errorCode() != 0) {
                return@async arrayOf(paramsBean.businessNo,nativeSigner.errorCode().toString(),
                    nativeSigner.errorMessage(),"证书读取错误")
            }
            nativeSigner.setOption("signtype","pkcs7")
            // The signature is computed while this success array is built, before errorCode() is
            // checked, so a failed sign discards the array.
            val success = arrayOf(paramsBean.businessNo,ResultStatus.successCode(), ResultStatus.successDesc(),nativeSigner.sign(data,6))
            if (nativeSigner.errorCode()!=0){
                return@async arrayOf(paramsBean.businessNo,nativeSigner.errorCode().toString(),
                    nativeSigner.errorMessage(),"签名错误")
            }
            return@async success

        }
        job.await().apply {
            // Index 3 holds the signature on success or the step label on failure, so only index 1
            // (success code versus error code) tells the two apart.
            certResultCallback.invoke(SignFlag.certChain(),this[0], this[1], this[2], this[3])
        }
    }
}
