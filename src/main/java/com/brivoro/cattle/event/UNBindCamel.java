package com.brivoro.cattle.event;

import java.io.Serializable;

/**
 * 取消绑定骆驼
 */
public class UNBindCamel implements Serializable {

}
