/*
 * Pairs a sign-in request with its answer under command type 1. Req writes its fields into the
 * intent bundle under fixed keys, after the base class has added the type. Resp reads the token
 * and the echoed state from the account app's bundle, after the base class has read the error code
 * and text.
 */
package com.mivarex.bsaccount.oauthsdk.model.cmd;

import android.os.Bundle;
import android.text.TextUtils;

import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd;
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd;

/**
 * Sign-in: the request asks the account app for a token, the response carries it back.
 */
public class AuthCmd {
    public static final int TYPE = 1;

    public static class Req extends BaseReqCmd {
        public String scope;
        public String redirect_uri;
        public String state;
        public boolean skip_confirm;

        @Override
        public int getType() {
            return TYPE;
        }

        @Override
        public boolean checkArgs() {
            // Scope and redirect URI must be non-empty, while state may be null or empty and
            // skip_confirm defaults to false.
            return !TextUtils.isEmpty(scope) && !TextUtils.isEmpty(redirect_uri);
        }

        @Override
        public void toBundle(Bundle bundle) {
            // Runs first so the bundle carries the command type along with the sign-in fields.
            super.toBundle(bundle);
            bundle.putString("_bsapi_auth_scope", scope);
            bundle.putString("_bsapi_auth_redirect_uri", redirect_uri);
            bundle.putString("_bsapi_auth_state", state);
            bundle.putBoolean("_bsapi_auth_skip_confirm", skip_confirm);
        }
    }

    public static class Resp extends BaseRespCmd {
        public String token;
        public String state;

        public Resp(Bundle bundle) {
            super(bundle);
            token = bundle.getString("_bsapi_auth_token");
            state = bundle.getString("_bsapi_auth_state");
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
