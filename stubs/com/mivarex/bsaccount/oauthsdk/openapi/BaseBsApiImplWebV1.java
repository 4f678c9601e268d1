// Plain stand-in for the account SDK's web sign-in (a sign-in service, not rebuilt): used when no
// account app is installed; it registers nothing, sends nothing and reads no answer, so the app
// stays signed out.
package com.mivarex.bsaccount.oauthsdk.openapi;

import android.content.Intent;
import android.util.Log;

import com.mivarex.bsaccount.oauthsdk.model.BSApiConfig;
import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd;
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd;

class BaseBsApiImplWebV1 implements IBSAPI {
    private static final String TAG = "BSA.SDK.ApiImplWebV1";

    BaseBsApiImplWebV1(BSApiConfig config) {
        Log.d(TAG, "web sign-in is not available, app " + config.appId);
    }

    @Override
    public boolean isBSAccountInstalled() {
        return false;
    }

    @Override
    public boolean regApp(String packageName) {
        return false;
    }

    @Override
    public boolean regApp(String packageName, long supportContentType) {
        return false;
    }

    @Override
    public void unregApp() {
    }

    @Override
    public boolean sendReqCmd(BaseReqCmd req) {
        Log.w(TAG, "web sign-in is not available");
        return false;
    }

    @Override
    public boolean sendRespCmd(BaseRespCmd resp) {
        return false;
    }

    @Override
    public boolean handleIntent(Intent intent, IBSAPICmdHandler handler) {
        return false;
    }
}
