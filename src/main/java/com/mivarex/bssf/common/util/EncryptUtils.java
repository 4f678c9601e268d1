/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, Base64-encoding the ciphertext without
 * line breaks. The Body pair builds its key from five characters of deviceID, five of reqtime and
 * Build.MODEL, hashed with SHA-1 and cut to 32 hex characters. The String pair hashes reqtime plus
 * Build.MODEL with MD5 and keeps 16 hex characters. In both, the IV is the first block of the key
 * string. Both sides must use the same deviceID, reqtime and model. Each public method returns ""
 * on failure instead of throwing.
 */
package com.mivarex.bssf.common.util;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class help you to encrypt data or decrypt data.
 *
 */

public class EncryptUtils {

    private static final String CHARSET = "UTF-8";
    private static final String TAG = "EncryptUtils";
    private static final String ENCRYPT_STYLE = "AES";

    private static String encryptAES(String src, String password)
            throws Exception {
        try {
            // Key bytes are the key string's characters; hex is ASCII, so 32 characters give a
            // 256-bit key and 16 give a 128-bit key.
            SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes(),
                    ENCRYPT_STYLE);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // AES block size is 16, so the IV is the first 16 key characters. A key shorter than
            // 16 characters makes substring throw, which surfaces as "encrypt fail".
            String iv = password.substring(0, cipher.getBlockSize());
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));

            // The plaintext is encoded with the default charset (UTF-8 on Android), matching the
            // UTF-8 decode in decryptAES.
            byte[] encrypted = cipher.doFinal(src.getBytes());
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("encrypt fail");
        }
    }

    private static String decryptAES(String src, String password)
            throws Exception {
        // Decoded outside the try, so malformed Base64 throws IllegalArgumentException rather than
        // "decrypt fail"; the public wrappers still catch it.
        byte[] original = Base64.decode(src, Base64.NO_WRAP);
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes(),
                    ENCRYPT_STYLE);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            String iv = password.substring(0, cipher.getBlockSize());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
            byte[] decrypted = cipher.doFinal(original);

            return new String(decrypted, CHARSET);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Exception("decrypt fail");
        }
    }

    private static String encryptToSHA1(String info) {
        byte[] digesta = null;
        try {
            MessageDigest alga = MessageDigest.getInstance("SHA-1");
            alga.update(info.getBytes());
            digesta = alga.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        String rs = byte2hex(digesta);
        return rs;
    }

    private static String byte2hex(byte[] b) // 二进制转字符串
    {
        StringBuilder hs = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // & 0xFF makes the byte unsigned, and single digits are zero-padded: (byte)-1 gives
            // "ff", 0x0A gives "0a". A SHA-1 digest yields 40 characters.
            String stmp = Integer.toHexString(b[i] & 0XFF);
            if (stmp.length() == 1) {
                hs.append("0").append(stmp);
            } else {
                hs.append(stmp);
            }
        }

        return hs.toString();
    }

    private static String getAESKey(String deviceID, String reqtime) {
        try {
            String mobileType = Build.MODEL;

            // Requires a deviceID of at least 9 characters and a reqtime of at least 10. Shorter
            // input throws inside the try and the method returns "". For deviceID "abcdefghi",
            // part1 is "acegi"; for reqtime "0123456789", part2 is "13579".
            String part1 = String.valueOf(deviceID.charAt(0))
                    + String.valueOf(deviceID.charAt(2))
                    + String.valueOf(deviceID.charAt(4))
                    + String.valueOf(deviceID.charAt(6))
                    + String.valueOf(deviceID.charAt(8));
            String part2 = String.valueOf(reqtime.charAt(1))
                    + String.valueOf(reqtime.charAt(3))
                    + String.valueOf(reqtime.charAt(5))
                    + String.valueOf(reqtime.charAt(7))
                    + String.valueOf(reqtime.charAt(9));
            String key = encryptToSHA1(part1 + mobileType + part2);

            // The SHA-1 hex is always 40 characters, so its first 32 are kept. An empty key from
            // the catch path makes SecretKeySpec throw, so encrypting or decrypting then returns
            // "".
            return key.length() >= 32 ? key.substring(0, 32) : "";
        } catch (Exception e) {
            Log.e(TAG, "fail to getAESKey", e);
        }
        return "";
    }

    private static String getMD5(String info) throws NoSuchAlgorithmException {
        MessageDigest alga = MessageDigest.getInstance("MD5");
        alga.update(info.getBytes());

        return getString(alga.digest());
    }

    private static String getString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Adding 256 to a negative byte gives its unsigned value, the same as & 0xFF; values
            // below 16 get a leading "0".
            int v = b[i];
            if (v < 0) {
                v += 256;
            }

            if (v < 16) {
                sb.append("0");
            }

            sb.append(Integer.toHexString(v));
        }

        String rs = sb.toString();
        // The full MD5 hex is 32 characters; keeping characters 8 to 23 gives the 16-character key
        // used for 128-bit AES.
        return rs.substring(8, 24);
    }

    public static String getBsEncryptBody(String data, String deviceID, String reqtime) {
        try {
            return encryptAES(data, getAESKey(deviceID, reqtime));
        } catch (Exception e) {
            Log.e(TAG, "fail to getEncryptBody", e);
        }
        return "";
    }

    public static String getBsDecryptBody(String secData, String deviceID, String reqtime) {
        try {
            return decryptAES(secData, getAESKey(deviceID, reqtime));
        } catch (Exception e) {
            Log.e(TAG, "fail to getDecryptBody", e);
        }
        return "";
    }


    public static String getBsEncryptString(String data, String reqtime) {
        try {
            String content = data;
            String key = reqtime;
            String mobileType = Build.MODEL;
            // The key string is reqtime followed by the model, so the decrypting side needs both
            // to match exactly.
            String md5 = getMD5(key + mobileType);
            return encryptAES(content, md5);
        } catch (Exception e) {
            Log.e(TAG, "fail to getBsEncryptString", e);
        }
        return "";
    }

    public static String getBsDecryptString(String data, String reqtime) {
        try {
            String content = data;
            String key = reqtime;
            String mobileType = Build.MODEL;
            String md5 = getMD5(key + mobileType);
            return decryptAES(content, md5);
        } catch (Exception e) {
            Log.e(TAG, "fail to getBsDecryptString", e);
        }
        return "";
    }

}
