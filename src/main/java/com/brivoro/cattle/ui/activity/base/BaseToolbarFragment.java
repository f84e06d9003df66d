/*
 * Abstract fragment that adds a header bar to BaseFragment. onViewCreated finds rl_header, hides
 * it and calls initToolBar, where a subclass can call setBarStyle to show the bar and fill in its
 * back icon, title, right icon and right text. Clicks on those views go to onClick, which calls
 * the matching ToolBarClick method if a callback is set and then always calls clickListener. Most
 * lifecycle hooks get empty defaults, so subclasses override only what they need.
 */
package com.brivoro.cattle.ui.activity.base;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.T;

/**
 * fragment公共基类
 */
public abstract class BaseToolbarFragment extends BaseFragment implements View.OnClickListener {
    /**
     * 显示
     */
    protected int visible = View.VISIBLE;
    /**
     * 隐藏
     */
    protected int gone = View.GONE;
    /**
     * 不可见但占位
     */
    protected int invisible = View.INVISIBLE;
    /**
     * The root view saved in onViewCreated; setBarStyle and onHiddenChanged use it, so both need
     * the view to exist.
     */
    private View mView;
    protected RelativeLayout rl_header;
    /**
     * Null until setBarStyle runs, so the right-text setters do nothing if called before it.
     */
    private TextView tv_right=null;

    public interface ToggleDrawerCallBack {
        /**
         * 开启侧滑菜单
         */
        void openDrawer();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the options menu; onOptionsItemSelected only defers to
        // the superclass.
        setHasOptionsMenu(true);
    }

    /**
     * 初始化view
     *
     * @param container 最外层布局
     * @return view视图
     */
    @Override
    protected View initView(ViewGroup container)
    {
        return null;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;
        //找到view
        rl_header = (RelativeLayout) mView.findViewById(R.id.rl_header);
        // Every layout used here must contain rl_header; it starts hidden and only setBarStyle
        // makes it visible.
        rl_header.setVisibility(gone);
        //初始化toolbar
        initToolBar();
    }

    /**
     * 初始化toolbar
     * <p>
     */
    protected abstract void initToolBar();

    /**
     * 设置bar样式
     */
    protected void setBarStyle(Drawable back_drawable, String content,String right_content, Drawable right_drawable,
                               int back_show, int content_show,int content_show_right, int right_show) {
        // Each *_show argument takes the visible, gone or invisible field. For example,
        // back_show=visible and right_show=gone shows the arrow and hides the right image. All
        // three clickable views get this fragment as their listener.
        rl_header.setBackgroundColor(activity.getResources().getColor(R.color.text_black_32));
        rl_header.setVisibility(visible);
        //返回键
        ImageView img_back = (ImageView) mView.findViewById(R.id.img_arrow);
        img_back.setImageDrawable(back_drawable);
        img_back.setOnClickListener(this);
        img_back.setVisibility(back_show);
        //内容
        TextView tv_content = (TextView) mView.findViewById(R.id.tv_title);
        tv_content.setText(content);
        tv_content.setVisibility(content_show);
        //右侧图片
        ImageView img_right = (ImageView) mView.findViewById(R.id.img_right);
        img_right.setImageDrawable(right_drawable);
        img_right.setOnClickListener(this);
        img_right.setVisibility(right_show);
        //右侧文字
        tv_right = (TextView) mView.findViewById(R.id.tv_right);
        tv_right.setText(right_content);
        tv_right.setOnClickListener(this);
        tv_right.setVisibility(content_show_right);
    }
    /**
     * 设置右侧文字颜色
     */
    protected void setRightTextColor(int colorid) {
    	if(tv_right!=null){
    		// colorid is passed straight to setTextColor, so it must be a color value, not a
    		// resource id.
    		tv_right.setTextColor(colorid);
    	}
    }
    /**
     * 设置右侧文字图片
     */
    protected void setRightTextImage(int id) {
    	if(tv_right!=null){
            Drawable drawable = activity.getResources().getDrawable(id);
            // setCompoundDrawables draws only a drawable with bounds, so the drawable is sized to
            // its minimum width and height and placed to the right of the text with 10 px padding.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    		tv_right.setCompoundDrawables(null, null, drawable, null);
    		tv_right.setCompoundDrawablePadding(10);
    	}
    }

    private ToolBarClick toolBarClick;

    /**
     * 设置回调
     *
     * @param toolbarClick click
     */
    protected void setToolbarClick(ToolBarClick toolbarClick) {
        toolBarClick = toolbarClick;
    }

    @Override
    public void onClick(View v) {
        // Views other than the three header ids skip the callback step but still reach
        // clickListener.
        switch (v.getId()) {
            case R.id.img_arrow:
                if (toolBarClick != null) {
                    toolBarClick.leftImgClick();
                }
                break;
            case R.id.img_right:
                if (toolBarClick != null) {
                    toolBarClick.rightImgClick();
                }
                break;
            case R.id.tv_right:
                if (toolBarClick != null) {
                    toolBarClick.rightTextClick();
                }
                break;
        }
        clickListener(v);
    }

    /**
     * 控件监听处理
     *
     * @param view 监听点击事件
     */
    protected abstract void clickListener(View view);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing; the header title is set through setBarStyle.
     */
    protected void setTitle(CharSequence title) {

    }

    /**
     * 数据相关处理
     * <p/>
     * 数据初始化，数据加载等动作
     *
     * @param isNeedReload 是否需要重新加载默认值
     */
    protected void initData(boolean isNeedReload){}

    /**
     * 控件监听处理
     *
     * @param isNeedReload 是否需要重新加载默认值
     */
    protected void initListener(boolean isNeedReload) {

    }

    /**
     * 恢复数据
     *
     * @param savedInstanceState bundle
     */
    protected void restoreInstance(Bundle savedInstanceState) {

    }

    /**
     * 完成后
     *
     * @param isNeedReload 是否需要重新加载默认值
     */
    protected void executeDone(boolean isNeedReload) {

    }

    /**
     * 销毁的时候保存数据使用
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * 完成一些Fragment的初始化操作以及加载数据;
     */
    protected void lazyLoad() {

    }

    /**
     * 取消 lazyLoader()执行的一些操作;
     */
    protected void unlazyLoad() {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Turns fitsSystemWindows off while hidden and on while shown. On API 20 and above,
        // requestApplyInsets re-sends the window insets so the change takes effect without a new
        // layout pass.
        if (mView != null)
        {
            if (hidden)
            {
                mView.setFitsSystemWindows(false);
            } else
            {
                mView.setFitsSystemWindows(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            {
                mView.requestApplyInsets();
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Toast错误提示信息
     */
    protected void toastError(String msg) {
        T.centerErrorToast(activity, msg);
    }
}
