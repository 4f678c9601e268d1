package com.mivarex.push.library.client;

import android.content.Context;

import com.mivarex.push.library.client.mini.PushMiniClient;

/**
 * The app's push client. Every PushClient shares one PushMiniClient, so the app id from register
 * also goes with the acknowledgements and account calls of later instances.
 */
public class PushClient {
    private static final PushMiniClient CLIENT = new PushMiniClient();

    public void register(Context context, String appId, String appKey) {
        CLIENT.register(context, appId, appKey);
    }

    public void setAccount(Context context, String account) {
        CLIENT.setAccount(context, account);
    }

    public void unSetAccount(Context context, String account) {
        CLIENT.unSetAccount(context, account);
    }

    public void hasReceivedMsg(Context context, ThirdPushMsg msg) {
        CLIENT.hasReceivedMsg(context, msg);
    }
}
