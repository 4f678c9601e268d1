package com.mivarex.bsaccount.oauthsdk.model;

import android.os.Bundle;

/**
 * The account app's answer to a command: errCode 0 is success, -1 is cancelled by the user.
 */
public abstract class BaseRespCmd {
    public int errCode;
    public String errStr;

    public BaseRespCmd(Bundle bundle) {
        errCode = bundle.getInt("_bsapi_cmd_errcode", -1);
        errStr = bundle.getString("_bsapi_cmd_errstr");
    }

    public abstract int getType();
}
