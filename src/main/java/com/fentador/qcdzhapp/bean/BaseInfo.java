/*
 * Minimal reply holder with a success flag and a message; success defaults to false.
 */
package com.fentador.qcdzhapp.bean;

/**
 * 通用返回结果
 */
public class BaseInfo {

    private boolean success;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
