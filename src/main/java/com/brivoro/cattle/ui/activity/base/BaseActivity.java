/*
 * Abstract base for the app's screens. onCreate runs a fixed sequence: register with
 * MyActivityManager, the subclass's initView, the status-bar colour, then the subclass's initData.
 * All view clicks go through one onClick, which first sends toolbar buttons to a ToolBarClick and
 * then hands every click to the subclass's clickListener. It also reports pages to Umeng
 * analytics, wraps MySP preference access, and checks the app version through a DownVersionTask
 * whose JSON reply chooses a forced or an optional update dialog. It can request coarse location
 * permission and, on a lasting denial, send the user to the app's system settings.
 */
package com.brivoro.cattle.ui.activity.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.entity.AppDownLoadBean;
import com.brivoro.cattle.http.HttpServer;
import com.brivoro.cattle.http.WaitLoadingDialog;
import com.brivoro.cattle.service.DownloadApkService;
import com.brivoro.cattle.task.DownVersionTask;
import com.brivoro.cattle.ui.impl.ToolBarClick;
import com.brivoro.cattle.ui.widgets.dialog.DownForceDialog;
import com.brivoro.cattle.ui.widgets.dialog.OperaDialog;
import com.brivoro.cattle.utils.MyActivityManager;
import com.brivoro.cattle.utils.MySP;
import com.brivoro.cattle.utils.NetWorkUtils;
import com.brivoro.cattle.utils.app.OSUtils;
import com.elbelix.library.StatusBarUtil;
import com.trycatch.mysnackbar.TSnackbar;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IDownVersionTask so that upDateAppVer can pass this as the task's callback for
 * versionSuccess and versionFailed.
 */
