package com.seldebex.hnxacasdk.enums

/** 软证书提供方 */
enum class SoftKeySuppliers { ZY }
