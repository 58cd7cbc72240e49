/*
 * Read-only result holder with a success flag, an msspId, a userQRCode and a message; the class
 * itself assigns no field.
 */
package com.fentador.qcdzhapp.bean;

/**
 * 北京CA注册结果
 */
public class BJCARegistBean {

    private boolean success;
    private String msspId;
    private String userQRCode;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public String getMsspId() {
        return msspId;
    }

    public String getUserQRCode() {
        return userQRCode;
    }

    public String getMsg() {
        return msg;
    }
}
