package com.brivoro.cattle.ui.activity.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * fragment公共基类
 * <p>
 * onCreateView runs initView, initData, initListener, then restoreInstance (only when rebuilt from a
 * saved state) and executeDone. lazyLoad and unlazyLoad follow the pager's visibility hint.
 */
public abstract class BaseFragment extends Fragment {

    private String title = "";
    protected Activity activity;

    /**
     * 页面标题，AdapterScrollPagerFragment 用作 page title
     */
    public String getTitle() {
        return title;
    }

    /**
     * fragment创建入口，UI的初始化从这里开始
     *
     * @param inflater           inflater
     * @param container          container
     * @param savedInstanceState savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView builds the root view first, so data and listeners can use the views it found.
        // Each hook gets true only when the fragment is rebuilt from a saved state.
        View rootView = initView(container); // 加载UI
        initData(savedInstanceState != null);   // 初始化数据
        initListener(savedInstanceState != null);   // 初始化监听事件
        if (savedInstanceState != null) {
            restoreInstance(savedInstanceState);    // 恢复数据
        }
        executeDone(savedInstanceState != null); // 完成后
        return rootView;
    }

    /**
     * 初始化view
     *
     * @param container 最外层布局
     * @return view视图
     */
    protected abstract View initView(ViewGroup container);

    /**
     * 数据相关处理
     *
     * @param isNeedReload 是否需要重新加载默认值
     */
    protected abstract void initData(boolean isNeedReload);

    /**
     * 控件监听处理
     *
     * @param isNeedReload 是否需要重新加载默认值
     */
    protected abstract void initListener(boolean isNeedReload);

    /**
     * 恢复数据
     *
     * @param savedInstanceState bundle
     */
    protected abstract void restoreInstance(Bundle savedInstanceState);

    /**
     * 完成后
     *
     * @param isNeedReload 是否需要重新加载默认值
     */
    protected abstract void executeDone(boolean isNeedReload);

    /**
     * 销毁的时候保存数据使用
     */
    @Override
    abstract public void onSaveInstanceState(Bundle outState);

    /**
     * 完成一些Fragment的初始化操作以及加载数据;
     */
    protected abstract void lazyLoad();

    /**
     * 取消 lazyLoader()执行的一些操作;
     */
    protected abstract void unlazyLoad();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the subclasses, which inflate, toast and request through it.
        this.activity = activity;
    }

    /**
     * 获取LayoutInflater对象，避免getActivity()的大量调用
     *
     * @return LayoutInflater, null before onAttach
     */
    protected LayoutInflater getLayoutInflater() {
        if (activity == null) {
            return null;
        } else {
            return activity.getLayoutInflater();
        }
    }

    /**
     * 可见性变化时回调lazyLoad()或unlazyLoad()
     *
     * @param isVisibleToUser 是否可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A pager may call this before onCreateView, so the hooks must not assume the views exist.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            lazyLoad();
        } else {
            unlazyLoad();
        }
    }
}
