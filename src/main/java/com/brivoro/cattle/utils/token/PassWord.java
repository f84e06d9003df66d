/*
 * Derives a password by hashing userId and dicNameCode joined with fixed text through
 * EncryptUtils.SHA256.
 */
package com.brivoro.cattle.utils.token;

public class PassWord {
    public static String getPassword(String userId, String dicNameCode) {
        String password = userId + " + SALT_PLACEHOLDER_1 + " + dicNameCode + " + SALT_PLACEHOLDER_2";
        return EncryptUtils.SHA256(password);
    }

}
