/*
 * Lets the user pick a header image, either by starting the system camera or by opening a
 * single-pick photo grid, and collects the result in onActivityResult. Clicks on the two option
 * rows reach clickListener, which calls takePhoto or pickImage; both start outside activities
 * whose results return to onActivityResult. The picked paths are kept in mSelectPath, each is
 * passed to BitMapUtils.revitionImageSize, and a matching name under the SDCardUtils photo
 * directory is stored in paths_.
 */
package com.brivoro.cattle.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import cc.dagger.photopicker.PhotoPicker;
import cc.dagger.photopicker.picker.PhotoFilter;
import cc.dagger.photopicker.utils.UILImageLoader;

import com.brivoro.cattle.R;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.BitMapUtils;
import com.brivoro.cattle.utils.StringUtils;
import com.brivoro.cattle.utils.app.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class UserHeaderActivity extends BaseActivity implements ToolBarClick {

    /**
     * Base directory that onActivityResult puts in front of every picked file name when it fills
     * paths_.
     */
    private static final String path = SDCardUtils.PHOTOPATHFOM;

    /**
     * Cleared and rebuilt on each successful 201 result, so it holds only the latest selection,
     * one entry per picked path and in the same order.
     */
    private ArrayList<String> paths_ = new ArrayList<>();

    private ImageView img_header;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_header);
        setToolBar();
        img_header = (ImageView) findViewById(R.id.img_header);
        findViewById(R.id.ll_img_choose_takephoto).setOnClickListener(this);
        findViewById(R.id.ll_img_choose_album).setOnClickListener(this);

    }

    @Override
    protected void initToolBar() {
        // Back arrow and "more" icon shown, no right text; the third flag hides the right-text
        // slot, so rightTextClick is never reached from here.
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "头像", "", getResources().getDrawable(R.drawable.icon_tool_more), visible, visible, gone, visible);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {

    }


    @Override
    protected void clickListener(View v) {
        switch (v.getId()) {
            //拍照
            case R.id.ll_img_choose_takephoto:
                takePhoto();
                break;
            //从相册中选择
            case R.id.ll_img_choose_album:
                pickImage();
                break;
        }
    }

    private void pickImage() {
        // mSelectPath is reset before each launch and then passed to selectedPaths, so an earlier
        // pick is not handed back to the picker.
        mSelectPath = null;
        PhotoPicker.init(new UILImageLoader(activity), null);
        // Grid with no camera tile, no GIFs, minimum size 1 and three columns; multi mode is
        // capped at one pick, so the result list normally has a single entry.
        PhotoPicker
                .load()
                .showCamera(false)
                .filter(PhotoFilter.build().showGif(false).minSize(1))
                .gridColumns(3)
                .multi()
                .maxPickSize(1)
                .selectedPaths(mSelectPath)
                .start(activity);
    }

    /**
     * 调用拍照
     */
    private void takePhoto() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT tells the camera app to write the full image to temp.jpg at the root of
        // external storage; PHOTO_GRAPH marks this request when the result returns.
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
        startActivityForResult(openCameraIntent, PHOTO_GRAPH);
    }

    private ArrayList<String> mSelectPath;
    private static final int PHOTO_GRAPH = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with request code 201 carry the chosen paths in the "select_result" string list
        // extra.
        if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
                mSelectPath = intent.getStringArrayListExtra("select_result");
                // Each path goes through revitionImageSize; an IOException on one path is printed
                // and the loop moves on to the next path.
                for (int i = 0; i < mSelectPath.size(); i++) {
                    try {
                        BitMapUtils.revitionImageSize(mSelectPath.get(i));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                paths_.clear();
                // For every picked path p, paths_ receives path + "/" + StringUtils.getPicName(p),
                // keeping the order of mSelectPath.
                for (int i = 0; i < mSelectPath.size(); i++) {
                    String url = path + "/" + StringUtils.getPicName(mSelectPath.get(i));
                    paths_.add(url);
                }
            }
        }
        if (requestCode == PHOTO_GRAPH) {
            // Builds the same temp.jpg location that takePhoto gave the camera.
            File temp = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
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

    }


}
