/*
 * Read-only holder for an agent's name, certificate number and phone, reached through the agent
 * field; the class never assigns its fields, so the getters return null until the fields are
 * filled from outside.
 */
package com.fentador.qcdzhapp.bean;

/**
 * 经办人信息
 */
public class AgentInfo {

    private AgentBean agent;

    public AgentBean getAgent() {
        return agent;
    }

    public static class AgentBean {
        private String agentName;
        private String certificateNo;
        private String phone;

        public String getAgentName() {
            return agentName;
        }

        public String getCertificateNo() {
            return certificateNo;
        }

        public String getPhone() {
            return phone;
        }
    }
}
