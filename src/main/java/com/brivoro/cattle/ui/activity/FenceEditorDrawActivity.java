/*
 * Opens the map editor for an existing fence. initData reads a FenceCreateBean from the intent
 * extra keyed by TAG, and showIndexFragment places the matching editor fragment in map_container.
 * The toolbar offers only the back arrow, which closes the screen.
 */
package com.brivoro.cattle.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.FenceCreateBean;
import com.brivoro.cattle.ui.activity.base.BaseActivity;
import com.brivoro.cattle.ui.fragment.fence.editor.FenceCircleEditorFragment;
import com.brivoro.cattle.ui.fragment.fence.editor.FencePolygonEditorFragment;
import com.brivoro.cattle.ui.fragment.fence.editor.FenceRectEditorFragment;
import com.brivoro.cattle.ui.impl.ToolBarClick;

//栅栏编辑，画图
public class FenceEditorDrawActivity extends BaseActivity implements ToolBarClick {
    /**
     * Intent extra key under which callers pass the FenceCreateBean.
     */
    public static final String TAG = "[FenceEditorDrawActivity.class]";
    private Fragment fragment = null;
    private FenceCreateBean fenceCreateBean = null;
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fence_add_step_1);
        setToolBar();

    }

    @Override
    protected void initToolBar() {
        setBarStyle(getResources().getDrawable(R.drawable.selector_back_arrow),"编辑牧场","",
                null,visible,visible,invisible,gone);
        setToolbarClick(this);
    }

    @Override
    protected void initData() {
        // Must be read before showIndexFragment, which needs it to choose the editor.
        fenceCreateBean = (FenceCreateBean) getIntent().getSerializableExtra(TAG);
        showIndexFragment();
    }
    void showIndexFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // "Polygon" with an empty polygon_type opens the polygon editor, "Polygon" with any other
        // polygon_type opens the rectangle editor, and "Round" opens the circle editor.
        if(fenceCreateBean.type.equals("Polygon")){
            if(fenceCreateBean.polygon_type.isEmpty()){
                fragment = FencePolygonEditorFragment.newInstance(fenceCreateBean);
            }else{
                fragment = FenceRectEditorFragment.newInstance(fenceCreateBean);
            }
        }else if(fenceCreateBean.type.equals("Round")){
            fragment = FenceCircleEditorFragment.newInstance(fenceCreateBean);
        }
        // All three editor kinds are added under the same fragment tag.
        fm.beginTransaction()
                .add(R.id.map_container, fragment, "[FencePolygonEditorFragment.class]").commit();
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
}
