package com.mivarex.bsaccount.oauthsdk.model;

import android.os.Bundle;

/**
 * A command the app sends to the account app; its extras travel in the intent's bundle.
 */
public abstract class BaseReqCmd {

    public abstract int getType();

    public abstract boolean checkArgs();

    public void toBundle(Bundle bundle) {
        bundle.putInt("_bsapi_cmd_type", getType());
    }
}
