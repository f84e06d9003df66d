/*
 * Serializable holder of one list of id strings, empty at creation.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IDS implements Serializable {
	public List<String> id = new ArrayList<>(); //设备ids
}
