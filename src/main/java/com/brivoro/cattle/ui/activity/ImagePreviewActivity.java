/*
 * Shows full-screen zoomable previews of image files in a ViewPager. initData reads the path list
 * and the start page from the intent extras, falls back to an empty list when none is given, and
 * sets the page counter. onPageSelected keeps the counter current as the user swipes.
 * PreviewAdapter decodes each file when its page is built and removes the page view when the pager
 * drops it.
 */
package com.brivoro.cattle.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.ZoomableImageView;
import com.brivoro.cattle.utils.loader.ImageLoader;

import java.util.ArrayList;

/**
 * 图片预览: the image files named in the extras, one page each, starting at the given page, with
 * the page number in the title. A path that is no readable image shows the app logo instead.
 */
public class ImagePreviewActivity extends BaseActivity implements ViewPager.OnPageChangeListener, ToolBarClick {

    /**
     * Extra keys: a String ArrayList of file paths, and an int start page that defaults to 0.
     */
    public static final String PHOTO_PATHS = "photo_preview_paths";
    public static final String CURRENT_ITEM = "photo_preview_current_item";

    private ViewPager viewPager;
    private TextView tv_page;
    /**
     * Never null after initData, so getCount and showPage can call size() on it.
     */
    private ArrayList<String> paths;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_image_preview);
        setToolBar();
        tv_page = (TextView) findViewById(R.id.tv_page);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "图片预览", "", null, visible, visible, invisible, gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        paths = getIntent().getStringArrayListExtra(PHOTO_PATHS);
        if (paths == null) {
            paths = new ArrayList<>();
        }
        int currentItem = getIntent().getIntExtra(CURRENT_ITEM, 0);
        // The adapter is set only after paths is filled, since getCount reads it.
        viewPager.setAdapter(new PreviewAdapter());
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(currentItem);
        // The pager clamps a start page beyond the last one, so the counter takes getCurrentItem,
        // not the extra; e.g. start 5 with 3 paths shows "3/3".
        showPage(viewPager.getCurrentItem());
    }

    private void showPage(int position) {
        // The counter is 1-based, so the first of 3 shows "1/3"; an empty list shows "0/0".
        tv_page.setText((paths.isEmpty() ? 0 : position + 1) + "/" + paths.size());
    }

    @Override
    protected void clickListener(View v) {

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

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        showPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private class PreviewAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Bitmap bitmap;
            try {
                bitmap = ImageLoader.decodeSampledBitmapFromResource(paths.get(position), 500);
            } catch (Exception e) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo_top);
            }
            // Each page gets a new ZoomableImageView that fills the container. It is both the
            // page's view and the key object returned to the pager, which isViewFromObject relies
            // on.
            ZoomableImageView imageView = new ZoomableImageView(activity);
            imageView.setImageBitmap(bitmap);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view added in instantiateItem; the object is that same view.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
