/*
 * Read-only reply holder for a signer check: a success flag, a phone number and a message, none
 * assigned in the class.
 */
package com.fentador.qcdzhapp.bean;

/**
 * 签名人认证信息
 */
public class SignBean {

    private boolean success;
    private String phoneNumber;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMsg() {
        return msg;
    }
}
