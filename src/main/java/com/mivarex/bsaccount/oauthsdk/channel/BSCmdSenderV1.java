/*
 * Builds an explicit Intent aimed at another app's activity and launches it, carrying a command
 * payload plus SDK metadata. send checks the Params and fills in a default entry class when none
 * is given. It then merges the caller's extras and adds the SDK version, the caller's package, the
 * content, a checksum over those three, and a token. It launches through the activity returned by
 * BSAccount.getAvailableActivity when there is one, and otherwise through the given context as a
 * new task. Params is a mutable holder the caller fills before the call, and send may write
 * targetClassName back into it.
 */
package com.mivarex.bsaccount.oauthsdk.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mivarex.bsaccount.oauthsdk.BSAccount;
import com.mivarex.bsaccount.oauthsdk.channel.broadcastor.ChecksumGenerator;
import com.mivarex.bsaccount.oauthsdk.utils.CommonUtil;

public class BSCmdSenderV1 {
    private static final String TAG = "BSA.SDK.BSCmdSenderV1";

    public static final String DEFAULT_ENTRY_CLASS_NAME = ".bsapi.EntryActivity";
    public static final String MM_MSG_ENTRY_CLASS_NAME = "com.mivarex.bsaccount.stub.WXEntryActivity";
    public static final String MM_ENTRY_CLASS_NAME = "com.mivarex.bsaccount.stub.EntryActivity";
    public static final String MM_ENTRY_PACKAGE_NAME = "com.mivarex.bsaccount";

    public static final String MM_ENTRY_CLASS_NAME_NEW = "com.mivarex.bssf.bsaccount.ui.EntryActivity";
    public static final String MM_ENTRY_PACKAGE_NAME_NEW = "com.mivarex.bssf";


    /**
     * Returns false on null arguments, on an empty target package, or when launching throws. True
     * only means the startActivity call returned without an exception.
     */
    public static boolean send(Context context, Params params) {
        if (context == null || params == null) {
            Log.e(TAG, "send fail, invalid params");
            return false;
        }

        // check params
        if (CommonUtil.isEmptyStr(params.targetPkgName)) {
            Log.e(TAG, "send fail, invalid targetPkgName, targetPkgName = " + params.targetPkgName);
            return false;
        }

        if (CommonUtil.isEmptyStr(params.targetClassName)) {
            // For example, targetPkgName "com.example.app" yields
            // "com.example.app.bsapi.EntryActivity". The name is written into the caller's Params
            // object, so the caller sees it after the call.
            params.targetClassName = params.targetPkgName + DEFAULT_ENTRY_CLASS_NAME;
        }

        Log.d(TAG, "send, targetPkgName = " + params.targetPkgName + ", targetClassName = " + params.targetClassName);

        Intent intent = new Intent();
        intent.setClassName(params.targetPkgName, params.targetClassName);
        // The caller's extras go in first, so the _bsa_cmd_ keys set below replace any same-named
        // keys from that bundle.
        if (params.bundle != null) {
            intent.putExtras(params.bundle);
        }

        String packageName = context.getPackageName();
        // The version 6 must match the one passed to ChecksumGenerator.gen below, because a
        // receiver such as handleIntent recomputes the checksum from these extras and compares the
        // bytes.
        intent.putExtra("_bsa_cmd_sdkVersion", 6);
        intent.putExtra("_bsa_cmd_appPackage", packageName);
        intent.putExtra("_bsa_cmd_content", params.content);
        intent.putExtra("_bsa_cmd_checksum", ChecksumGenerator.gen(params.content, 6, packageName));
        intent.putExtra("_bsa_cmd_token", params.token);

        try {
            Activity activity = BSAccount.getAvailableActivity();
            Log.i(TAG, "has available activity: " + (activity != null));
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK. setFlags replaces any earlier flags instead of adding to
                // them. For the two account packages, NO_HISTORY also keeps the launched activity
                // out of the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // for the account apps
                if (MM_ENTRY_PACKAGE_NAME.equals(params.targetPkgName)||MM_ENTRY_PACKAGE_NAME_NEW.equals(params.targetPkgName))
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                }
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "send fail, ex = " + e.getMessage());
            return false;
        }
        Log.d(TAG, "send bsa message, intent=" + intent);
        return true;
    }

    public static class Params {
        public String targetPkgName;
        public String targetClassName;
        public String content;
        /**
         * Starts as INVALID_FLAGS (-1). send does not read it; only toString prints it.
         */
        public int flags = INVALID_FLAGS;
        public static final int INVALID_FLAGS = -1;
        public Bundle bundle;
        public String token;

        @Override
        public String toString() {
            return "targetPkgName:" + targetPkgName + ", targetClassName:"
                    + targetClassName + ", content:" + content + ", flags:"
                    + flags + ", bundle:" + bundle;
        }
    }

}
