/*
 * Callback that returns entered data as an untyped object.
 */
package com.brivoro.cattle.ui.widgets.dialog;

public interface IClickListener
{
    /**
     * 输入的返回数据
     */
    public void onClick(Object obj);
}
