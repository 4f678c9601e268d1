package com.mivarex.bsaccount.oauthsdk.model;

import android.content.Context;

/**
 * What BSAccountApiFactory needs to create an IBSAPI: the app id, a context, and whether to use the
 * web sign-in or check the account app's signature.
 */
public class BSApiConfig {
    public Context context;
    public String appId;
    public boolean forceWeb;
    public boolean checkSig;
    public String platformModel;
    public boolean keepCookies;

    public static class Builder {
        private final BSApiConfig config = new BSApiConfig();

        public Builder setAppId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder setContext(Context context) {
            config.context = context;
            return this;
        }

        public Builder setForceWeb(boolean forceWeb) {
            config.forceWeb = forceWeb;
            return this;
        }

        public Builder setKeepCookies(boolean keepCookies) {
            config.keepCookies = keepCookies;
            return this;
        }

        public BSApiConfig build() {
            return config;
        }
    }
}
