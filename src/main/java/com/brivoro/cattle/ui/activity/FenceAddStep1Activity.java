/*
 * Hosts the map container for drawing a fence and lets the user pick the shape through dialogs.
 * initData turns on edit mode when the launching intent carries the TAG extra, then opens
 * PopFenceCreateStep1. That dialog's callbacks add a rectangle or circle fragment, or open
 * PopFenceCreatePolygon, whose callbacks add one of four polygon fragments. Every fragment is
 * built with isEditorFence, and cancelling either dialog closes the activity.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.activity.base.BaseBundleMapFragment;
import com.brivoro.cattle.ui.fragment.fence.create.FenceCircleFragment;
import com.brivoro.cattle.ui.fragment.fence.create.FenceRectangleFragment;
import com.brivoro.cattle.ui.fragment.fence.create.polygon.FencePolygonCehuiFragment;
import com.brivoro.cattle.ui.fragment.fence.create.polygon.FencePolygonHandFragment;
import com.brivoro.cattle.ui.fragment.fence.create.polygon.FencePolygonJingqueFragment;
import com.brivoro.cattle.ui.fragment.fence.create.polygon.FencePolygonPaomaFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.PopFenceCreatePolygon;
import com.brivoro.cattle.ui.widgets.dialog.PopFenceCreateStep1;

public class FenceAddStep1Activity extends BaseActivity implements ToolBarClick,
        PopFenceCreateStep1.IPopFenceCreateStep1,
        PopFenceCreatePolygon.IPopFenceCreatePolygon,
        BaseBundleMapFragment.IDialogShowModle {

    /**
     * Used as the intent extra key; only its presence is checked, never its value.
     */
    public static final String TAG = "[FenceAddStep1Activity.class]";

    /**
     * Refers to the drawing fragment added most recently.
     */
    private Fragment fragment = null;

    /**
     * True when the intent carries the TAG extra; passed unchanged to every fragment's
     * newInstance.
     */
    public boolean isEditorFence = false;
    /**
     * Public message about the three-point minimum for a polygon, kept here as a shared constant.
     */
    public static final String FENCE_NEED_PONTS_3 = "创建多边形牧场，请至少添加3个点";

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_add_step_1);
        setToolBar();
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "绘制牧场", "", null,
                visible, visible, invisible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Must run before showMainModle, because the dialog callbacks read isEditorFence when they
        // build fragments.
        if (getIntent().hasExtra(FenceAddStep1Activity.TAG)) {
            isEditorFence = true;
        }
        showMainModle();
    }

    @Override
    protected void clickListener(View view) {
    }

    @Override
    public void leftImgClick() {
        finish();
    }

    @Override
    public void rightImgClick() {
    }

    @Override
    public void rightTextClick() {
    }

    /**
     * Also the IDialogShowModle entry point, so the shape dialog can be shown again from outside
     * initData.
     */
    @Override
    public void showMainModle() {
        PopFenceCreateStep1
                .createDialog(activity)
                .initView(FenceAddStep1Activity.this)
                .show();
    }

    @Override
    public void showPolygonModle() {
        PopFenceCreatePolygon.createDialog(activity)
                .initView(FenceAddStep1Activity.this)
                .show();
    }

    /**
     * Backing out of the first dialog leaves the activity entirely, since no shape has been
     * chosen.
     */
    @Override
    public void cancleStep1() {
        finish();
    }

    @Override
    public void createPolygon() {
        showPolygonModle();
    }

    @Override
    public void createRectangle() {
        FragmentManager fm = getSupportFragmentManager();
        // Uses add, not replace, so the new fragment sits on top of anything already in
        // map_container; the tag names the fragment class.
        fragment = FenceRectangleFragment.newInstance(isEditorFence);
        fm.beginTransaction()
                .add(R.id.map_container, fragment, "[FenceRectangleFragment.class]")
                .commit();
    }

    @Override
    public void createCircle() {
        FragmentManager fm = getSupportFragmentManager();
        fragment = FenceCircleFragment.newInstance(isEditorFence);
        fm.beginTransaction()
                .add(R.id.map_container, fragment, "[FenceCircleFragment.class]")
                .commit();
    }

    // 多边形模式
    @Override
    public void canclePolygon() {
        finish();
    }

    @Override
    public void createHand() {
        FragmentManager fm = getSupportFragmentManager();
        fragment = FencePolygonHandFragment.newInstance(isEditorFence);
        fm.beginTransaction()
                .add(R.id.map_container, fragment, "[FencePolygonHandFragment.class]")
                .commit();
    }

    @Override
    public void createPaoma() {
        FragmentManager fm = getSupportFragmentManager();
        fragment = FencePolygonPaomaFragment.newInstance(isEditorFence);
        fm.beginTransaction()
                .add(R.id.map_container, fragment, "[FencePolygonPaomaFragment.class]")
                .commit();
    }

    @Override
    public void createChehui() {
        FragmentManager fm = getSupportFragmentManager();
        fragment = FencePolygonCehuiFragment.newInstance(isEditorFence);
        fm.beginTransaction()
                .add(R.id.map_container, fragment, "[FencePolygonCehuiFragment.class]")
                .commit();
    }

    @Override
    public void createJingque() {
        FragmentManager fm = getSupportFragmentManager();
        fragment = FencePolygonJingqueFragment.newInstance(isEditorFence);
        fm.beginTransaction()
                .add(R.id.map_container, fragment, "[FencePolygonJingqueFragment.class]")
                .commit();
    }

}
