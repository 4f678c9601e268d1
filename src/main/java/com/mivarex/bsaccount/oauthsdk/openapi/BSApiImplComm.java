package com.mivarex.bsaccount.oauthsdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Checks shared by the account API implementations.
 */
class BSApiImplComm {
    private static final String TAG = "BSA.SDK.ApiImplComm";

    /**
     * The account app must be installed; with check set it must also be signed with this app's
     * certificate.
     */
    static boolean validateAppSignatureForPackage(Context context, String packageName, boolean check) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, packageName + " is not installed");
            return false;
        }
        return !check || pm.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * An intent from the account app names the token key it was sent under.
     */
    static boolean isIntentFromBSA(Intent intent, String tokenKey) {
        return intent != null && tokenKey.equals(intent.getStringExtra("_bsa_cmd_token_key"));
    }
}
