/*
 * Returns a new SoftKeyClientSDK on each call; appKey and supplier are ignored, and a null userId
 * becomes an empty string.
 */
package com.seldebex.hnxacasdk

import android.content.Context
import com.seldebex.hnxacasdk.enums.SoftKeySuppliers
import com.seldebex.hnxacasoftkey.SoftKeyClientSDK

/** 创建 SDK 实例（每次新建）；userId 为证书持有人身份证号，即密钥容器名 */
object ClientSDKFactory {
    fun createClientSDKInstance(context: Context, appKey: String?, userId: String?, supplier: SoftKeySuppliers): ClientSDKBase =
        SoftKeyClientSDK(context, userId ?: "")
}
