/*
 * Shows a swipeable full-screen gallery of image paths received through the intent, and lets the
 * user delete the image on screen from the server. initData reads the start index, the path list
 * and the camel id, then attaches ViewPagerAdapter, which decodes each page's image as that page
 * is instantiated. currentPage is kept in step by onPageSelected and is the index that
 * rightTextClick deletes. A 204 reply removes that path, moves currentPage, refreshes the pager
 * and the "n/total" label, and finishes the screen once the list is empty.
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
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.event.EventDeleteBio;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.ZoomableImageView;
import com.brivoro.cattle.utils.loader.ImageLoader;
import com.brivoro.cattle.utils.loader.LoaderImageTask;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class PicScanActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, ToolBarClick {

    private static final String TAG = "[UserTaskScanPictureActivity1.class]";
    public static final String CURRENT_ITEM = "photo_preview_current_item";
    public static final String PHOTO_PATHS = "photo_preview_paths";
    public static final String CAMEL_ID = "photo_preview_camel";
    private PhotoViewAttacher mAttacher;
    private HackyViewPager viewPager;
    private TextView pageText;
    private ArrayList<String> paths;
    private String camel_id;
    private ViewPagerAdapter adapter;
    /**
     * Index of the page on screen; it drives the page label and picks the path sent for deletion.
     */
    private int currentPage = 0;
    private String info;
    private boolean flag = true;

    /**
     * Only the presence of this extra is checked, never its value.
     */
    public static final String NOTDELETE = "NOTDELETE";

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
                "",
                "删除",
                null,
                visible,
                visible,
                visible,
                gone);
        setToolbarClick(this);
        rl_header.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    @Override
    protected void initData() {
        // Without CURRENT_ITEM the pager opens on the first image; paths must be non-null, since
        // its size is read for the label a few lines below.
        currentPage = getIntent().getIntExtra(CURRENT_ITEM, 0);
        paths = getIntent().getStringArrayListExtra(PHOTO_PATHS);
        camel_id = getIntent().getStringExtra(CAMEL_ID);
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.setOnPageChangeListener(this);
        viewPager.setEnabled(false);
        // The label is 1-based: index 0 of 4 images shows "1/4".
        pageText.setText((currentPage + 1) + "/" + paths.size());

        // Rebuilds the bar exactly as initToolBar does, except that the seventh visibility
        // argument becomes gone; a caller changes the bar this way by passing NOTDELETE.
        if (getIntent().hasExtra(NOTDELETE)) {
            setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),
                    "",
                    "删除",
                    null,
                    visible,
                    visible,
                    gone,
                    gone);
        }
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
        // The path string at the visible index doubles as the image id in the delete URL; the
        // request carries the app token in the X-Druid-Authentication header, and deleteListener
        // handles the reply.
        String id = paths.get(currentPage);
        String url = HttpServer.DeleteIMGFile(camel_id, id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.DELETE);
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(this, 0, request, deleteListener, true, true);
    }

    @Override
    protected void clickListener(View v) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps currentPage in step with swipes, so the next delete targets the image the user
        // sees.
        pageText.setText((position + 1) + "/" + paths.size());
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    public class ViewPagerAdapter extends PagerAdapter {

        /**
         * Number of getItemPosition calls that should still answer POSITION_NONE after the last
         * notifyDataSetChanged.
         */
        private int mChildCount = 0;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Bitmap bitmap = null;
            // The path is resolved by LoaderImageTask and stored in the activity-wide info field,
            // so info holds the path of whichever page was instantiated most recently.
            info = LoaderImageTask.getImagePath(paths.get(position));
            boolean isFailed = false;
            try {
                // Decodes a sampled-down bitmap with 500 as the size argument; any exception falls
                // back to the icon_logo_top drawable, so the page still shows something.
                bitmap = ImageLoader.decodeSampledBitmapFromResource(info, 500);
            } catch (Exception e) {
                isFailed = true;
                e.printStackTrace();
            }

            if (isFailed) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_logo_top);
            }

            View view = LayoutInflater.from(activity).inflate(R.layout.img_layout, null);
            ZoomableImageView onlyImageView = (ZoomableImageView) view.findViewById(R.id.image_view);
            onlyImageView.setImageBitmap(bitmap);
            // Each new page replaces mAttacher, so the field refers to the attacher of the last
            // page built.
            mAttacher = new PhotoViewAttacher(onlyImageView);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public void notifyDataSetChanged() {
            // Snapshots the new count before the superclass makes the pager query getItemPosition
            // for its pages.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Force every page to be recreated after a data change
            if (mChildCount > 0) {
                // Example: after a delete leaves 2 images, the next two calls answer
                // POSITION_NONE, so both pages are destroyed and rebuilt from paths; later calls
                // fall back to the default answer.
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }
    }

    HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // A 200 reply to a HEAD request is ignored; only a 204 changes the gallery.
            int responseCode = response.getHeaders().getResponseCode();

            if (responseCode == 200) {
                if (RequestMethod.HEAD == response.request().getRequestMethod()) {
                    return;
                }
            } else if (responseCode == 204) {             // 资源删除成功。

                // index keeps the removed slot while currentPage moves to the image shown
                // afterwards. Example with 3 images: deleting index 2 (the last) moves to index 1
                // and shows "2/2"; deleting index 1 (a middle one) moves to index 0 and shows
                // "1/2"; deleting index 0 stays at 0, now the former second image, and shows
                // "1/2".
                int index = currentPage;
                if (currentPage != 0) {
                    if (currentPage == (paths.size() - 1)) {
                        currentPage = currentPage - 1;
                    } else if (currentPage > 0 && currentPage < (paths.size() - 1)) {
                        currentPage = currentPage - 1;
                    }
                }

                // EventDeleteBio is posted before the local list changes, so subscribers hear of
                // the removal first.
                EventBus.getDefault().post(new EventDeleteBio());

                paths.remove(index);
                adapter.notifyDataSetChanged();

                // Deleting the only remaining image closes the gallery.
                if (paths.size() == 0) {
                    finish();
                }

                // The second notifyDataSetChanged runs after the pager has been moved to the new
                // current page and the label updated.
                viewPager.setCurrentItem(currentPage);
                pageText.setText((currentPage + 1) + "/" + paths.size());
                adapter.notifyDataSetChanged();

            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
            int responseCode = response.getHeaders().getResponseCode();
            if (responseCode == 201) {
            }
        }
    };
}
