/*
 * Toolbar fragment base that passes each lifecycle, toolbar, click, state and loading hook it
 * overrides straight to BaseToolbarFragment with the same arguments, so it behaves like the
 * parent. Two hooks differ: initToolBar and clickListener have empty bodies. As a result, it sets
 * no bar style or toolbar click handler, and clicks that reach clickListener do nothing unless a
 * subclass overrides them.
 */
package com.brivoro.cattle.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brivoro.cattle.ui.activity.base.BaseToolbarFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;

public class BaseChartFragment extends BaseToolbarFragment {


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected View initView(ViewGroup container) {
        // This returns the parent's view unchanged, so a subclass that needs its own layout must
        // override initView.
        return super.initView(container);
    }


    /**
     * Because this body is empty, no bar style or ToolBarClick is set up here, unlike screens that
     * call setBarStyle and setToolbarClick in this hook.
     */
    @Override
    protected void initToolBar() {
        
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
    }



    /**
     * The four int arguments are visibility values for the left icon, title, right text and right
     * icon, in that order. Callers pass visible, invisible or gone.
     */
    @Override
    protected  void setBarStyle(Drawable left_drawable, String content, String right_content,
                                      Drawable right_drawable, int left_drawable_b, int content_b,
                                      int right_conten_b, int right_drawable_b){
        super.setBarStyle(left_drawable, content, right_content, 
                right_drawable, left_drawable_b, content_b, 
                right_conten_b, right_drawable_b);
    }



    @Override
    protected  void setToolbarClick(ToolBarClick toolbarClick){
        super.setToolbarClick(toolbarClick);
    }



    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Empty, so any click passed to this hook is ignored.
     */
    @Override
    protected void clickListener(View v) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    @Override
    protected void initData(boolean hasRestoreInstance) {
        super.initData(hasRestoreInstance);
    }

    @Override
    protected void initListener(boolean hasRestoreInstance) {
        super.initListener(hasRestoreInstance);
    }

    @Override
    protected void restoreInstance(Bundle savedInstanceState) {
        super.restoreInstance(savedInstanceState);
    }



    @Override
    protected void executeDone(boolean hasSavedInstance) {
        super.executeDone(hasSavedInstance);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    /**
     * Both loading hooks delegate unchanged, so the parent's lazy loading behaviour is kept for
     * subclasses.
     */
    @Override
    protected void lazyLoad() {
        super.lazyLoad();
    }

    @Override
    protected void unlazyLoad() {
        super.unlazyLoad();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    protected void toastError(String msg) {
        super.toastError(msg);
    }
}
