package com.fentador.qcdzhapp.pdfsign.view;

/**
 * 签名相关页面（SignPresent 按具体页面类分发结果）
 */
public interface SignView {
}
