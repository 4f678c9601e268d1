/*
 * Handles two test broadcasts. One starts a forced refresh of the event config, and the other
 * starts an upload of each priority table. All the work is handed to ThreadPoolUtils, so onReceive
 * returns at once.
 */
package com.mivarex.analyticssdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivarex.analyticssdk.cloud.UpdateConfigRunnable;
import com.mivarex.analyticssdk.cloud.UploadInfoRunnable;
import com.mivarex.analyticssdk.utils.ThreadPoolUtils;

/**
 * Test hooks: refresh the event config, or upload every table now.
 */
public class TestModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is compared against the action, so a null action matches neither branch and
        // is ignored.
        if ("action_update_event_config".equals(intent.getAction())) {
            ThreadPoolUtils.execute(new UpdateConfigRunnable(context, true));
        } else if ("action_upload_event_data".equals(intent.getAction())) {
            // Queues one upload task per table, 30 first and 0 last, each with the trigger
            // test_mode.
            for (int priority : new int[]{30, 20, 10, 0}) {
                ThreadPoolUtils.execute(new UploadInfoRunnable(context, priority, "test_mode"));
            }
        }
    }
}
