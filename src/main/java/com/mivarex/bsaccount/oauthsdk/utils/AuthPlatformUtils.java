package com.mivarex.bsaccount.oauthsdk.utils;

/**
 * Keeps the platform model that the account API was created for.
 */
public class AuthPlatformUtils {
    private static final AuthPlatformUtils INSTANCE = new AuthPlatformUtils();
    private String platformModel;

    public static AuthPlatformUtils getInstance() {
        return INSTANCE;
    }

    public void setPlatformModel(String platformModel) {
        this.platformModel = platformModel;
    }
}
