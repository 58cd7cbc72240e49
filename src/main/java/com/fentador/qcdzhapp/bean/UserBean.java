/*
 * Holds login details as read-only strings: token, entName and flowTypeSign. The nested
 * EntUserBean, with elename and elepapernumber, is a separate type and is not a field of UserBean.
 */
package com.fentador.qcdzhapp.bean;

/**
 * 登录用户信息
 */
public class UserBean {

    private String token;
    private String entName;
    private String flowTypeSign;

    public String getToken() {
        return token;
    }

    public String getEntName() {
        return entName;
    }

    public String getFlowTypeSign() {
        return flowTypeSign;
    }

    public static class EntUserBean {
        private String elename;
        private String elepapernumber;

        public String getElename() {
            return elename;
        }

        public String getElepapernumber() {
            return elepapernumber;
        }
    }
}
