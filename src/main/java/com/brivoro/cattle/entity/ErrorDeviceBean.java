/*
 * Serializable class with no fields or methods; an instance carries only its type.
 */
package com.brivoro.cattle.entity;

import java.io.Serializable;

public class ErrorDeviceBean implements Serializable {
}
