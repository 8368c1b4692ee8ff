/*
 * Computes a string's MD5 digest as lower-case hex, turning any failure into null rather than an
 * exception.
 */
package com.ss.android.common.util;

import java.security.MessageDigest;

public class DigestUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, or null for null.
     */
    public static String md5Hex(String s) {
        if (s == null)
            return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
