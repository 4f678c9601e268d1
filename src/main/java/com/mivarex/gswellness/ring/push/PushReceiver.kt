/*
 * Receives push pass-through messages and filters ad-notice pushes so that the same content is not
 * handled twice within 24 hours. The receiver parses the payload JSON into a PushMessage. For the
 * ad-notice path, castContentOfPushDataAndNotify hands off to castLayoutData, then to
 * castLayoutDataAndReadyNotify, then to onReceivePushAnalytics. The duplicate check keeps
 * "timestamp + separator + title + abstract" records in a private SharedPreferences string set,
 * prunes expired entries and decides the exposure flag passed to analytics. Registration callbacks
 * cache the latest registration ID through SPUtils.
 */
package com.mivarex.gswellness.ring.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.mivarex.push.library.client.PushMessageReceiver
import com.mivarex.push.library.client.ThirdPushMsg
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlin.math.abs

class PushReceiver : PushMessageReceiver() {
    private val TAG = "PushReceiver"

    companion object {

        /**
         * Used both as the SharedPreferences file name and as the key of the record set inside
         * that file.
         */
        const val PREFERENCE_FILE_NAME = "histroy"
        const val MSG_SEPERATOR = "::BS_SEPERATOR::"
        /**
         * 24 × 3600 × 1000 = 86,400,000 ms; a stored record older than this is pruned and no
         * longer counts as a duplicate.
         */
        const val INTERVAL_SAME_MSG = 24 * 3600 * 1000L
        const val CHANNEL_ID = "channel_id"
        const val CHANNEL_NAME = "Notification"

        const val ACTION_TYPE_AD_NOTICE = "adNotice"

        const val VIEW_TYPE_AD_NOTICE = "ad_notice"
        const val VIEW_TYPE_AD_BIG_BANNER = "ad_big_banner"
    }

