/*
 * Holds a process-wide debug flag with a getter and setter, a private-ROM flag fixed at false, and
 * names for a debug config file; no code here reads that file.
 */
package com.mivarex.bssf.common.util;

import java.io.File;

public class DebugUtil {
    public final static String BUG_MODULE = "Bssf";

    private static boolean IS_DEBUG = false;
    public final static String UDID_FILE = "UDID.txt";

    public final static String PUSH_DEBUG_ROOT = "Android"
            + File.separator + "data" + File.separator + "com.mivarex.bssf" + File.separator;
    /**
     * A relative path; with "/" as the separator it becomes
     * "Android/data/com.mivarex.bssf/debug.config".
     */
    public final static String DEBUG_FILE = PUSH_DEBUG_ROOT + "debug.config";
    private final static boolean IS_IN_PRIVATE_ROM = false;

    public static boolean isDebugMod() {
        return IS_DEBUG;
    }

    public static void setDebugMode(boolean debug) {
        IS_DEBUG = debug;
    }

    public static boolean isInPrivateROM() {
        return IS_IN_PRIVATE_ROM;
    }
}
