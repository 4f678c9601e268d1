/*
 * Builds the API object an app uses, choosing between a web implementation and one that sends
 * commands to an installed account app.
 */
package com.mivarex.bsaccount.oauthsdk.openapi;

import android.text.TextUtils;

import com.mivarex.bsaccount.oauthsdk.model.BSApiConfig;
import com.mivarex.bsaccount.oauthsdk.utils.AuthPlatformUtils;
import com.mivarex.bsaccount.oauthsdk.utils.CommonUtil;

import java.util.Objects;

public class BSAccountApiFactory {

    private static final String TAG = "BSA.Sdk.ApiFactory";

    private BSAccountApiFactory() {
        // prevents initialization
        throw new RuntimeException(getClass().getSimpleName() + " should not be instantiated");
    }


    /**
     * Throws on a null config, a null context or an empty appId before doing anything else, then
     * stores the platform model on the shared singleton. Because && binds tighter than ||, the web
     * implementation is chosen when forceWeb is set, or else when neither account package is
     * installed.
     */
    public static IBSAPI createApi(final BSApiConfig apiConfig) {
        checkParams(apiConfig);
        AuthPlatformUtils.getInstance().setPlatformModel(apiConfig.platformModel);

        if (apiConfig.forceWeb
                ||  !CommonUtil.isBsAccountInstall(apiConfig.context)
                && !CommonUtil.isBsBssfInstall(apiConfig.context)) {
            return new BaseBsApiImplWebV1(apiConfig);
        }

        return  new BSApiImplV1(apiConfig.context, apiConfig.appId, apiConfig.checkSig);
    }


    private static void checkParams(BSApiConfig apiConfig) {
        Objects.requireNonNull(apiConfig, "config can not be null");

        if (apiConfig.context == null) {
            throw new IllegalArgumentException("context can not be null");
        }


        if (TextUtils.isEmpty(apiConfig.appId)) {
            throw new IllegalArgumentException("appId can not be null");
        }
    }
}
