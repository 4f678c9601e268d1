/*
 * Implements the client side of the API against two possible account packages,
 * "com.mivarex.bsaccount" and "com.mivarex.bssf". CommonUtil.isBsAccountInstall chooses between
 * them, picking the first when it returns true. regApp and unregApp send Castor broadcasts.
 * sendReqCmd first fetches a token from a content provider and then launches the target activity
 * through BSCmdSenderV1. handleIntent runs the reverse path: it checks an incoming intent,
 * recomputes its checksum and hands an AuthCmd response to the handler. The sending methods first
 * refuse when detached and then check signatures. appId is shared state: regApp may overwrite it,
 * and registration, unregistration, requests and the token query all read it.
 */
package com.mivarex.bsaccount.oauthsdk.openapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.mivarex.bsaccount.oauthsdk.channel.BSCmdSenderV1;
import com.mivarex.bsaccount.oauthsdk.channel.broadcastor.Castor;
import com.mivarex.bsaccount.oauthsdk.channel.broadcastor.ChecksumGenerator;
import com.mivarex.bsaccount.oauthsdk.model.BaseReqCmd;
import com.mivarex.bsaccount.oauthsdk.model.BaseRespCmd;
import com.mivarex.bsaccount.oauthsdk.model.cmd.AuthCmd;
import com.mivarex.bsaccount.oauthsdk.utils.CommonUtil;

class BaseBSApiImplV1 implements IBSAPI {
    protected final static String TAG = "BSA.SDK.ApiImplV1";
    protected Context context;
    protected String appId;
    /**
     * Passed through on every call to BSApiImplComm.validateAppSignatureForPackage. What it
     * changes depends on that method.
     */
    protected boolean checkSignature = false;

    /**
     * 判断api是否已被detach
     */
    protected boolean detached = false;

    BaseBSApiImplV1(Context context, String appId, boolean checkSignature) {
        Log.d(TAG, "<---init- app, checkSignature = " + checkSignature);
        this.context = context;
        this.appId = appId;
        this.checkSignature = checkSignature;
    }



    @Override
    public boolean isBSAccountInstalled() {
        // Always false here, whatever is installed on the device.
        return false;
    }

    @Override
    public boolean regApp(String packageName) {
        // Delegates with supportContentType 0.
        return regApp(packageName, 0L);
    }

    @Override
    public boolean regApp(String packageName, long supportContentType) {
        if (detached) {
            throw new IllegalStateException("registerApp fail, MsgImpl has been detached");
        }

        // Fails only when both packages fail the check; one passing is enough.
        if (!BSApiImplComm.validateAppSignatureForPackage(
                context, "com.mivarex.bsaccount", checkSignature)&&!BSApiImplComm.validateAppSignatureForPackage(
                context, "com.mivarex.bssf", checkSignature)) {
            Log.e(TAG, "register app failed for bsa app signature check failed");
            return false;
        }

        Log.d(TAG, "registerApp");
        if (packageName != null) {
            this.appId = packageName;
        }

        Log.d(TAG, "register app " + context.getPackageName());

        Castor.Msg msg = new Castor.Msg();
        if(CommonUtil.isBsAccountInstall(context))
        {
            msg.targetPackage = "com.mivarex.bsaccount";
        }else {
            msg.targetPackage = "com.mivarex.bssf";
        }
        msg.action = "com.mivarex.bsaccount.openapi.Intent.ACTION_HANDLE_APP_REGISTER";
        msg.content = "bsa://registerapp" + "?appid=" + appId;
        msg.supportContentType = supportContentType;

        return Castor.send(context, msg);
    }


    @Override
    public void unregApp() {
        if (detached) {
            throw new IllegalStateException("unregisterApp fail, MsgImpl has been detached");
        }

        if (!BSApiImplComm.validateAppSignatureForPackage(
                context, "com.mivarex.bsaccount", checkSignature)&&!BSApiImplComm.validateAppSignatureForPackage(
                context, "com.mivarex.bssf", checkSignature)) {
            Log.e(TAG, "unregister app failed for bsa app signature check failed");
            return;
        }

        Log.d(TAG, "unregisterApp, appId = " + appId);
        // Unlike regApp, this refuses an empty appId. The result of Castor.send is dropped because
        // the method returns void.
        if(appId == null || appId.length() == 0) {
            Log.e(TAG, "unregisterApp fail, appId is empty");
            return;
        }

        Log.d(TAG, "unregister app " + context.getPackageName());

        Castor.Msg msg = new Castor.Msg();
        if(CommonUtil.isBsAccountInstall(context))
        {
            msg.targetPackage = "com.mivarex.bsaccount";
        }else {
            msg.targetPackage = "com.mivarex.bssf";
        }
        msg.action = "com.mivarex.bsaccount.openapi.Intent.ACTION_HANDLE_APP_UNREGISTER";
        msg.content = "bsa://unregisterapp" + "?appid=" + appId;

        Castor.send(context, msg);
    }

