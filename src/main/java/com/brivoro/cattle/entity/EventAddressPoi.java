/*
 * Serializable wrapper around one CustomPoiItem reference, null until assigned.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class EventAddressPoi implements Serializable {
	public CustomPoiItem poi;
}
