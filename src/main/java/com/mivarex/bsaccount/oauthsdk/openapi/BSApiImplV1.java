package com.mivarex.bsaccount.oauthsdk.openapi;

import android.content.Context;

import com.mivarex.bsaccount.oauthsdk.utils.CommonUtil;

/**
 * The native account API: talks to the installed account app.
 */
class BSApiImplV1 extends BaseBSApiImplV1 {

    BSApiImplV1(Context context, String appId, boolean checkSignature) {
        super(context, appId, checkSignature);
    }

    @Override
    public boolean isBSAccountInstalled() {
        return CommonUtil.isBsAccountInstall(context) || CommonUtil.isBsBssfInstall(context);
    }
}
