/*
 * Maps the mutable environment name to a base URL and code: "s1" selects api.example and "1"; "s0"
 * or any other name selects the api-test host and "0".
 */
package com.seldebex.commonlibsinterface.https

object ServerConfig {

    var environment = "s1"

    val serverUrl: String
        get() = when (environment) {
            "s0" -> "https://api-test.example:9988"
            "s1" -> "https://api.example"
            else -> "https://api-test.example:9988"
        }

    val separator = "-&-"

    val environmentCode: String
        get() {
            return when (environment) {
                "s0" -> "0"
                "s1" -> "1"
                else -> "0"
            }
        }
}
