/*
 * Lists two signing operations; toString returns the interface id string instead of the constant
 * name.
 */
package com.seldebex.commonlibsinterface.constants.flag

/** 签名操作标识，toString 为回调的接口标识 */
enum class SignFlag(private val value: String) {
    SIGN("TO_SIGN_DATA"), CERT_CHAIN("TO_SIGN_DATA_P7");

    override fun toString() = value

    companion object {
        fun sign() = SIGN

        fun certChain() = CERT_CHAIN
    }
}
