/*
 * Shows the offline map folder and how many files lie under it, with their total size. initData
 * takes the folder from OffLineMapUtils, which creates it if it is missing, then walks it
 * recursively with sum and writes both results into the two text views. Those views are looked up
 * in initView, so initView must have run before initData.
 */
package com.brivoro.cattle.map.offline;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.map.utils.OffLineMapUtils;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.elbelix.library.StatusBarUtil;

import java.io.File;

/**
 * 离线地图: shows where the map keeps its offline data and how much of it is on the phone
 * (the files under that folder and their size).
 */
public class OfflineMapActivity extends BaseActivity implements ToolBarClick {

    private TextView tv_offline_dir;
    private TextView tv_offline_state;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_offline_map);
        setToolBar();
        tv_offline_dir = (TextView) findViewById(R.id.tv_offline_dir);
        tv_offline_state = (TextView) findViewById(R.id.tv_offline_state);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "离线地图", "", null, visible, visible, invisible, gone);
        setToolbarClick(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }

    @Override
    protected void initData() {
        String dir = OffLineMapUtils.getSdCacheDir(activity);
        tv_offline_dir.setText(dir);
        // This is a shared accumulator: sum adds into it at every level of the recursion, so both
        // slots must start at zero.
        long[] countAndSize = new long[2];
        sum(new File(dir), countAndSize);
        // If there are no files, even when empty subfolders exist, the no-data text is shown.
        if (countAndSize[0] == 0) {
            tv_offline_state.setText("暂无离线地图数据");
        } else {
            // For example, 3 files totalling 5242880 bytes give 5242880 / 1024 / 1024 = 5.0, shown
            // as "已下载 3 个文件，共 5.0 MB".
            tv_offline_state.setText("已下载 " + countAndSize[0] + " 个文件，共 "
                    + String.format("%.1f", countAndSize[1] / 1024f / 1024f) + " MB");
        }
    }

    /**
     * Adds the files under dir to countAndSize: [0] the number, [1] the bytes.
     */
    private void sum(File dir, long[] countAndSize) {
        File[] files = dir.listFiles();
        // listFiles gives null for a path that is not a readable folder, which then adds nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Folders are not counted themselves; only the files inside them at any depth are.
            if (file.isDirectory()) {
                sum(file, countAndSize);
            } else {
                countAndSize[0]++;
                countAndSize[1] += file.length();
            }
        }
    }

    @Override
    protected void clickListener(View v) {

    }

    @Override
    public void leftImgClick() {
        // The toolbar's back arrow closes the screen.
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }
}
