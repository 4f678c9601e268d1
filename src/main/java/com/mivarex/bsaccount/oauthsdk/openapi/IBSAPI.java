package com.mivarex.bsaccount.oauthsdk.openapi;

import android.content.Intent;

import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd;
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd;

/**
 * The app's side of the account SDK: registers the app with the account app, sends commands to it
 * and reads its answers.
 */
public interface IBSAPI {
    boolean isBSAccountInstalled();

    boolean regApp(String packageName);

    boolean regApp(String packageName, long supportContentType);

    void unregApp();

    boolean sendReqCmd(BaseReqCmd req);

    boolean sendRespCmd(BaseRespCmd resp);

    boolean handleIntent(Intent intent, IBSAPICmdHandler handler);
}
