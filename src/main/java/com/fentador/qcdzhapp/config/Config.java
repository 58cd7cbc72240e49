/*
 * Region code sent with requests and the fallback server address, as fixed constants.
 */
package com.fentador.qcdzhapp.config;

public class Config {

    /**
     * 本应用的地区编码（001：通用版）
     */
    public static final String AREA = "001";

    /**
     * 服务器默认地址，设置项 serverUrl 优先
     */
    public static final String SERVER_URL = "http://localhost:8088";
}
