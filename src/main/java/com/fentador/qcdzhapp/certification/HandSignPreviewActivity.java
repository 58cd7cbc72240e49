package com.fentador.qcdzhapp.certification;

/**
 * 签名列表的手写签名：与 HandSignActivity 相同，服务器地址、pdfFlag、pdfVersion 由本页补齐
 */
public class HandSignPreviewActivity extends HandSignActivity {
}
