/*
 * Shows a small popup near a given view at the bottom-left of the window. The popup lists the
 * user's points of interest loaded from the server: a 家 entry comes first, then the user's other
 * saved places. createDialog must run first, because it sets the static dialog and context that
 * setContent and the click handlers read. setContent then binds the views, builds the adapter and
 * starts the fetch, and show plays an enter animation. Tapping a row passes that entry to the
 * ILoveAddressDialog callback and closes the popup; editor mode lets rows be deleted with a DELETE
 * request or opens the address screen.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.AddressLoveFenceBean;
import com.brivoro.cattle.entity.V2UserInfoBean;
import com.brivoro.cattle.http.CallServer;
import com.brivoro.cattle.http.HttpListener;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.ui.activity.AddressAddActivity;
import com.brivoro.cattle.ui.activity.AddressHomeActivity;
import com.brivoro.cattle.ui.adapter.recycle.AdapterAddressLoveFence;
import com.brivoro.cattle.ui.adapter.recycle.OnItemClickListener;
import com.brivoro.cattle.utils.JSONUtils;
import com.brivoro.cattle.utils.T;
import com.brivoro.cattle.utils.app.ScreenUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 兴趣点选择弹窗
 */
public class LoveAddressDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, View.OnClickListener, AdapterAddressLoveFence.IAdapterAddressLoveFence, OnItemClickListener {
    private RecyclerView recyclerView = null;
    /**
     * Created in setContent; setEditorView and both HTTP listeners use it, so none of them may run
     * before setContent.
     */
    private AdapterAddressLoveFence adapter;
    /**
     * Shared by all instances and replaced on each createDialog call, so setContent, stop and
     * onItemClick act on the dialog created most recently.
     */
    private static LoveAddressDialog dialog = null;
    /**
     * Also static and overwritten by createDialog; it starts the other screens, supplies resources
     * and shows the toast.
     */
    private static Activity context;
    /**
     * Receives the tapped entry, and is notified after a deletion succeeds.
     */
    private ILoveAddressDialog iLoveAddressDialog;
    private LinearLayout ll_address_menu;
    private LinearLayout ll_address_menu_editor;

    // 播放动画的容器
    View mAnimaView;

    public LoveAddressDialog(Context context) {
        super(context);
    }

