/*
 * Holds a signer-list reply: a success flag, the signers in allsign and a second list in
 * entRepList. Either list is null when absent, so callers must check before iterating.
 */
package com.fentador.qcdzhapp.bean;

import java.util.List;

/**
 * 签名人员列表
 */
public class SignPerson {

    private boolean success;
    private List<AllsignBean> allsign;
    private List<EntRepListBean> entRepList;

    public boolean isSuccess() {
        return success;
    }

    public List<AllsignBean> getAllsign() {
        return allsign;
    }

    public List<EntRepListBean> getEntRepList() {
        return entRepList;
    }

    /**
     * One signer entry. Name, cerno, mobtel and signed can be overwritten through setters, while
     * id, busId and signInfoType are read-only.
     */
    public static class AllsignBean {
        private String id;
        private String busId;
        private String name;
        private String cerno;
        private String mobtel;
        /** 1：已签名 */
        private String signed;
        /** 1：企业签名，由代签人签 */
        private String signInfoType;

        public String getId() {
            return id;
        }

        public String getBusId() {
            return busId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCerno() {
            return cerno;
        }

        public void setCerno(String cerno) {
            this.cerno = cerno;
        }

        public String getMobtel() {
            return mobtel;
        }

        public void setMobtel(String mobtel) {
            this.mobtel = mobtel;
        }

        public String getSigned() {
            return signed;
        }

        public void setSigned(String signed) {
            this.signed = signed;
        }

        public String getSignInfoType() {
            return signInfoType;
        }

        /**
         * Prints every field, including cerno and mobtel, so logging an entry writes those values
         * out in full.
         */
        @Override
        public String toString() {
            return "AllsignBean{id='" + id + "', busId='" + busId + "', name='" + name + "', cerno='" + cerno
                    + "', mobtel='" + mobtel + "', signed='" + signed + "', signInfoType='" + signInfoType + "'}";
        }
    }

    /**
     * Read-only entry of entRepList with sendMsgId, entRepName and entRepCerNo, all kept as
     * strings.
     */
    public static class EntRepListBean {
        private String sendMsgId;
        private String entRepName;
        private String entRepCerNo;

        public String getSendMsgId() {
            return sendMsgId;
        }

        public String getEntRepName() {
            return entRepName;
        }

        public String getEntRepCerNo() {
            return entRepCerNo;
        }
    }
}
