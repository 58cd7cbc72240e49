/*
 * Reply holder with a result_code string, a message and a data object carrying hash and hash_id.
 * The result code is text, not a number, so callers compare strings; data is null when absent.
 */
package com.fentador.qcdzhapp.bean;

/**
 * 签名服务器返回的待签hash
 */
public class XinAnHashBean {

    private String result_code;
    private String msg;
    private DataBean data;

    public String getResult_code() {
        return result_code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String hash;
        private String hash_id;

        public String getHash() {
            return hash;
        }

        public String getHash_id() {
            return hash_id;
        }
    }
}
