/*
 * Holds a list of entries, each giving only a username; the list is null when the reply lacks it.
 */
package com.fentador.qcdzhapp.bean;

import java.util.List;

/**
 * 同一身份下的多个账号
 */
public class UserBeans {

    private List<EntuserListBean> entuserList;

    public List<EntuserListBean> getEntuserList() {
        return entuserList;
    }

    public static class EntuserListBean {
        private String username;

        public String getUsername() {
            return username;
        }
    }
}
