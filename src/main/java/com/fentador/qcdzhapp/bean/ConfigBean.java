/*
 * Holds one area's configuration reply: a success flag and a nested SysConstantsBean of settings.
 * The class exposes only getters and never assigns a field. Every value is filled from outside and
 * reads as null (or false for success) when absent.
 */
package com.fentador.qcdzhapp.bean;

/**
 * 地区配置项
 */
public class ConfigBean {

    /**
     * Defaults to false, so a reply that lacks it reads as a failure.
     */
    private boolean success;
    private SysConstantsBean sysConstants;

    public boolean isSuccess() {
        return success;
    }

    public SysConstantsBean getSysConstants() {
        return sysConstants;
    }

    /**
     * Every setting, including those that read as switches, is kept as a String. Callers must
     * compare text rather than booleans, and a missing key is null rather than false.
     */
    public static class SysConstantsBean {
        /**
         * This field name starts with capitals; its getter is getCAHandWrite.
         */
        private String CAHandWrite;
        private String detailInfoPassKey;
        private String registApply;
        private String notifyMc;
        private String notifySl;
        private String notifyBg;
        private String notifyBm;
        private String notifyQsz;
        private String notifyZx;
        private String notifyGtksky;
        private String forwordNoIndex;
        private String useNewXinAnCA;
        private String oneSignToMorePlace;
        private String zfbLogin;
        private String isUseEntRepSignature;
        private String isNoUserNameRegister;
        private String appTxId;
        private String nnpwd;
        private String certSignUrl;

        /**
         * The getters map one to one onto the fields, with no defaults or conversion.
         */
        public String getCAHandWrite() {
            return CAHandWrite;
        }

        public String getDetailInfoPassKey() {
            return detailInfoPassKey;
        }

        public String getRegistApply() {
            return registApply;
        }

        public String getNotifyMc() {
            return notifyMc;
        }

        public String getNotifySl() {
            return notifySl;
        }

        public String getNotifyBg() {
            return notifyBg;
        }

        public String getNotifyBm() {
            return notifyBm;
        }

        public String getNotifyQsz() {
            return notifyQsz;
        }

        public String getNotifyZx() {
            return notifyZx;
        }

        public String getNotifyGtksky() {
            return notifyGtksky;
        }

        public String getForwordNoIndex() {
            return forwordNoIndex;
        }

        public String getUseNewXinAnCA() {
            return useNewXinAnCA;
        }

        public String getOneSignToMorePlace() {
            return oneSignToMorePlace;
        }

        public String getZfbLogin() {
            return zfbLogin;
        }

        public String getIsUseEntRepSignature() {
            return isUseEntRepSignature;
        }

        public String getIsNoUserNameRegister() {
            return isNoUserNameRegister;
        }

        public String getAppTxId() {
            return appTxId;
        }

        public String getNnpwd() {
            return nnpwd;
        }

        public String getCertSignUrl() {
            return certSignUrl;
        }
    }
}
