/*
 * Shows a dialog that cannot be cancelled, downloads an APK from a URL and then opens the system
 * installer on the saved file. createDialog keeps the activity, the URL and the new dialog in
 * static fields. setListener must come next, because it looks up every view and wires the buttons;
 * the view setters rely on it. Confirm runs DownApkTask in the background, which writes the APK to
 * a fixed path, updates the progress bar and then installs the file or brings the buttons back.
 * While the user is logged in, any dismissal not flagged by isManual clears the app cache and
 * broadcasts a re-login action.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.app.AppConstant;
import com.brivoro.cattle.app.CamelApp;
import com.brivoro.cattle.utils.app.SDCardUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownForceDialog extends Dialog
{
    private TextView tv_content;
    private LinearLayout ll_progress;
    private TextView tv_progress;
    /**
     * Holds the most recently created dialog; setListener, stop and the dismiss and key listeners
     * work on this instance rather than on this.
     */
    private static DownForceDialog dialog = null;
    private LinearLayout ll_confirm;
    private TextView tv_confirm;
    private LinearLayout ll_cancel;
    private TextView tv_cancel;
    /**
     * Download URL set by createDialog and read by downApk, so a later createDialog call changes
     * the URL for every instance.
     */
    private static String path = "";
    private ProgressBar progressBar;
    //添加接口回调
    private IClickListener iClickListener;
    /**
     * Activity used as the Context for the FileProvider and to start the installer; stop sets it
     * to null.
     */
    private static Activity activity;

    public DownForceDialog(Context context)
    {
        super(context);
    }

    public DownForceDialog(Context context, int themeResId)
    {
        super(context, themeResId);
    }

    /**
     * Each call replaces the static dialog, activity and URL. Back presses and touches outside the
     * dialog cannot cancel it, so only stop or a dismiss call closes it.
     */
    public static DownForceDialog createDialog(Activity context,String apkUrl)
    {
        activity = context;
        path = apkUrl;
        dialog = new DownForceDialog(context, R.style.CustomProgressDialogLimit);
        dialog.setContentView(R.layout.alert_dialog_opera_limit);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }
    /**
     * VISIBLE shows the content and button row and hides the progress area; GONE does the reverse;
     * any other value changes nothing. onPostExecute calls it with VISIBLE after a failed download
     * so the user can confirm again.
     */
    public void setContentVisiable(int visiable){
        switch (visiable){
            case View.VISIBLE:
                ll_progress.setVisibility(View.GONE);
                ll_content.setVisibility(View.VISIBLE);
                ll_btn_submit.setVisibility(View.VISIBLE);
                break;
            case View.GONE:
                ll_progress.setVisibility(View.VISIBLE);
                ll_content.setVisibility(View.GONE);
                ll_btn_submit.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * View fields stay null until setListener runs, so calling this or the other view setters
     * before then throws NullPointerException.
     */
    public void setTipsTitle(String title){
        tv_tips.setVisibility(View.VISIBLE);
        tv_tips.setText(title);
    }

    public void setContent(String content){
        tv_content.setVisibility(View.VISIBLE);
        tv_content.setText(content);
    }

    /**
     * Unlike setContentVisiable, this leaves the button row as it is.
     */
    public void setProgressVisiable(int visiable){
        switch (visiable){
            case View.VISIBLE:
                ll_progress.setVisibility(View.VISIBLE);
                ll_content.setVisibility(View.GONE);
                break;
            case View.GONE:
                ll_progress.setVisibility(View.GONE);
                ll_content.setVisibility(View.VISIBLE);
                break;
        }
    }
    public void setProgressbarTips(int progress){
        progressBar.setProgress(progress);
    }
    public void setProgressbarText(String tips){
        tv_progress.setText(tips);
    }
    private void setSubmmitVisiable(int visiable){
        ll_btn_submit.setVisibility(visiable);
    }
    public void setConfirmVisible(int visible) {
        ll_confirm_parent.setVisibility(visible);
    }

    public void setConfirmTitle(String title) {
        tv_confirm.setText(title);
    }

    public void setConfirmColor(int color) {
        tv_confirm.setTextColor(color);
    }

    public void setCancleVisible(int visible) {
        ll_cancel_parent.setVisibility(visible);
    }

    public void setCancelTitle(String title) {
        tv_cancel.setText(title);
    }

    public void setContentGravity(int gravity) {
        tv_content.setGravity(gravity);
    }
    private LinearLayout ll_btn_submit;
    private LinearLayout ll_cancel_parent;
    private LinearLayout ll_confirm_parent;
    private TextView tv_tips;
    private LinearLayout ll_content;
    /**
     * Looks up views through both dialog and this; these are the same window only when it is
     * called on the instance createDialog returned. The callback is wrapped in DialogListener,
     * which routes button clicks to it.
     */
    public void setListener(IClickListener iClickListener)
    {
        ll_content = (LinearLayout) dialog.findViewById(R.id.ll_content);
        tv_tips = (TextView) dialog.findViewById(R.id.tv_tips);
        tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        ll_progress = (LinearLayout) dialog.findViewById(R.id.ll_progress);
        tv_progress = (TextView) dialog.findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        ll_btn_submit = (LinearLayout) dialog.findViewById(R.id.ll_btn_submit);
        ll_cancel_parent = (LinearLayout) findViewById(R.id.ll_cancel_parent);
        ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
        tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        ll_confirm_parent = (LinearLayout) findViewById(R.id.ll_confirm_parent);
        ll_confirm = (LinearLayout) findViewById(R.id.ll_confirm);
        tv_confirm = (TextView) dialog.findViewById(R.id.tv_confirm);
        DialogListener listener = new DialogListener(iClickListener);
        setOnOKListener(listener);
    }

    public void show()
    {
        super.show();
        if (dialog == null)
        {
        }
    }

    /**
     * Dismissing here still fires the dismiss listener, so a logged-in user is sent to re-login
     * unless isManual is true.
     */
    public void stop()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
            activity = null;
        }
    }

    /**
     * Read by the dismiss listener: if it is false while the user is logged in, dismissal forces
     * re-login. It is reset to false after each logged-in dismissal.
     */
    private boolean isManual = false;

    //设置按钮点击监听
    private void setOnOKListener(DialogListener mListener)
    {
        // 添加按钮监听
        ll_confirm.setOnClickListener(mListener);
        // Both buttons share one listener, which branches on the clicked view's id.
        ll_cancel.setOnClickListener(mListener);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (AppConstant.isLogined)
                {
                    if (!isManual)
                    {
                        // Runs only when the user is logged in and the dismissal was not flagged
                        // as manual.
                        CamelApp.mInstance.exitCache();
                        Intent intentBroadCoast = new Intent("com.brivoro.cattle.broadcast.login.ReLoginReceiver");
                        CamelApp.mInstance.sendBroadcast(intentBroadCoast);
                    }

                    isManual = false;
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // 拦截返回键，不关闭当前窗口
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
                {
                    // Consumes only the first back event of a press; repeated events return false,
                    // and setCancelable(false) already stops back from cancelling.
                    return true;
                }
                else
                {
                    //默认返回 false 不拦截
                    return false;
                }
            }
        });
    }

    /**
     * Hides the buttons so confirm cannot be pressed twice during a download. THREAD_POOL_EXECUTOR
     * runs the task in parallel with other AsyncTasks instead of on the default serial queue.
     */
    public void downApk() {
        setProgressVisiable(View.VISIBLE);
        setSubmmitVisiable(View.GONE);
        DownApkTask downApkTask = new DownApkTask(progressBar,tv_progress,path,activity);
        downApkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * 添加接口
     */
    public interface IClickListener
    {
        /**
         * Called when cancel is clicked, before the dialog is stopped.
         */
        public void cancle();
        /**
         * Called when confirm is clicked, before the download starts; the dialog stays open to
         * show progress.
         */
        public void clickConfirm();
    }

    public class DialogListener implements View.OnClickListener
    {
        private IClickListener i;

        public DialogListener(IClickListener i)
        {
            this.i = i;
        }

        @Override
        public void onClick(View v)
        {
            switch(v.getId()){
                case R.id.ll_cancel:
                    i.cancle();
                    // The static dialog is stopped, which dismisses it and triggers the dismiss
                    // listener.
                    if (dialog != null){
                        dialog.stop();
                    }
                    break;
                case R.id.ll_confirm:
                    i.clickConfirm();
                    downApk();
                    break;

            }
        }
    }

    /**
     * Declared as an inner class so onPostExecute can call the outer dialog's setContentVisiable
     * on failure.
     */
    public class DownApkTask extends AsyncTask<Void, Integer, Boolean>
    {

        private ProgressBar progressBar;
        private TextView tv_tips;
        private String path;
        private Activity activity;
        /**
         * Every download writes to the same cattle.apk under SDCardUtils.DOWNLOADPHOTO, replacing
         * any earlier file.
         */
        private final String savePath = SDCardUtils.DOWNLOADPHOTO + File.separator;
        private final String saveFileName = savePath + "cattle.apk";
        public DownApkTask(ProgressBar progressBar, TextView tv_tips, String path,Activity activity){
            this.progressBar = progressBar;
            this.tv_tips = tv_tips;
            this.path = path;
            this.activity = activity;
        }

        /**
         * Runs on the UI thread, called from onPreExecute and onProgressUpdate.
         */
        public void setProgressTips(int progress){
            progressBar.setProgress(progress);
            tv_tips.setText(progress +"%");
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            setProgressTips(0);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            setProgressTips(values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            int count;
            InputStream input = null;
            FileOutputStream output= null;
            try {
                URL url = new URL(path);
                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                // getContentLength returns -1 when the server sends no length; the bar then stays
                // at 0 until install.
                int length = conn.getContentLength();
                // 获取到文件的大小
                input =  conn.getInputStream();
                File file = new File(savePath);
                // If the directory cannot be created, opening the FileOutputStream throws and the
                // task returns false.
                if(!file.exists()) {
                    file.mkdirs();
                }
                String apkFile = saveFileName;
                File ApkFile = new File(apkFile);
                 output= new FileOutputStream(ApkFile);
                byte data[] = new byte[1024];
                long total = 0;

                // Reads in 1 KB chunks until read returns -1 at end of stream, then closes both
                // streams and reports success.
                while (true) {
                    count = input.read(data);
                    // 读取结束即下载完成
                    if (count <= 0) {
                        output.close();
                        input.close();
                        return true;
                    }
                    total += count;
                    if (length > 0) {
                        // Percent is computed before the chunk is written, e.g. total 512000 of
                        // length 1024000 gives 0.5 × 100 = 50.
                        publishProgress((int) ((float) total / length * 100.0F));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                try {
                    if(output!= null){
                        output.close();
                    }
                    input.close();
                    if(input!= null){
                        input.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return  false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Success opens the installer; failure shows the content and buttons again.
            if (result){
                installApk();
            } else {
                setContentVisiable(View.VISIBLE);
            }
        }

        private void installApk() {
            File dirD = new File(savePath);
            if(!dirD.exists()) {
                dirD.mkdirs();
            }
            File apkfile = new File(saveFileName);
            // Returns without a message if the file is absent.
            if (! (apkfile.exists())) {
                return;
            }

            installApkFile(activity, saveFileName);
        }

        public void installApkFile(Activity activity, String filePath) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(activity, "com.brivoro.cattle.fileprovider", new File(filePath));
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                // Older versions use a plain file URI and start the installer in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(intent);
        }
    }
}
