/*
 * Random UUID text with its hyphens removed, leaving 32 hex characters.
 */
package com.brivoro.cattle.utils;

import java.util.UUID;

public class Uuid {
    /**
     * @return uuid
     */
    public static String getId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
