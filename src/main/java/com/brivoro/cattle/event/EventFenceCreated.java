/*
 * Serializable type without fields, carrying nothing besides its class identity.
 */
package com.brivoro.cattle.event;

import java.io.Serializable;

public class EventFenceCreated implements Serializable {

}