    @Override
    public boolean sendReqCmd(BaseReqCmd req) {
        if (detached) {
            throw new IllegalStateException("sendReq fail, MsgImpl has been detached");
        }

        // Only the package chosen by isBsAccountInstall is checked here, so this test is narrower
        // than the either-package test in regApp and unregApp.
        if (!BSApiImplComm.validateAppSignatureForPackage(
                context, CommonUtil.isBsAccountInstall(context) ? "com.mivarex.bsaccount" : "com.mivarex.bssf", checkSignature)
        ) {
            Log.e(TAG, "sendReq failed for bsa app signature check failed");
            return false;
        }

        // Invalid arguments stop the call before anything is written to the bundle. toBundle then
        // writes the request's fields, which travel as Intent extras.
        if (!req.checkArgs()) {
            Log.e(TAG, "sendReqCmd checkArgs fail");
            return false;
        }

        Log.i(TAG, "sendReq, req type = " + req.getType());
        Bundle data = new Bundle();
        req.toBundle(data);

        // May be null when the query fails or finds no row. The request is still sent, with a null
        // token extra.
        String token = getTokenFromBSA(
                context);



        BSCmdSenderV1.Params params = new BSCmdSenderV1.Params();
        params.bundle = data;
        params.content = "bsa://sendreq" + "?appid=" + appId;
        // These pairs match BSCmdSenderV1's MM_ENTRY_CLASS_NAME and MM_ENTRY_CLASS_NAME_NEW.
        // Because both packages are listed there, the launch also gets NO_HISTORY when no activity
        // is available.
        if(CommonUtil.isBsAccountInstall(context)) {
            params.targetPkgName = "com.mivarex.bsaccount";
            params.targetClassName = "com.mivarex.bsaccount.stub.EntryActivity";
        }else
        {
            params.targetPkgName = "com.mivarex.bssf";
            params.targetClassName = "com.mivarex.bssf.bsaccount.ui.EntryActivity";
        }


        params.token = token;
        return BSCmdSenderV1.send(context, params);
    }

    /**
     * Queries the provider with appId and a fixed second string as selection arguments and reads
     * column 0 of the first row. Any exception leaves the token null, and the cursor is closed on
     * every path.
     */
    private  String getTokenFromBSA(Context context) {
        Log.i(TAG, "getTokenFromBSA");
        String token = null;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = Uri.parse("content://com.mivarex.bsaccount.sdk.comm.provider/genTokenForSdk");

            cursor = contentResolver.query(uri, null, null, new String[]{appId, "334j3k3"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                token = cursor.getString(0);
                Log.i(TAG, "getTokenFromBSA token is " + (token == null ? "null" : "present"));
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return token;

    }

    @Override
    public boolean sendRespCmd(BaseRespCmd resp)
    {
        // Always returns false; no response is sent from this side.
        return false;
    }



    @Override
    public boolean handleIntent(Intent intent, IBSAPICmdHandler handler) {
        try {
            // This check runs before the detached check, so an intent that does not match returns
            // false even after detach.
            if(!BSApiImplComm.isIntentFromBSA(intent,"com.mivarex.bsa.openapi.token")) {
                Log.i(TAG, "handleIntent fail, intent not from bsa msg");
                return false;
            }

            if (detached) {
                throw new IllegalStateException("handleIntent fail, BSACMDImpl has been detached");
            }

            // Despite its name, packageName holds the _bsa_cmd_content extra. The checksum is
            // rebuilt from content, version and appPackage in the same order BSCmdSenderV1.send
            // uses, so any changed extra makes the bytes differ.
            String packageName = intent.getStringExtra("_bsa_cmd_content");
            int sdkVersion = intent.getIntExtra("_bsa_cmd_sdkVersion", 0);
            String appPackage = intent.getStringExtra("_bsa_cmd_appPackage");
            if (appPackage == null || appPackage.length() == 0) {
                Log.e(TAG, "invalid argument");
                return false;
            }

            if (!checkSumConsistent(intent.getByteArrayExtra("_bsa_cmd_checksum"),
                    ChecksumGenerator.gen(packageName, sdkVersion, appPackage))) {
                Log.e(TAG, "checksum fail");
                return false;
            }

            // Only AuthCmd.TYPE reaches the handler. Any other value, including a missing extra
            // read as 0 that does not equal that type, returns false without calling it.
            int cmd = intent.getIntExtra("_bsapi_cmd_type", 0);
            Log.i(TAG, "handleIntent, cmd = " + String.valueOf(cmd));

            switch (cmd) {
                case AuthCmd.TYPE:
                    handler.onResp(new AuthCmd.Resp(intent.getExtras()));
                    return true;
                default:
                    Log.e(TAG, "unknown cmd = " + String.valueOf(cmd));
                    return false;
            }
        }catch (Exception e)
        {
            // Any exception ends here and yields false, including the detached
            // IllegalStateException and a null handler.
            e.printStackTrace();
            Log.e(TAG, "handleIntent fail, ex = " +  e.getMessage());
        }
        return false;
    }

    /**
     * True only when both arrays are non-empty, the same length and equal byte by byte. For
     * example, {1,2} against {1,3} fails at index 1.
     */
    private boolean checkSumConsistent(byte[] a, byte[] b) {
        if (a == null || a.length == 0 || b == null || b.length == 0) {
            Log.e(TAG, "checkSumConsistent fail, invalid arguments");
            return false;
        }

        if (a.length != b.length) {
            Log.e(TAG, "checkSumConsistent fail, length is different");
            return false;
        }

        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
    }

}
