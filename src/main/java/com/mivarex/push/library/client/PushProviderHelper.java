package com.mivarex.push.library.client;

import android.content.Context;
import android.os.Environment;

import com.mivarex.bssf.common.util.DebugUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PushProviderHelper {

    /**
     * The device UDID that the push service keeps in its UDID file, or "" when there is none.
     */
    public static String queryUDID(Context context) {
        File file = new File(Environment.getExternalStorageDirectory(),
                DebugUtil.PUSH_DEBUG_ROOT + DebugUtil.UDID_FILE);
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