public abstract class BaseActivity extends AppCompatActivity implements
        View.OnClickListener, DownVersionTask.IDownVersionTask {

    protected RelativeLayout rl_header;
    private static final String TAG = "[BaseActivity.class]";
    /**
     * When false, onBackPressed still removes the activity from MyActivityManager but skips the
     * default back handling.
     */
    protected boolean isBackFinish = true;
    /**
     * Visibility aliases that subclasses pass to setBarStyle and the dialog setters.
     */
    protected int visible = View.VISIBLE;
    protected int gone = View.GONE;
    protected int invisible = View.INVISIBLE;
    private ToolBarClick toolBarClick;
    protected Activity activity;
    private TSnackbar snackBar;
    protected MySP mySP;
    protected WaitLoadingDialog mWaitDialog;
    /**
     * Read only when the forced-update dialog is cancelled; if true, the cache is cleared and a
     * relogin broadcast is sent.
     */
    protected boolean needRelogin = false;
    private int APP_DOWN = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity is set first because the wait dialog, initView and the helpers all use it.
        activity = this;
        mWaitDialog = new WaitLoadingDialog(activity, "Loading...");
        MyActivityManager.instance().addActivity(BaseActivity.this);
        // initView must inflate the layout before setStatusBar runs. initData runs last, so it can
        // rely on views found in initView.
        initView(savedInstanceState);
        setStatusBar();
        initData();
    }

    protected abstract void initToolBar();

    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void initData();

    /**
     * Must be called after setContentView. It hides the header, and only a setBarStyle call made
     * from initToolBar makes it visible again.
     */
    protected void setToolBar() {
        rl_header = (RelativeLayout) this.findViewById(R.id.rl_header);
        rl_header.setVisibility(gone);
        initToolBar();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // All subclasses report under the same page name, TAG.
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(activity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(activity);

    }

    private TextView tv_right = null;

    /**
     * The four ints are visibilities in this order: left image, title, right text, right image.
     * The right text comes before the right image, unlike the drawable arguments. Every header
     * view gets this activity as its click listener, so taps reach onClick.
     */
    protected void setBarStyle(Drawable left_drawable, String content,
                               String right_content, Drawable right_drawable, int left_drawable_b,
                               int content_b, int right_conten_b, int right_drawable_b) {

        rl_header.setVisibility(visible);
        rl_header.setBackgroundColor(activity.getResources().getColor(
                R.color.text_black_32));
        ImageView img_arrow = (ImageView) findViewById(R.id.img_arrow);
        img_arrow.setImageDrawable(left_drawable);
        img_arrow.setOnClickListener(this);
        img_arrow.setVisibility(left_drawable_b);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(content);
        tv_title.setVisibility(content_b);

        ImageView img_right = (ImageView) findViewById(R.id.img_right);
        img_right.setImageDrawable(right_drawable);
        img_right.setOnClickListener(this);
        img_right.setVisibility(right_drawable_b);

        // tv_right is kept so setRightTextColor and setRightTextImage can change it later. Until
        // this method has run, both of them do nothing.
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setText(right_content);
        tv_right.setOnClickListener(this);
        tv_right.setVisibility(right_conten_b);

    }

    protected void setRightTextColor(int color) {
        if (tv_right != null)
            tv_right.setTextColor(color);
    }

    protected void setRightTextImage(int resId) {
        if (tv_right != null) {
            Drawable img = activity.getResources().getDrawable(resId);
            // setCompoundDrawables draws using the drawable's bounds, so without them the icon
            // would have zero size.
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            tv_right.setCompoundDrawables(null, null, img, null);
            tv_right.setCompoundDrawablePadding(10);
        }
    }

    protected void setToolbarClick(ToolBarClick toolbarClick) {
        this.toolBarClick = toolbarClick;
    }

    protected void setStatusBar() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.text_black_32), 0);
    }

    /**
     * Toolbar ids go to the registered ToolBarClick, if one is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_arrow:
                if (toolBarClick != null)
                    toolBarClick.leftImgClick();
                break;
            case R.id.img_right:
                if (toolBarClick != null)
                    toolBarClick.rightImgClick();
                break;
            case R.id.tv_right:
                if (toolBarClick != null)
                    toolBarClick.rightTextClick();
                break;
            default:
                break;
        }
        // Runs for every click, toolbar ones included, after the toolbar dispatch.
        clickListener(v);
    }

    protected abstract void clickListener(View v);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this screen from MyActivityManager's list so finished activities are not kept
        // there.
        MyActivityManager.instance().finishActivity(activity);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void toastError(String message) {
        com.brivoro.cattle.utils.T.centerErrorToast(activity, message);
    }

    protected void toastSusses(String message) {
        com.brivoro.cattle.utils.T.centerToast(activity, message);
    }

    protected void toastWarring(String message) {
        com.brivoro.cattle.utils.T.centerToast(activity, message);
    }

    protected void toast(String message) {
        com.brivoro.cattle.utils.T.centerToast(activity, message);
    }

    /**
     * A new MySP is built for the given table on every call and kept in mySP. getSP and hasKey
     * work the same way.
     */
    protected void saveSP(String TableName, String Key, Object Value) {
        mySP = new MySP(this, TableName);
        mySP.put(Key, Value);
    }

    protected Object getSP(String TableName, String Key, Object Default) {
        mySP = new MySP(this, TableName);
        return mySP.get(Key, Default);
    }

    protected boolean hasKey(String TableName, String Key) {
        mySP = new MySP(this, TableName);
        return mySP.hasKey(Key);
    }

    @Override
    public void onBackPressed() {
        MyActivityManager.instance().finishActivity(activity);
        if (isBackFinish)
            super.onBackPressed();
    }

    // 检测APP更新信息
    private boolean verTips = false;

    /**
     * isTips decides whether an up-to-date result shows a toast. Otherwise the check is silent
     * unless an update exists.
     */
    protected void checkApkCode(boolean isTips) {
        verTips = isTips;
        upDateAppVer();
    }

    void upDateAppVer() {
        // With no network nothing is sent, and neither versionSuccess nor versionFailed is called.
        boolean check_net = NetWorkUtils.isNetworkAvailable(activity);
        if (check_net) {
            DownVersionTask dverTask = new DownVersionTask(
                    HttpServer.UpVersion(), this);
            // Runs on the shared thread pool, so it does not wait behind other AsyncTasks on the
            // serial executor.
            dverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // 版本请求成功回调
    @Override
    public void versionSuccess(String message) {
        // Compares the reply with the installed version code, for example 5. If force_code is 6,
        // the forced dialog shows whatever code says. If force_code is 5 and code is 7, the
        // optional dialog shows. If both are at most 5, there is only a toast, and only when
        // verTips is set. Missing fields read as 0, and malformed JSON is ignored.
        try {
            JSONObject js = new JSONObject(message);
            int code = js.optInt("code");
            final String path = js.optString("path");
            final String tips = js.optString("tips");
            final int force_code = js.optInt("force_code");
            int apkCodeOnApp = OSUtils.getAppVersionCode(activity);
            if (force_code > apkCodeOnApp) {
                // Dialogs and toasts are posted to the UI thread because this callback comes from
                // the task rather than from a click.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLimitDownDialog(path);// 强制更新提示

                    }
                });

            } else {
                if (code > apkCodeOnApp) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String url = path;
                            showDownDialog(tips, url, code);// 普通更新提示
                        }
                    });

                } else {
                    if (verTips == true) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast(getString(R.string.app_news));
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {

        }

    }

    // 版本请求失败回调
    @Override
    public void versionFailed() {

    }

    // 强制更新弹窗提示
    private void showLimitDownDialog(final String path) {
        // Confirm has no handler here. Cancelling only matters when needRelogin is set.
        final DownForceDialog dialog = DownForceDialog.createDialog(activity, path);
        DownForceDialog.IClickListener clickListener = new DownForceDialog.IClickListener() {

            @Override
            public void clickConfirm() {

            }

            @Override
            public void cancle() {
                    if(needRelogin)
                    {
                        CamelApp.mInstance.exitCache();
                        // 重新登陆
                        Intent intentBroadCoast = new Intent(
                                "com.brivoro.cattle.broadcast.login.ReLoginReceiver");
                        CamelApp.mInstance.sendBroadcast(intentBroadCoast);
                    }
            }
        };
        dialog.setListener(clickListener);
        dialog.setContentVisiable(visible);
        dialog.setCancleVisible(visible);
        dialog.setTipsTitle(activity.getResources().getString(
                R.string.update_version));
        // Fixed Chinese message saying the server was updated, some features are paused, and the
        // new app must be downloaded.
        dialog.setContent("服务器更新，部分功能已经暂停使用,请下载新版本APP");
        dialog.setContentGravity(Gravity.CENTER);
        dialog.setConfirmTitle(activity.getResources().getString(
                R.string.confirm));
        dialog.setConfirmColor(R.color.black);
        dialog.show();

    }

    // 普通弹窗提示
    private void showDownDialog(final String tips, final String url, final int code) {
        OperaDialog dialog = OperaDialog.createDialog(activity);
        OperaDialog.IClickListener clickListener = new OperaDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                downloadAPK(url, code);
            }

            @Override
            public void cancle() {

            }
        };
        dialog.setListener(clickListener);
        dialog.setImageTips(R.drawable.icon_logo_top);
        dialog.setImageVisible(gone);
        dialog.setCancleVisible(gone);
        dialog.setTipsTitle(activity.getResources().getString(
                R.string.update_version));
        // The server uses "|" as a line break, so "a|b" shows as two lines.
        dialog.setContent(tips.replace("|", "\n"));
        dialog.setContentGravity(Gravity.LEFT);
        dialog.setConfirmTitle(activity.getResources().getString(
                R.string.confirm));
        dialog.setConfirmColor(R.color.black);
        dialog.show();
    }

    //下载APK
    protected void downloadAPK(String url,int code) {
        // On API 9 and up, an AppDownLoadBean with the URL and version code goes to
        // DownloadApkService under the extra "url". Below that, the URL is opened with
        // ACTION_VIEW.
        if (Build.VERSION.SDK_INT >= 9) {
            AppDownLoadBean appDown=new AppDownLoadBean();
            appDown.url_path=url;
            appDown.version_code=code;
            Intent it = new Intent(BaseActivity.this, DownloadApkService.class);

            it.putExtra("url",appDown);
            startService(it);
        } else {
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse(url));
            startActivity(intent);
        }
    }


    /**
     * 跳转到设置-应用-详情界面
     */
    protected void getAppDetailSettingIntent(Context context){
        Intent localIntent = new Intent();
        // NEW_TASK lets any Context start the settings screen, not only an Activity.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // API 9 and up opens the app-details screen for this package. API 8 and below names the
        // settings component directly.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ){
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO ){
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        context.startActivity(localIntent);
    }


    /**
     * 隐藏软键盘
     */
    protected void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the window is not already set to hidden input and some
        // view has focus, since the focused view supplies the window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //申请定位权限
    protected void locationPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!selfPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Request code 2 is what onRequestPermissionsResult checks for.
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        2);
            }
        }
    }

    public boolean selfPermissionGranted(String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;

        // Below API 23 the result stays true. From API 23 the check depends on the target SDK:
        // checkSelfPermission when it is 23 or more, PermissionChecker otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getTargetSDKVersion() >= Build.VERSION_CODES.M) {
                // targetSDKVersion >= Android M, we can
                // use Context#checkSelfPermission
                result = checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // targetSDKVersion < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(activity, permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }

        return result;
    }

    protected int getTargetSDKVersion() {
        // Stays 0 if the package lookup fails, which sends selfPermissionGranted down the
        // PermissionChecker branch.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdkVersion;
    }

    //定位权限被禁止警告
    private void alertWarringLoaction(String text, String cancle){
        // Same dialog as the three-argument overload, but always created with false as the
        // createDialog flag.
        final OperaDialog dialog =OperaDialog.createDialog(activity,false);
        OperaDialog.IClickListener clickListener = new OperaDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                getAppDetailSettingIntent(activity);
            }

            @Override
            public void cancle() {

            }
        };
        dialog.setListener(clickListener);
        dialog.setImageTips(R.drawable.icon_opera_alert);
        dialog.setCancleVisible(gone);
        dialog.setTitleVisible(gone);
        dialog.setContent(text);
        dialog.setConfirmTitle(cancle);
        dialog.setConfirmColor(R.color.black);
        dialog.show();
    }

    //权限警告提示
    private void alertWarringLoaction(String text, String cancle, boolean isBackClick){

        final OperaDialog dialog =OperaDialog.createDialog(activity,isBackClick);
        OperaDialog.IClickListener clickListener = new OperaDialog.IClickListener() {
            @Override
            public void clickConfirm() {
                getAppDetailSettingIntent(activity);
            }

            @Override
            public void cancle() {

            }
        };
        dialog.setListener(clickListener);
        dialog.setImageTips(R.drawable.icon_opera_alert);
        dialog.setCancleVisible(gone);
        dialog.setTitleVisible(gone);
        dialog.setContent(text);
        dialog.setConfirmTitle(cancle);
        dialog.setConfirmColor(R.color.black);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request (code 2) is handled, and a grant needs no action. On a denial
        // where a rationale may still be shown, the request is repeated. Otherwise, meaning "don't
        // ask again", a toast and a go-to-settings dialog are shown.
        if (2 == requestCode) {
            try {
                switch (grantResults[0]) {//选择了禁止，则grantResults为-1
                    case  PackageManager.PERMISSION_DENIED:
                        boolean isRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
                        if(isRequest){
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                    },
                                    2);
                        }
                        else{
                            // Warns only on API 23 and up, where runtime permissions apply.
                            if (Build.VERSION.SDK_INT >= 23) {
                                toast("定位权限被禁止");
                                alertWarringLoaction("检测到您的手机需要开启定位权限，请去设置中开启定位权限", "去设置");
                            }
                        }
                        break;
                }
            }catch (Exception e){
                toast("定位权限被禁止");
                alertWarringLoaction("检测到您的手机需要开启定位权限，请去设置中开启定位权限", "去设置", true);
            }
        }
    }
}
