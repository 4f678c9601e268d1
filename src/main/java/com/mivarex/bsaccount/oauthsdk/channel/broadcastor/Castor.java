/*
 * Sends a command as a broadcast to a target package. The broadcast carries the same command
 * extras as the activity path plus a supported-content-type value, and the caller describes it by
 * filling a Msg.
 */
package com.mivarex.bsaccount.oauthsdk.channel.broadcastor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mivarex.bsaccount.oauthsdk.utils.CommonUtil;

public class Castor {

    private static final String TAG = "Castor";

    /**
     * msg must not be null, since only context and action are checked. Returns true once the
     * broadcast is handed to the system, not when a receiver gets it.
     */
    public static boolean send(Context context, Msg msg) {
        if (context == null) {
            Log.e(TAG, "send fail, invalid arguments");
            return false;
        }
        if (CommonUtil.isEmptyStr(msg.action)) {
            Log.e(TAG, "send fail, action is null");
            return false;
        }

        String permission = null;
        // For target package p, receivers must hold p + ".permission.BSA_MSG". With no target
        // package the permission stays null and none is required.
        if (!CommonUtil.isEmptyStr(msg.targetPackage)) {
            permission = msg.targetPackage + ".permission.BSA_MSG";
        }

        Intent intent = new Intent(msg.action);
        if (msg.bundle != null) {
            intent.putExtras(msg.bundle);
        }

        String packageName = context.getPackageName();
        intent.setPackage(msg.targetPackage);
        intent.putExtra("_bsa_cmd_sdkVersion", 6);
        intent.putExtra("_bsa_cmd_appPackage", packageName);
        intent.putExtra("_bsa_cmd_content", msg.content);
        intent.putExtra("_bsa_cmd_support_content_type", msg.supportContentType);
        intent.putExtra("_bsa_cmd_checksum",
                ChecksumGenerator.gen(msg.content, 6, packageName));
        context.sendBroadcast(intent, permission);
        Log.d(TAG, "send bsa cmd, intent=" + intent + "permission=" + permission);
        return true;
    }

    public static class Msg {
        public String targetPackage;
        public String action;
        public Bundle bundle;
        public String content;
        public long supportContentType;
    }

}
