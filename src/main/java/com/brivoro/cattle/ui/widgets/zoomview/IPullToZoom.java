package com.brivoro.cattle.ui.widgets.zoomview;

import android.content.res.TypedArray;
import android.view.View;

/**
 * 下拉顶部缩放接口
 *
 */
public interface IPullToZoom<T extends View> {

    /**
     * 返回可拉伸的View
     */
    View getZoomView();

    /**
     * 返回列表的HeadView
     */
    View getHeaderView();

    /**
     * 返回需要显示的Content View
     */
    T getPullRootView();
    /**
     * 是否在类似crop头部控件缩放的时候，使用视差控制
     *
     * @return 返回是否使用视差
     */
    boolean isParallax();

    /**
     * 是否在缩放
     */
    boolean isZooming();

    /**
     * 是否下拉缩放within a PullToRefresh Library，如果不隐藏这个View的话
     * 是无法拉伸的
     */
    boolean isHideHeader();

    /**
     * 是否启用PullToZoom功能
     */
    boolean isPullToZoomEnabled();

    /**
     * 处理TypedArray属性
     *
     * @param typedArray 对应的typedArray
     */
    void handleStyledAttributes(TypedArray typedArray);

}
