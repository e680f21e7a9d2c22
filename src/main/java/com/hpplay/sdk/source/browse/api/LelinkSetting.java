/*
 * Carries the app's credentials into LelinkServiceManager.setLelinkSetting. The builder takes
 * appId, secretKey and oaid up front, appVersion is optional, and userId is set on the built
 * setting.
 */
package com.hpplay.sdk.source.browse.api;

public class LelinkSetting {
    public String appId;
    public String secretKey;
    public String oaid;
    public String appVersion;
    public String userId;

    /**
     * Copies only the builder's four fields. userId stays null until setUserId is called.
     */
    public LelinkSetting(LelinkSettingBuilder builder) {
        this.appId = builder.appId;
        this.secretKey = builder.secretKey;
        this.oaid = builder.oaid;
        this.appVersion = builder.appVersion;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public static class LelinkSettingBuilder {
        public String appId;
        public String secretKey;
        public String oaid;
        public String appVersion;

        public LelinkSettingBuilder(String appId, String secretKey, String oaid) {
            this.appId = appId;
            this.secretKey = secretKey;
            this.oaid = oaid;
        }

        /**
         * Returns the builder so calls can be chained before build. Without this call appVersion
         * stays null.
         */
        public LelinkSettingBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public LelinkSetting build() {
            return new LelinkSetting(this);
        }
    }
}
