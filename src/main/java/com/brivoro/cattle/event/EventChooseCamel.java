/*
 * Serializable holder whose public bioBean field carries one BioBean, null until assigned.
 */
package com.brivoro.cattle.event;

import com.brivoro.cattle.entity.BioBean;

import java.io.Serializable;

public class EventChooseCamel implements Serializable {
    public BioBean bioBean;
}
