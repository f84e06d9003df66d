/*
 * Callback with a single method for reporting a close event.
 */
package com.brivoro.cattle.ui.widgets.dialog.vp;

public interface ICloseListener {
    /**
     * 关闭事件
     */
    void close();
}
