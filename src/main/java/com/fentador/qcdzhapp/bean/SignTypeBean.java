/*
 * Reply holder with a success flag and a code string; neither is assigned within the class.
 */
package com.fentador.qcdzhapp.bean;

/**
 * 业务签名方式
 */
public class SignTypeBean {

    private boolean success;
    private String code;

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }
}
