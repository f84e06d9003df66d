package com.brivoro.cattle.ui.impl;

/**
 * ToolBar Click
 */
public interface ToolBarClick {

    /**
     * left Img Click
     */
    void leftImgClick();

    /**
     * right Img Click
     */
    void rightImgClick();

    /**
     * right Text Click
     */
    void rightTextClick();
}