    public LoveAddressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * With BOTTOM|LEFT gravity, lp.x is an offset from the left edge and lp.y an offset up from
     * the bottom edge; the popup size comes from two dimension resources.
     */
    public static LoveAddressDialog createDialog(Activity activity, View view) {
        context = activity;
        dialog = new LoveAddressDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.layout_pop_love_address);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.getAttributes().gravity = Gravity.BOTTOM | Gravity.LEFT;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = view.getLeft();
        // The popup is lifted by the anchor's bottom coordinate (relative to its parent) plus the
        // virtual bar height; for example, a bottom of 120 px and a 96 px bar give lp.y = 216.
        lp.y = view.getBottom() + ScreenUtils.getVirtualBarHeight(context);
        int width = context.getResources().getDimensionPixelOffset(R.dimen.x233);
        int height = context.getResources().getDimensionPixelOffset(R.dimen.x265);
        lp.width = width;
        lp.height = height;
        window.setAttributes(lp);
        return dialog;
    }

    /**
     * Call this on the dialog returned by createDialog. It wires the list, the two menu rows and
     * the click, dismiss and cancel listeners, starts loading the addresses, and returns the
     * static dialog for chaining.
     */
    public LoveAddressDialog setContent(ILoveAddressDialog iLoveAddressDialog) {
        this.iLoveAddressDialog = iLoveAddressDialog;
        mAnimaView = dialog.findViewById(R.id.popup_contianer);

        recyclerView = (RecyclerView) dialog.findViewById(R.id.recycle_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // This dialog acts as the adapter's delete and edit callback and as its row click
        // listener.
        adapter = new AdapterAddressLoveFence(context, arrays, this);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        ll_address_menu = (LinearLayout) findViewById(R.id.ll_address_menu);
        ll_address_menu_editor = (LinearLayout) findViewById(R.id.ll_address_menu_editor);

        dialog.findViewById(R.id.tv_address_add).setOnClickListener(this);
        dialog.findViewById(R.id.tv_address_confirm).setOnClickListener(this);
        dialog.findViewById(R.id.ll_address_menu).setOnClickListener(this);
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);

        // Must come after the adapter is created, because setEditorView also pushes the mode into
        // it; the popup opens in normal mode.
        setEditorView(false);


        getListAddress();

        return dialog;
    }

    /**
     * The add case returns early without starting an activity once the limit is reached.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ll_address_menu:
                setEditorView(true);
                break;
            case R.id.tv_address_add:
                // The list holds the 家 entry plus the saved places, so 11 rows means 10 places,
                // the limit named in the toast.
                if (arrays.size() == 11) {
                    T.centerErrorToast(context, "最多添加10个兴趣点");
                    return;
                }
                intent = new Intent(context, AddressAddActivity.class);
                break;
            case R.id.tv_address_confirm:
                setEditorView(false);
                break;
        }
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * true hides the normal menu, shows the editor row and switches the adapter to editor mode;
     * false reverses all three.
     */
    private void setEditorView(boolean isEditor) {
        if (isEditor) {
            ll_address_menu.setVisibility(View.GONE);
            ll_address_menu_editor.setVisibility(View.VISIBLE);
        } else {
            ll_address_menu.setVisibility(View.VISIBLE);
            ll_address_menu_editor.setVisibility(View.GONE);
        }
        adapter.setEditor(isEditor);
    }

    @Override
    public void show() {
        super.show();
        // The enter animation starts only after super.show(), and only when the container was
        // found in setContent.
        if (dialog == null)
            return;
        // 展示的时候加上动画
        if (getShowAnimation() != null && mAnimaView != null) {
            mAnimaView.clearAnimation();
            mAnimaView.startAnimation(getShowAnimation());
        }
    }

    /**
     * Dismisses the dialog held in the static field, the most recently created one; it does
     * nothing if createDialog has not run.
     */
    public void stop() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // ********************** 动画效果设置 **********************
    protected Animation getShowAnimation() {
        // Scales from 0 to full size about the container's bottom-left corner (pivot 0, 1.0
        // relative to itself) while fading in, both over 300 ms. Because the set shares its
        // interpolator, DecelerateInterpolator overrides the alpha's accelerating one.
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator());
        Animation scale = getScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        set.addAnimation(scale);
        Animation alpha = getDefaultAlphaAnimation();
        set.addAnimation(alpha);
        return set;
    }

    /**
     * 结束动画
     */
    protected Animation getEndAnimation() {
        // The reverse of the show animation: it shrinks to 0 about pivot (1.0, 0), the top-right
        // corner, while fading out over 300 ms.
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator());
        Animation scale = getScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        set.addAnimation(scale);
        Animation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(300);
        alpha.setInterpolator(new AccelerateInterpolator());
        alpha.setFillEnabled(true);
        alpha.setFillAfter(true);
        set.addAnimation(alpha);
        return set;
    }

    /**
     * Fill-after keeps the final scale applied when the 300 ms run ends, so the view stays at the
     * end size instead of snapping back.
     */
    protected Animation getScaleAnimation(float fromX, float toX, float fromY, float toY, int pivotXType,
                                          float pivotXValue, int pivotYType, float pivotYValue) {
        Animation scale = new ScaleAnimation(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType, pivotYValue);
        scale.setDuration(300);
        scale.setFillEnabled(true);
        scale.setFillAfter(true);
        return scale;
    }

    /**
     * Uses the same 300 ms duration and fill-after as the scale, so both finish together inside a
     * set.
     */
    protected Animation getDefaultAlphaAnimation() {
        Animation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(300);
        alpha.setInterpolator(new AccelerateInterpolator());
        alpha.setFillEnabled(true);
        alpha.setFillAfter(true);
        return alpha;
    }

    /**
     * Dismissal and cancellation both play the exit animation on the container, if it was found in
     * setContent.
     */
    public void onDismiss(DialogInterface dialog) {
        if (getEndAnimation() != null && mAnimaView != null) {
            mAnimaView.clearAnimation();
            mAnimaView.startAnimation(getEndAnimation());
        }
    }

    public void onCancel(DialogInterface dialog) {
        if (getEndAnimation() != null && mAnimaView != null) {
            mAnimaView.clearAnimation();
            mAnimaView.startAnimation(getEndAnimation());
        }
    }


    /**
     * Handles the user-info fetch; only a 200 response to a non-HEAD request is parsed, and any
     * other code is ignored.
     */
    private HttpListener<String> httpListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            if (response.getHeaders().getResponseCode() == 200 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                String result = response.get();
                handleData(result);
            }
        }

        // A failed request leaves the current list as it is.
        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

    /**
     * Sends a GET for the user's info with the auth token header and what set to 0; the response
     * reaches httpListener.
     */
    public void getListAddress() {
        String url = HttpServer.UserInfo();
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.GET);//请求对象
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, 0, request, httpListener, false, false);
    }

    /**
     * Backing list for the rows; positions reported by the adapter are used directly as indices
     * into it.
     */
    private ArrayList<AddressLoveFenceBean> arrays = new ArrayList<>();

    /**
     * Rebuilds the list from the user-info JSON: a 家 entry from the user's address if there is
     * one, a placeholder 家 if none was added, then the user's saved places.
     */
    private void handleData(String result) {
        try {
            arrays.clear();
            JSONObject jsonObject = new JSONObject(result);
            V2UserInfoBean user = JSONUtils.getUserInfoBean(jsonObject);
            // A home entry needs a non-empty address and both coordinates non-zero; for example,
            // latitude 0 leaves it out, and the placeholder below is added instead.
            if (user != null && !user.address.isEmpty() && user.latitude != 0 && user.longitude != 0) {

                AddressLoveFenceBean love = new AddressLoveFenceBean();
                love.address = user.address;
                love.name = "家";
                love.latitude = user.latitude;
                love.longitude = user.longitude;
                arrays.add(love);

            }

            // Keeps a 家 row at index 0 even without a stored home, with coordinates 0 and no
            // address.
            if (arrays.size() == 0) {
                AddressLoveFenceBean bean = new AddressLoveFenceBean();
                bean.name = "家";
                bean.latitude = 0;
                bean.longitude = 0;
                arrays.add(bean);
            }
            if (user != null && user.loves.size() > 0) {
                arrays.addAll(user.loves);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.getMessage();
            adapter.notifyDataSetChanged();
        }
    }

    public interface ILoveAddressDialog {
        void loveAddressItem(AddressLoveFenceBean address);

        void loveAddressUpdate();
    }

    /**
     * Looks the row up by position and sends its delete request; an out-of-range position is
     * swallowed by the catch.
     */
    @Override
    public void deleteLoveAddress(int position) {
        try {
            AddressLoveFenceBean address = arrays.get(position);
            deleteLocation(address, position);
        } catch (Exception e) {
        }
    }

    /**
     * The callback receives the entry before the popup closes; closing goes through stop, so the
     * static dialog is the one dismissed.
     */
    @Override
    public void onItemClick(View view, int position) {
        try {
            AddressLoveFenceBean address = arrays.get(position);
            if (iLoveAddressDialog != null) {
                iLoveAddressDialog.loveAddressItem(address);
            }
            dialog.stop();
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * The position is not used; editing always opens the address home screen.
     */
    @Override
    public void editorLoveAddress(int position) {
        try {
            Intent intent = new Intent(context, AddressHomeActivity.class);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * 删除爱去地址
     */
    private void deleteLocation(AddressLoveFenceBean address, int position) {
        // Passes the row position as the request's what value, so deleteListener knows which row
        // to remove.
        String url = HttpServer.DeletePoi(address.id);
        Request<String> request = NoHttp.createStringRequest(url, RequestMethod.DELETE);//请求对象
        request.setHeader("X-Druid-Authentication", CamelApp.mInstance.token());
        CallServer.getRequestInstance().add(null, position, request, deleteListener, false, false);
    }

    private HttpListener<String> deleteListener = new HttpListener<String>() {
        @Override
        public void onSucceed(int what, Response<String> response) {
            // 204 No Content marks a successful delete. The adapter row at the position carried in
            // what is then removed, and the callback is told to refresh.
            if (response.getHeaders().getResponseCode() == 204 && RequestMethod.HEAD != response.request().getRequestMethod()) {
                adapter.Remove(what);
                iLoveAddressDialog.loveAddressUpdate();
            }
        }

        @Override
        public void onFailed(int what, Response<String> response) {
        }
    };

}
