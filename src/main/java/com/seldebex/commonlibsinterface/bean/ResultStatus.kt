/*
 * Gives success code "0" and its description through plain functions.
 */
package com.seldebex.commonlibsinterface.bean

/** 成功结果码与描述 */
object ResultStatus {
    fun successCode() = "0"

    fun successDesc() = "成功"
}