    override fun onReceivePassThroughMessage(
        context: Context?,
        pushMsg: ThirdPushMsg?
    ) {
        Log.d(
            TAG,
            "onReceivePassThroughMessage: ${pushMsg?.mMsgID}"
        )

        Log.d(
            TAG,
            "mPassThroughData: ${pushMsg?.mPassThroughData}"
        )
        // Both log lines above run before this check, so a null message still leaves "null"
        // entries in the log.
        if (context == null || pushMsg == null) {
            Log.e(TAG, "invalid push data")
            return
        }

        var jsonObject : PushMessage? = null
        // Gson returns null for null or empty input and throws JsonSyntaxException on malformed
        // JSON, so both cases end in the "null content" branch.
        try {
            jsonObject = Gson().fromJson(pushMsg.mPassThroughData, PushMessage::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
        if (jsonObject != null) {
            Log.i(TAG, "onReceivePassThroughMessage: pushMessage is not null")
        } else {
            Log.w(TAG, "null content, ignore")
        }

    }

    private fun castContentOfPushDataAndNotify(msg: PushMessage, pushMsgId: String, context: Context) {

        // Only actionType "adNotice" continues to layout parsing; any other value, including null,
        // is dropped without a log line.
        when (msg.actionType) {

            ACTION_TYPE_AD_NOTICE -> {
                Log.i(TAG, "onReceivePassThroughMessage: SP_PUSH_STATUS is ${true}")
                castLayoutData(msg, pushMsgId, context)
            }
        }
    }

    private fun castLayoutData(msg: PushMessage, pushMsgId: String, context: Context) {
        Log.i(TAG, " castLayoutData")
        // Typed as Any? so castLayoutDataAndReadyNotify can choose its branch by runtime type; a
        // parse failure leaves it null and the let below skips the rest.
        var mLayoutData: Any? = null
        try {
            mLayoutData =
                Gson().fromJson(msg.contentData, AdNoticeLayoutData::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            Log.w(TAG, "data invalid for VIEW_TYPE_NOTIF_1")
        }
        mLayoutData?.let {

            castLayoutDataAndReadyNotify(it, pushMsgId, msg, context)
        }
    }

    private fun castLayoutDataAndReadyNotify(
        mLayoutData: Any,
        pushMsgId: String,
        msg: PushMessage,
        context: Context
    ) {
        Log.i(TAG, " castLayoutDataAndReadyNotify ")
        when (mLayoutData) {
            is AdNoticeLayoutData -> {
                Log.i(TAG, " is AdNoticeLayoutData  ")
                when (msg.layoutType) {
                    VIEW_TYPE_AD_NOTICE -> {
                    }

                    VIEW_TYPE_AD_BIG_BANNER -> {
                        mLayoutData.bigBanner
                    }
                }
                // Called for every accepted ad notice; registering an existing channel ID again
                // does not create a second channel.
                createNotificationChannel(context)
                val currentTimeStamp = System.currentTimeMillis()

                val sharedPreferences =
                    context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                val stringSet = sharedPreferences.getStringSet(PREFERENCE_FILE_NAME, hashSetOf())
                // The preference set is copied so that iterator.remove() below edits only this
                // local set, and the pruned result is written back as a whole.
                val thisMsgRecordList = HashSet<String>(stringSet)
                var hasMatchSameMsg = false
                // Records are "timestamp::BS_SEPERATOR::title+abstract"; expired ones are dropped.
                val iterator: MutableIterator<String> = thisMsgRecordList.iterator()
                // Each record splits into [timestamp, content]; records without the separator are
                // neither pruned nor matched, and they are kept.
                while (iterator.hasNext()) {

                    val sameMsgRecord: String = iterator.next()
                    val timeStampAndMsgContent = sameMsgRecord.split(MSG_SEPERATOR)
                    if (timeStampAndMsgContent.size > 1) {
                        val intervalTime: Long =
                            abs(currentTimeStamp - timeStampAndMsgContent[0].toLong())
                        // abs() makes future-dated records expire too; e.g. a record stamped 1,000
                        // checked at 86,401,001 gives 86,400,001 > 86,400,000, so it is removed.
                        // Content is title+abstract joined with no delimiter, so "ab"+"c" matches
                        // "a"+"bc".
                        if (intervalTime > INTERVAL_SAME_MSG) {
                            iterator.remove()
                        } else if (mLayoutData.contentTitle + mLayoutData.abstract == timeStampAndMsgContent[1]) {
                            hasMatchSameMsg = true
                            // Stopping at the first match leaves any expired records after it
                            // unpruned until a later call.
                            break
                        }
                    }

                }
                // For a duplicate, the pruned set is still saved, and analytics are reported with
                // exposure=false.
                if (hasMatchSameMsg) {
                    // clear() drops every key in this preferences file before the set is
                    // rewritten, so the record set is the only entry that remains.
                    editor.clear()
                    editor.putStringSet(PREFERENCE_FILE_NAME, thisMsgRecordList)
                    editor.commit()
                    Log.d(TAG, "find same msg during interval, return")
                    onReceivePushAnalytics(msg, pushMsgId, false)
                    return
                }
                // Stamped with a fresh clock read, which can be a few ms later than
                // currentTimeStamp used for pruning.
                thisMsgRecordList.add("${System.currentTimeMillis()}${MSG_SEPERATOR}${mLayoutData.contentTitle}${mLayoutData.abstract}")

                editor.clear()
                editor.putStringSet(PREFERENCE_FILE_NAME, thisMsgRecordList)
                editor.commit()
                // A new message is recorded first and then reported with exposure=true.
                onReceivePushAnalytics(msg, pushMsgId, true)
            }

        }
    }

    private fun notificationBuilderAndPendingIntent(
        intent: Intent,
        context: Context,
        contentTitle: String,
        contentText: String?,
        pushMsgId: String?
    ): Pair<PendingIntent, Notification.Builder> {


        // The request code comes from the message ID (a null ID hashes to 0); with
        // FLAG_UPDATE_CURRENT, a second call with the same code and an equal intent updates the
        // extras of the existing PendingIntent.
        val pendingIntent = PendingIntent.getBroadcast(
            context, pushMsgId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder: Notification.Builder = Notification.Builder(
            context,
            CHANNEL_ID
        )
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)

        return Pair(pendingIntent, builder)
    }

    private fun createNotificationChannel(context: Context): NotificationManager {
        val channel =
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        channel.setShowBadge(false)
        // The !! throws if the system returns no NotificationManager.
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(channel)
        return manager
    }

    override fun onReceiveAppRegistSuccess(context: Context?, regID: String?) {
        // The previous ID is read from the default SPUtils store only to log whether it changed.
        val cachedRegId = SPUtils.getInstance().getString("regID")
        Log.i(TAG, "onReceiveAppRegSuccess: $regID::$cachedRegId")
        if (cachedRegId != regID) {
            Log.i(TAG, "regId changed")
        }

        // A null regID leaves the previously cached value in place.
        regID?.let {
            SPUtils.getInstance().put("regID", it)
        }
    }

    override fun onReceiveAppRegistFailed(context: Context?, ret: Int, message: String?) {
        Log.i(TAG, "onReceiveAppRegistFailed: err-$ret: $message")


    }

    /**
     * Re-parses contentData on its own, so it does not depend on the caller's parsed object;
     * exposure is false for suppressed duplicates and true for newly recorded messages.
     */
    private fun onReceivePushAnalytics(msg: PushMessage, pushMsgId: String, exposure: Boolean) {
        var mLayoutData: Any? = null

        try {
            mLayoutData =
                Gson().fromJson(msg.contentData, AdNoticeLayoutData::class.java)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            Log.w(TAG, "data invalid for AdNoticeLayoutData")
        }


        val analyticMap = mutableMapOf<String, Any>()

    }
}
