/*
 * A full-screen popup that searches addresses by keyword around a center point and lists the
 * results page by page. Editing the text restarts the search: begeinPopFresh resets the page and
 * the list and advances a sequence number, then loadMoreSearch starts a TencentKeyWordTask on the
 * thread pool. Its callback forwards only replies whose sequence still matches, so replies to an
 * older keyword are dropped. Scrolling to the exact bottom requests the next page and shows a
 * footer until the reply arrives. Choosing an item reports it to the ISearchAddress listener and
 * closes the popup; setCenter must come before any text is entered, because each request reads
 * center.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.CustomPoiItem;
import com.brivoro.cattle.task.TencentKeyWordTask;
import com.brivoro.cattle.task.TencentPoiTask;
import com.brivoro.cattle.ui.adapter.AdapterAddressAdd;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;

/**
 * 搜索弹出窗口
 */
public class SearchAddressDialog implements View.OnClickListener, PopupWindow.OnDismissListener, TencentPoiTask.IPoiTask, TencentKeyWordTask.IKeyWordTask, AdapterView.OnItemClickListener, TextWatcher, AdapterAddressAdd.IAddressChoose {

    private Activity activity;
    private View searchView;
    private PopupWindow popupWindow;
    private EditText searchEditText;

    private RelativeLayout popup_window_rl;
    private ListView filterListView;
    private TextView cancelTextView;
    private RelativeLayout rl_footer;
    private View alphaView;

    private ISearchAddress iSearchAddress;
    private ImageView img_close;
    private LatLng center;
    /**
     * Shared with popAdapter, which initData builds on this same list, so the list is cleared and
     * appended in place and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<CustomPoiItem> popPois = new ArrayList<CustomPoiItem>();
    private AdapterAddressAdd popAdapter = null;
    /**
     * Next page to request: reset to 1 for a new keyword and set to the returned page plus one
     * after a non-empty page arrives.
     */
    private int popCurrentPage = 1;
    private String popKeyword = ""; //搜索关键字
    private int popSearchSeq = 0; // advances with each new keyword search

