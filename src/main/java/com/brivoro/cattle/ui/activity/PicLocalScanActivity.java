/*
 * Shows local images full screen in a pager and lets the user delete the one on view. Callers pass
 * a list of file paths under PHOTO_PATHS and a start index under CURRENT_ITEM. The inner adapter
 * decodes each path into a zoomable image and falls back to the app logo when decoding throws.
 * Deleting posts an EventDeleteBio with the path through EventBus, drops it from paths, clamps
 * currentPage and rebuilds the pages; onPageSelected keeps currentPage on the page being shown.
 */
package com.brivoro.cattle.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.dagger.photopicker.photoview.PhotoViewAttacher;
import cc.dagger.photopicker.view.HackyViewPager;

import com.brivoro.cattle.R;
import com.brivoro.cattle.event.EventDeleteBio;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.ZoomableImageView;
import com.brivoro.cattle.utils.loader.ImageLoader;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * 本地查看图片
 */

public class PicLocalScanActivity extends BaseActivity implements ViewPager.OnPageChangeListener, ToolBarClick {

    private static final String TAG = "[UserTaskScanPictureActivity1.class]";
    /**
     * Intent extra keys for callers; the PHOTO_PATHS list must be non-null, since its size is read
     * as soon as the data loads.
     */
    public static final String PHOTO_PATHS = "photo_preview_paths";
    public static final String CURRENT_ITEM = "photo_preview_current_item";
    private String info;
    private TextView pageText;
    /**
     * Index of the image on view, used by the delete action and the page counter.
     */
    private int currentPage = 0;
    private ArrayList<String> paths;
    private PhotoViewAttacher mAttacher;
    private HackyViewPager viewPager;
    private boolean flag = true;

    private ViewPagerAdapter adapter;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_scan_imgs);
        pageText = (TextView) findViewById(R.id.page_text);
        viewPager = (HackyViewPager) findViewById(R.id.view_pager);
        setToolBar();
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                "", "删除", null, visible, visible, visible, gone);
        setToolbarClick(this);
        rl_header.setBackgroundColor(getResources().getColor(R.color.transparent));
    }


    @Override
    protected void initData() {
        // Starts at index 0 when no CURRENT_ITEM extra is sent.
        currentPage = getIntent().getIntExtra(CURRENT_ITEM, 0);
        paths = getIntent().getStringArrayListExtra(PHOTO_PATHS);
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setOnPageChangeListener(this);
        viewPager.setEnabled(false);
        // The counter is 1-based: index 0 of 5 images shows 1/5.
        pageText.setText((currentPage + 1) + "/" + paths.size());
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
        //删除
        EventDeleteBio eventDeleteBio = new EventDeleteBio();
        // The path is posted before it is removed, so listeners receive the name of the image
        // being deleted.
        eventDeleteBio.name = paths.get(currentPage);
        EventBus.getDefault().post(eventDeleteBio);
        paths.remove(currentPage);
        // Example: with 3 images on index 2, removal leaves 2, so 2 > 1 and currentPage drops to
        // 1, showing 2/2; deleting the last remaining image keeps index 0.
        if (currentPage > paths.size() - 1 && currentPage > 0) {
            currentPage--;
        }
        // Pages are rebuilt from the shortened list.
        adapter.notifyDataSetChanged();
        // The screen closes once no images are left.
        if (paths.size() == 0) {
            finish();
        }
        viewPager.setCurrentItem(currentPage);
        pageText.setText((currentPage + 1) + "/" + paths.size());
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Kept in step with swipes so that rightTextClick removes the image now shown.
        pageText.setText(i + 1 + "/" + paths.size());
        currentPage = i;
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public class ViewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // info holds the path of the most recently built page, which can be a neighbour of the
            // visible one, since the pager also builds adjacent pages.
            info = paths.get(position);
            Bitmap bitmap = null;
            // This local flag hides the field of the same name and only marks a failed decode.
            boolean flag = false;
            try {
                // Any exception from ImageLoader's sampled decode, called here with 500, leads to
                // the logo drawable below.
                bitmap = ImageLoader.decodeSampledBitmapFromResource(info, 500);
            } catch (Exception ex) {
                ex.printStackTrace();
                flag = true;
            }
            if (flag) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo_top);
            }
            View view = LayoutInflater.from(activity).inflate(R.layout.img_layout, null);
            ZoomableImageView onlyImageView = (ZoomableImageView) view.findViewById(R.id.image_view);
            onlyImageView.setImageBitmap(bitmap);
            // mAttacher keeps only the attacher of the last page built.
            mAttacher = new PhotoViewAttacher(onlyImageView);
            // The page view is added to the container and returned as its own key, which
            // isViewFromObject matches by identity.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            // Reads the live list, so each removal lowers the count the pager sees.
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after a remove, so no page keeps the removed image
            return POSITION_NONE;
        }

    }

}
