/*
 * Relative server paths, each prefixed with PROJECT_NAME. They hold no host, so callers join them
 * to a base address, as saveCerInfo in BankFourElementVerify does with getAppserver(areaCode) +
 * SAVE_CER_INFO.
 */
package com.fentador.qcdzhapp.bean;

/**
 * 服务器接口路径
 */
public class Api {

    /**
     * Changing this prefix changes every path below, since each one is built from it.
     */
    public static final String PROJECT_NAME = "/qcdzh";
    /** 证书申请结果回调 */
    public static final String APPLY_CER_CALLBACK = PROJECT_NAME + "/cert/applyCallback.action";
    /** 腾讯认证签名 */
    public static final String GET_SIGNATURE = PROJECT_NAME + "/realname/getSignature.action";
    /** 腾讯认证结果 */
    public static final String TENCETN_CER_INFO = PROJECT_NAME + "/realname/tencentCerInfo.action";
    /** 保存实名认证信息 */
    public static final String SAVE_CER_INFO = PROJECT_NAME + "/realname/saveCerInfo.action";
    /** 上传签名后的文件 */
    public static final String NORMAL_ACTION = PROJECT_NAME + "/sign/uploadPdf.action";
    /** 上传签名后的核准通知书 */
    public static final String HZTZS_ACTION = PROJECT_NAME + "/sign/uploadHztzsPdf.action";
    /** 签名分享链接 */
    public static final String SIGN_SHARE_URL = PROJECT_NAME + "/sign/share.action";
}
