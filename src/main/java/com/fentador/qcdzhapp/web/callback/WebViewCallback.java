package com.fentador.qcdzhapp.web.callback;

/**
 * 网页文件上传的结果回调
 */
public interface WebViewCallback {

    /**
     * 上传成功，返回服务器的内容
     */
    void upLoadSuccess(String responseBody);

    /**
     * 上传失败
     */
    void upLoadFail(String msg);
}
