package com.mivarex.bsaccount.oauthsdk.channel.broadcastor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The checksum of a command: MD5 of content, SDK version and app package, so that the receiving
 * side can tell that the three travelled together unchanged.
 */
public class ChecksumGenerator {

    public static byte[] gen(String content, int sdkVersion, String appPackage) {
        StringBuilder sb = new StringBuilder();
        if (content != null) {
            sb.append(content);
        }
        sb.append(sdkVersion).append(appPackage);
        try {
            return MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
