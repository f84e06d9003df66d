/*
 * Message what codes for location results posted by LeaLocationManager.
 */
package com.brarolio.leaander.location;

public class LocationAction {
    final public static int LocationSuccess = 1;
    final public static int LocationFailed = 0;
}
