// Stand-in for the Tencent face-check SDK configuration (base URL, appId, package, signature, scene).
package com.tencent.authsdk;

public class AuthConfig {
    final String baseUrl, appId, packageName, signature, sceneId;

    private AuthConfig(Builder b) {
        baseUrl = b.baseUrl;
        appId = b.appId;
        packageName = b.packageName;
        signature = b.signature;
        sceneId = b.sceneId;
    }

    public static class Builder {
        private final String baseUrl, appId, packageName;
        private String signature, sceneId;

        public Builder(String baseUrl, String appId, String packageName) {
            this.baseUrl = baseUrl;
            this.appId = appId;
            this.packageName = packageName;
        }

        public Builder signature(String signature) {
            this.signature = signature;
            return this;
        }

        public Builder sceneID(String sceneId) {
            this.sceneId = sceneId;
            return this;
        }

        public AuthConfig build() {
            return new AuthConfig(this);
        }
    }
}
