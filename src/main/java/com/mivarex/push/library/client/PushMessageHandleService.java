/*
 * Buffers push tasks in a static thread-safe queue through addJob, then drains that queue on the
 * IntentService worker thread whenever an intent arrives. Each task is dispatched by its intent
 * action to its own PushMessageReceiver: pass-through messages, command results including
 * registration, and notification clicks. The delivered intent only triggers draining and its
 * contents are never read, so callers must queue a task before the service handles its start
 * intent. On Android O and later the service creates a notification channel and moves to the
 * foreground when it is created.
 */
package com.mivarex.push.library.client;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Push消息处理服务，包括接收、应用注册等，非部分的逻辑都在该服务中完成
 */
public class PushMessageHandleService extends IntentService {

    private final static String TAG = "PushS.PushMessageH";

    /**
     * Static so that addJob, which needs no service instance, and the worker thread share one
     * queue, and producers can add tasks while onHandleIntent polls.
     */
    private static ConcurrentLinkedQueue<ReceiveMessageTask> mTaskQueue = new ConcurrentLinkedQueue<>();

    /**
     * The same id is used to create the channel and to build the foreground notification, so the
     * two must stay equal.
     */
    private String CHANNEL_ID_STRING = "Push";

    // 定义为前台服务
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, so the foreground notification exists before the
        // queue is drained.
        notification(this);
    }

    public PushMessageHandleService(String name) {
        super(name);
    }

    public PushMessageHandleService() {
        super("PushMessageHandleService");
    }

    private void notification(ContextWrapper context) {
        // Below API 26 nothing is done, so on older devices the service is never made foreground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 将该服务设为前台服务
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_STRING, "Push", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new Notification.Builder(context, CHANNEL_ID_STRING).build();
            // Must follow createNotificationChannel, because the notification refers to the
            // channel by CHANNEL_ID_STRING.
            startForeground(1, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, ".onHandleIntent()");

        // Only the null check uses this intent; every task carries its own intent with the action
        // and extras.
        if (intent == null) {
            Log.i(TAG, ".onHandleIntent() intent is null");
            return;
        }

        // One start intent can drain several queued tasks, so a later intent may find the queue
        // already empty.
        while(!mTaskQueue.isEmpty()) {
            ReceiveMessageTask task = mTaskQueue.poll();
            if (task == null) {
                Log.i(TAG, ".onHandleIntent() task is null");
                continue;
            }

            Intent taskIntent = task.getIntent();
            if (taskIntent == null) {
                Log.i(TAG, ".onHandleIntent() taskIntent is null");
                break;
            }

            String action = taskIntent.getAction();
            PushMessageReceiver receiver = task.getReceiver();
            if (receiver == null) {
                Log.i(TAG, ".onHandleIntent() receiver is null");
                break;
            }

            Log.i(TAG, ".onHandleIntent() action:" + action);

            switch (action) {
                case "action_dispatch_push_message":
                    Serializable message = taskIntent.getSerializableExtra("extra_push_message");
                    // A missing extra is null and fails instanceof, so it is logged and dropped
                    // like any other Serializable type.
                    if (message instanceof ThirdPushMsg) {
                        receiver.onReceivePassThroughMessage(this, (ThirdPushMsg) message);
                        // The receipt is reported only after the receiver callback has returned.
                        new PushClient().hasReceivedMsg(this, (ThirdPushMsg) message);
                    }
                    else {
                        Log.i(TAG, ".invalid type ");
                        if (message != null) {
                            Log.i(TAG, ".invalid type " + message.getClass().getName());
                        }
                    }
                    break;

                case "action_receive_command_result":
                    Bundle bundle = taskIntent.getExtras();
                    if (bundle == null) {
                        Log.i(TAG, ".onHandleIntent() bundle is null");
                        return;
                    }
                    String cmd = bundle.getString("extra_command");
                    // A missing result defaults to -1, which the regRsp branch treats as a failure
                    // rather than success.
                    int ret = bundle.getInt("extra_command_result", -1);
                    Log.i(TAG, ".onHandleIntent() cmd:" + cmd + "|ret:" + ret);

                    switch (cmd) {
                        case "regRsp":
                            // For example, ret 0 passes extra_reg_id to onReceiveAppRegistSuccess,
                            // while an absent result of -1 passes -1 and extra_command_message to
                            // onReceiveAppRegistFailed.
                            if (ret != 0) {    // 为0表示成功，其余的都是失败
                                String errMsg = bundle.getString("extra_command_message");
                                receiver.onReceiveAppRegistFailed(this, ret, errMsg);
                            }
                            else {
                                String regId = bundle.getString("extra_reg_id");
                                Log.i(TAG, ".onHandleIntent() regID:" + regId);
                                receiver.onReceiveAppRegistSuccess(this, regId);
                            }
                            break;

                        // Every command other than regRsp reaches the generic callback, which also
                        // gets the whole bundle for any further extras.
                        default:
                            String errMsg = bundle.getString("extra_command_message");
                            receiver.onReceiveCommandResult(this, cmd, ret, errMsg, bundle);
                            break;
                    }

                    break;

                case "action_notification_message_clicked":
                    // Defaults to 0 when the intent has no notification id.
                    int notificationId = taskIntent.getIntExtra("extra_notification_id", 0);
                    receiver.onNotificationMessageClicked(this, notificationId);
                    break;
            }
        }
    }

    /**
     * Null tasks are ignored; adding a task does not start the service, so the caller must also
     * send an intent for it to be handled.
     */
    public static void addJob(ReceiveMessageTask task) {
        if (task != null) {
            mTaskQueue.add(task);
        }
    }

    /**
     * 处理消息接收任务对象
     */
    public static class ReceiveMessageTask {
        private PushMessageReceiver mReceiver;  // 接收器
        private Intent mIntent;                 // 推送服务、动作、消息等封装

        /**
         * Stores the given references directly, and both may be null; onHandleIntent checks each
         * one before use.
         */
        public ReceiveMessageTask(Intent intent, PushMessageReceiver receiver) {
            mReceiver = receiver;
            mIntent = intent;
        }

        public PushMessageReceiver getReceiver() {
            return mReceiver;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
