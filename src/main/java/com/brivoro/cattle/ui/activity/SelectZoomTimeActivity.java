/*
 * Lists the zone entries from ShareConfig.ZoomTime.getZooms() and records the one the user taps.
 * The tapped entry's tip and value are stored on CamelApp.mInstance, an EventZoom is posted on the
 * default EventBus, and the screen closes.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.ZoomTimeBean;
import com.brivoro.cattle.event.EventZoom;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.adapter.AdapterTimeZoom;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.utils.config.ShareConfig;
import com.elbelix.library.StatusBarUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SelectZoomTimeActivity extends BaseActivity implements ToolBarClick {

    private ListView listView;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_zoom_time_selector);
        setToolBar();

        listView = (ListView) this.findViewById(R.id.listView);
    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow), "选择时区", "",
                null, visible, visible, invisible, gone);
        setToolbarClick(this);

        // Sets the status bar colour after the toolbar is built.
        StatusBarUtil.setColor(this,getResources().getColor(R.color.text_black_32),0);
    }

    @Override
    protected void initData() {
        // The list is rebuilt from ShareConfig each time initData runs.
        ArrayList<ZoomTimeBean> beans = ShareConfig.ZoomTime.getZooms();

        final AdapterTimeZoom adapter = new AdapterTimeZoom(activity, beans);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ZoomTimeBean zoomTimeBean = (ZoomTimeBean) parent.getItemAtPosition(position);

                // Both fields are written before the event is posted, so subscribers that read
                // them from CamelApp see the new choice.
                CamelApp.mInstance.setZoomTips(zoomTimeBean.tip);
                CamelApp.mInstance.setZoomValues(zoomTimeBean.value);

                EventBus.getDefault().post(new EventZoom());
                finish();
            }
        });
    }

    @Override
    protected void clickListener(View v) {

    }

    @Override
    public void leftImgClick() {
        // Leaving with the back arrow changes nothing and posts no EventZoom.
        finish();
    }

    @Override
    public void rightImgClick() {

    }

    @Override
    public void rightTextClick() {

    }
}
