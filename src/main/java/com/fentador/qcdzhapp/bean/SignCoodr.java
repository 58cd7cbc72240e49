/*
 * Read-only reply holder for a signature position: a page number and two coordinate pairs x0, y0
 * and x1, y1, all kept as strings, plus a success flag and a message.
 */
package com.fentador.qcdzhapp.bean;

/**
 * 签名位置
 */
public class SignCoodr {

    private boolean success;
    private String pagenum;
    private String x0;
    private String y0;
    private String x1;
    private String y1;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public String getPagenum() {
        return pagenum;
    }

    public String getX0() {
        return x0;
    }

    public String getY0() {
        return y0;
    }

    public String getX1() {
        return x1;
    }

    public String getY1() {
        return y1;
    }

    public String getMsg() {
        return msg;
    }
}
