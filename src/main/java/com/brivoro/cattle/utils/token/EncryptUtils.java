/*
 * Hashes strings with SHA-256 and renders the 32-byte digest as hex text.
 */
package com.brivoro.cattle.utils.token;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtils {

    /**
     * SHA-256 of the UTF-8 bytes of text, as 64 lowercase hex digits.
     */
    public static String SHA256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // b & 0xff turns a negative byte such as -1 into 255, giving "ff" instead of
                // "ffffffff".
                String hex = Integer.toHexString(b & 0xff);
                // Pads single digits: byte 0x0a gives "a" and is written as "0a", keeping exactly
                // two characters per byte.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked, since every Java platform must
            // provide SHA-256 and UTF-8.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
