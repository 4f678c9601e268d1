/*
 * Sends push commands to an external push service as explicit service intents: register,
 * unregister, alias, account, notification cancel and message receipts. Each method builds an
 * intent with its own action and extras. adapterOldVersion then picks the target package: the
 * system push package if it is installed as a system app, otherwise the app-level one. register
 * stores the app ID, and setAccount, unSetAccount and hasReceivedMsg reuse it, so register must
 * run first on the same instance or those commands send a null app ID.
 */
package com.mivarex.push.library.client.mini;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mivarex.push.library.client.IPushClient;
import com.mivarex.push.library.client.ThirdPushMsg;

/**
 * Push客户端
 */
public class PushMiniClient implements IPushClient {
    private static final String TAG = "PushS.PushMiniClient";

    /**
     * Matches both preinstalled system apps and system apps that have received updates.
     */
    private static final int FLAG_SYSTEM_APP = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

    /**
     * Set only by register and read through getAppID by the account and receipt methods.
     */
    private String mAppId;

    public PushMiniClient() {

    }

    public String getAppID() {
        return mAppId;
    }

    @Override
    public void register(Context context, String appId, String appKey) {
        mAppId = appId;

        @SuppressLint("WrongConstant") final Intent intent = new Intent();
        intent.setAction("com.mivarex.push.service.PushService.action_app_reg");
        // Setting a package makes the service intent explicit, which startService requires on
        // Android 5.0 and later.
        adapterOldVersion(intent, context);

        intent.putExtra("appid", appId);
        intent.putExtra("appid", appId);
        intent.putExtra("appsdk_version", "1.0.2");

        final String packageName = context.getPackageName();
        // When appKey is given, it is sent as the package name in place of the real one; with
        // appKey null, context.getPackageName() is sent.
        final String pkgName = appKey != null ? appKey : packageName;

        Log.d(TAG, ".register() pkgName:" + pkgName + "|appid:" + appId + "," + "1.0.2");
        intent.putExtra("pkgName", pkgName);
        context.startService(intent);
    }

    @Override
    public void unRegister(Context context, String appId, String appKey) {
        @SuppressLint("WrongConstant") final Intent intent = new Intent();
        intent.setAction("com.mivarex.push.service.PushService.action_app_unreg");
        adapterOldVersion(intent, context);

        intent.putExtra("appid", appId);
        // Here appKey is sent as the registration ID, unlike register, where it stands for the
        // package name.
        intent.putExtra("regID", appKey);
        context.startService(intent);
    }

    @Override
    public void setAlias(Context context, String appId, String alias) {
        @SuppressLint("WrongConstant") Intent intent = new Intent();
        intent.setAction("com.mivarex.push.service.PushService.action_set_alias");
        adapterOldVersion(intent, context);

        intent.putExtra("appid", appId);
        intent.putExtra("pkgName", context.getPackageName());
        intent.putExtra("alias", alias);

        context.startService(intent);

    }

    @Override
    public void unSetAlias(Context context, String appId, String alias) {
        @SuppressLint("WrongConstant") Intent intent = new Intent();
        intent.setAction("com.mivarex.push.service.PushService.action_un_set_alias");
        adapterOldVersion(intent, context);

        intent.putExtra("appid", appId);
        intent.putExtra("pkgName", context.getPackageName());
        intent.putExtra("alias", alias);

        context.startService(intent);
    }

    @Override
    public void cancelNotification(Context context, int notificationId) {
        @SuppressLint("WrongConstant") Intent intent = new Intent();
        intent.setAction("com.mivarex.push.service.PushService.action_cancel_notification");
        adapterOldVersion(intent, context);

        // Only the notification ID is sent; this command carries no app ID or package name.
        intent.putExtra("notification_id", notificationId);
        context.startService(intent);
    }

    @Override
    public void setAccount(Context context, String account) {
        @SuppressLint("WrongConstant") Intent intent = new Intent();
        intent.setAction("com.mivarex.push.service.PushService.action_set_account");
        adapterOldVersion(intent, context);

        // Uses the stored app ID, which is null if register has not run on this instance.
        intent.putExtra("appid", getAppID());
        intent.putExtra("account", account);

        Log.d(TAG, ".setAccount() appId:" + getAppID() + "|account:" + account);

        context.startService(intent);
    }

    @Override
    public void unSetAccount(Context context, String account) {
        @SuppressLint("WrongConstant") Intent intent = new Intent();
        intent.setAction("com.mivarex.push.service.PushService.action_un_set_account");
        adapterOldVersion(intent, context);

        intent.putExtra("appid", getAppID());
        intent.putExtra("account", account);

        context.startService(intent);
    }

    @Override
    public void hasReceivedMsg(Context context, ThirdPushMsg msg) {
        final String packageName = context.getPackageName();
        Log.d(TAG, ".hasReceivedMsg() pkgName:" + packageName + "|appid:" + msg.mMsgID + "," + msg.mReplay);

        // A message whose reply flag is false gets no acknowledgement; only the log line above
        // runs.
        if(!msg.mReplay) {
            //不需要回应
            return;
        }

        @SuppressLint("WrongConstant") final Intent intent = new Intent();
        intent.setAction("com.mivarex.push.service.PushService.action_app_received_msg");
        adapterOldVersion(intent, context);

        intent.putExtra("appid", getAppID());
        intent.putExtra("pkgName", packageName);
        // The message ID is sent under the third_msg key together with the stored app ID and this
        // app's package name.
        intent.putExtra("third_msg", msg.mMsgID);

        context.startService(intent);
    }

    /**
     * 为了支持老版本
     *
     * @param intent
     * @param context
     */
    private void adapterOldVersion(Intent intent, Context context) {
        // Checked on every command, so installing or removing the system push package takes effect
        // on the next call.
        if (isExistPush(context)) {
            // 系统服务版
            intent.setPackage("com.mivarex.push");
        } else {
            // app服务版
            intent.setPackage("com.mivarex.bssf");
        }
    }

    private boolean isExistPush(Context context) {
        PackageInfo info = null;
        try {
            // Flags 0 asks for basic package info only; a missing package throws, and info stays
            // null.
            info = context.getPackageManager().getPackageInfo("com.mivarex.push", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The package must also be flagged as a system app, so a user-installed package with the
        // same name counts as absent.
        if (info != null && isSystemPackage(info)) {
            return true;
        }
        return false;
    }

    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // True if either the system flag or the updated-system flag is set.
        return ((pkgInfo.applicationInfo.flags & FLAG_SYSTEM_APP) != 0) ? true : false;
    }
}
