/*
 * Declares the operations a push client implements: registration with an app id and key, alias and
 * account binding with their removals, cancelling a shown notification, and reporting a received
 * ThirdPushMsg.
 */
package com.mivarex.push.library.client;

import android.content.Context;

/**
 * What an app asks of the push service.
 */
public interface IPushClient {
    void register(Context context, String appId, String appKey);

    void unRegister(Context context, String appId, String appKey);

    void setAlias(Context context, String appId, String alias);

    void unSetAlias(Context context, String appId, String alias);

    void cancelNotification(Context context, int notificationId);

    void setAccount(Context context, String account);

    void unSetAccount(Context context, String account);

    void hasReceivedMsg(Context context, ThirdPushMsg msg);
}
