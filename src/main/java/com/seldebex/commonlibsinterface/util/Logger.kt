/*
 * Writes SDK messages to logcat at debug level under the tag seldebex.
 */
package com.seldebex.commonlibsinterface.util

import android.util.Log

/** SDK 日志 */
object Logger {
    fun log(msg: String) {
        Log.d("seldebex", msg)
    }
}
