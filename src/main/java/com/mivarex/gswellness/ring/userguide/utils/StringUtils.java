/*
 * Null-tolerant blank checks; trim strips every character up to U+0020, so control characters also
 * count as blank.
 */
package com.mivarex.gswellness.ring.userguide.utils;

public class StringUtils {

    /**
     * Null, empty or only whitespace.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
