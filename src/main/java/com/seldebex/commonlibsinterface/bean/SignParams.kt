package com.seldebex.commonlibsinterface.bean

import java.io.File

/**
 * 签名参数：业务流水号、证书持有人（密钥容器名）、PIN码（null 时只读证书）、密钥容器所在目录
 */
class SignParams(val businessNo: String, val userId: String, val pin: String?, val dir: File)
