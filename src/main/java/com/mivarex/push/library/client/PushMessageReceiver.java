/*
 * Base receiver that turns each push broadcast into a queued task for PushMessageHandleService and
 * starts that service. The service later calls the overridable callbacks below on its worker
 * thread. Apps subclass it and override only the callbacks they need, since each default does
 * nothing.
 */
package com.mivarex.push.library.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * 消息接收器，需要客户代码自己实现并在Manifest中注册
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    private final static String TAG = "Bssf.PushMessageR";

    public PushMessageReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, ".onReceive()");

        // 把消息相关信息封装起来
        PushMessageHandleService.ReceiveMessageTask task = new PushMessageHandleService.ReceiveMessageTask(intent, this);
        // The task must be queued before the service starts, because the service reads only the
        // queue and not the intent it is started with.
        PushMessageHandleService.addJob(task);

        // An explicit intent with no action or extras; it only wakes the service.
        Intent i = new Intent(context, PushMessageHandleService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 由于是后台服务，无法直接启动，需要调用这个方法，并且在服务内部调用startForeground方法
            context.startForegroundService(i);
        }
        else {
            // Before Android O, an app may start a service directly from the background.
            context.startService(i);
        }
    }

    /**
     * 接收透传消息
     * @param context 上下文
     * @param message   SDK的消息对象
     */
    public void onReceivePassThroughMessage(Context context, ThirdPushMsg message) {
    }

    /**
     * 点击通知栏消息
     * @param context
     * @param id    消息ID
     */
    public void onNotificationMessageClicked(Context context, int id) {
    }

    /**
     * 应用注册成功
     * @param context
     * @param regID
     */
    public void onReceiveAppRegistSuccess(Context context, String regID) {
    }

    /**
     * 应用注册失败
     * @param context
     * @param errorCode
     * @param reason
     */
    public void onReceiveAppRegistFailed(Context context, int errorCode, String reason) {
    }

    /**
     * 应用命令执行结果
     * @param commandRet
     * @param errorCode
     * @param reason
     */
    public void onReceiveCommandResult(Context context, String commandRet, int errorCode, String reason, Bundle bundle) {
    }

}