    /**
     * Pull-up asks for popCurrentPage, the next unloaded page; pull-down does nothing.
     */
    private PullToRefreshBase.OnRefreshListener2 onRefreshListenerSearch = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            loadMoreSearch(popCurrentPage);
        }
    };


    /**
     * initData must run after initView, because it sets the adapter on filterListView, which
     * initView creates.
     */
    public SearchAddressDialog(Activity activity, ISearchAddress iSearchAddress) {
        this.activity = activity;
        this.iSearchAddress = iSearchAddress;
        initView();
        initData();
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /**
     * setText("") fires onTextChanged with empty text, which hides the results panel and shows the
     * dimmed backdrop without starting a search.
     */
    public void initText() {
        popCurrentPage = 1;
        searchEditText.setText("");
        popKeyword = "";
        img_close.setVisibility(View.GONE);
    }

    void initView() {
        searchView = LayoutInflater.from(activity).inflate(R.layout.popup_address_search, null);

        searchEditText = (EditText) searchView.findViewById(R.id.popup_window_et_search);
        searchEditText.setFocusable(true);
        searchEditText.addTextChangedListener(this);

        cancelTextView = (TextView) searchView.findViewById(R.id.popup_window_tv_cancel);
        cancelTextView.setOnClickListener(this);

        alphaView = searchView.findViewById(R.id.popup_window_v_alpha);
        alphaView.setOnClickListener(this);

        popup_window_rl = (RelativeLayout) searchView.findViewById(R.id.popup_window_rl);

        rl_footer = (RelativeLayout) searchView.findViewById(R.id.rl_footer);

        img_close = (ImageView) searchView.findViewById(R.id.img_close);
        img_close.setOnClickListener(this);
        img_close.setVisibility(View.GONE);

        filterListView = (ListView) searchView.findViewById(R.id.popup_window_lv);
        filterListView.setOnItemClickListener(this);

        // The scroll listener does the paging by detecting when the last row touches the list
        // bottom.
        filterListView.setOnScrollListener(new OnScrollListenerImple());

        // Fills the screen so the backdrop view can catch taps around the search panel.
        popupWindow = new PopupWindow(searchView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(this);
    }


    public void setHintText(String title) {
        if (searchEditText != null) {
            searchEditText.setHint(title);
        }
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text shows the backdrop, which dismisses the popup when tapped, and hides the
        // results. Any other change restarts the search from page 1 with the whole current text,
        // so each keystroke sends a request.
        if (s.toString().equals("")) {
            alphaView.setVisibility(View.VISIBLE);
            popup_window_rl.setVisibility(View.GONE);
            img_close.setVisibility(View.GONE);
        } else {
            alphaView.setVisibility(View.GONE);
            popup_window_rl.setVisibility(View.VISIBLE);
            begeinPopFresh();
            img_close.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    void initData() {
        popAdapter = new AdapterAddressAdd(activity, popPois, this);
        filterListView.setAdapter(popAdapter);
    }

    // 启动刷新
    void begeinPopFresh() {
        popKeyword = searchEditText.getText().toString();
        popCurrentPage = 1;
        // Advancing the sequence before the list is cleared makes late replies for the previous
        // keyword fail the check in getPopKeywordTask, so they cannot append into the new list.
        popSearchSeq++;
        filterListView.setVisibility(View.VISIBLE);
        popPois.clear();
        popAdapter.notifyDataSetChanged();
        popAdapter.setTargetText(popKeyword);
        loadMoreSearch(popCurrentPage);
    }

    void loadMoreSearch(int currentPage) {
        getPopKeywordTask(currentPage);
    }

    void getPopKeywordTask(int currentPage) {
        // Snapshot of the sequence for this request. For example, typing "a" then "ab" gives
        // sequences 1 and 2; a reply for 1 arriving after "ab" compares 1 with 2 and is ignored,
        // success or failure.
        final int searchSeq = popSearchSeq;
        TencentKeyWordTask anyPoiTask = new TencentKeyWordTask(center.latitude, center.longitude, currentPage, popKeyword, "", new TencentKeyWordTask.IKeyWordTask() {
            @Override
            public void keyWordSuccess(ArrayList<CustomPoiItem> poiItems, int currentPage) {
                if (searchSeq == popSearchSeq) {
                    SearchAddressDialog.this.keyWordSuccess(poiItems, currentPage);
                }
            }

            @Override
            public void keyWordFailed() {
                if (searchSeq == popSearchSeq) {
                    SearchAddressDialog.this.keyWordFailed();
                }
            }
        });
        // The thread pool lets requests overlap, so replies can arrive out of order; the sequence
        // check above handles that.
        anyPoiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void poiSuccess(ArrayList<CustomPoiItem> poiItems, int currentPage) {
        if (poiItems.size() > 0) {
            popPois.addAll(poiItems);
            popCurrentPage = currentPage + 1;
            popAdapter.notifyDataSetChanged();
        } else {
            if (currentPage == 1) {
                clearpopAdapter(false);
            }
        }
        viewPopComplete();
    }

    @Override
    public void poiFailed() {
        viewPopComplete();
    }

    @Override
    public void keyWordSuccess(ArrayList<CustomPoiItem> poiItems, int currentPage) {
        if (poiItems.size() > 0) {
            popPois.addAll(poiItems);
            popCurrentPage = currentPage + 1;
            popAdapter.notifyDataSetChanged();
        } else {
            if (currentPage == 1) {
                clearpopAdapter(false);
            }
        }
        viewPopComplete();
    }

    @Override
    public void keyWordFailed() {
        viewPopComplete();
    }

    /**
     * Hiding the footer re-enables paging, because onScroll only loads while the footer is not
     * visible.
     */
    void viewPopComplete() {
        rl_footer.setVisibility(View.GONE);
    }

    /**
     * Empties the results, hides the list and shows the backdrop in its place.
     */
    void clearpopAdapter(boolean isAutoPoi) {
        popPois.clear();
        popAdapter.notifyDataSetChanged();
        alphaView.setVisibility(View.VISIBLE);
        filterListView.setVisibility(View.GONE);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void addressChoose(int position, CustomPoiItem poiItem) {
        if (iSearchAddress != null) {
            iSearchAddress.selectSearchPoi(poiItem, popCurrentPage - 1, popKeyword);
            dismissPopupWindow();
        }
    }


    private class OnScrollListenerImple implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            boolean isItemBottom = false;
            // Equals totalItemCount when the last row is on screen, for example first visible 6
            // plus 4 visible gives 10 of 10.
            int lastVisiblePosition = firstVisibleItem + visibleItemCount;
            // Needs at least 4 items, no request in flight (footer hidden) and the last row on
            // screen before comparing edges.
            if (totalItemCount >= 4 && rl_footer.getVisibility() != View.VISIBLE && lastVisiblePosition == totalItemCount) {
                // 触发时机要添加都item是否达到底部的判断
                View lastVisibleItemView = view.getChildAt(view.getChildCount() - 1);
                int bottom = view.getBottom();
                int itemBottom = lastVisibleItemView.getBottom();
                // Only an exact match counts, so a partly visible last row does not load more.
                if (bottom == itemBottom) {
                    isItemBottom = true;
                }
            }

            if (isItemBottom) {
                SearchAddressDialog.this.loadMoreSearch(popCurrentPage);
                // The visible footer marks a request in flight and blocks repeat loads from later
                // scroll events until viewPopComplete hides it.
                rl_footer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showSeachView() {
    }

    @Override
    public void onClick(View v) {
        // The close icon clears the text, which through onTextChanged hides the results; cancel
        // and the backdrop both dismiss the popup.
        switch (v.getId()) {
            case R.id.img_close:
                searchEditText.setText("");
                img_close.setVisibility(View.GONE);
                break;
            case R.id.popup_window_tv_cancel:
                dismissPopupWindow();
                break;
            case R.id.popup_window_v_alpha:
                dismissPopupWindow();
                break;
        }

    }

    void dismissPopupWindow() {
        // Dismissing only while showing keeps onDismiss, and so dismissSearch, from firing for a
        // popup that is not open.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        if (iSearchAddress != null) {
            iSearchAddress.dismissSearch();
        }
    }


    /**
     * Implemented by the host: selectSearchPoi gets the chosen item, the last loaded page and the
     * keyword; dismissSearch runs whenever the popup closes.
     */
    public interface ISearchAddress {
        public void selectSearchPoi(CustomPoiItem poi, int currentPage, String keyWord);

        public void dismissSearch();

    }


}
