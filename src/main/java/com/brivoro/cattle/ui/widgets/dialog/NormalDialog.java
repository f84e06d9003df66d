/*
 * Shows a centered prompt with a title, a message, and confirm and cancel buttons. createDialog
 * builds the instance and records it in the static field. setListener must follow on that
 * instance, because it looks up the text views and binds the buttons, and setTitle, setContent and
 * setButton use those views. Confirm runs the callback and then closes the dialog; cancel only
 * closes it.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brivoro.cattle.R;

/**
 * 提示弹窗
 */
public class NormalDialog extends Dialog {
    /**
     * This field is shared by all instances. createDialog replaces it, and stop or the dialog
     * closing clears it while it still refers to that dialog.
     */
    private static NormalDialog dialog = null;

    /**
     * These four views stay null until setListener runs.
     */
    private TextView tv_cancel;
    private TextView tv_confrim;
    private TextView tv_title;
    private TextView tv_content;

    private Context context;

    private IClickListener iClickListener;

    public NormalDialog(Context context) {
        super(context);
        this.context = context;
    }

    public NormalDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static NormalDialog createDialog(Context context) {
        dialog = new NormalDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.alert_dialog_info);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Like setContent and setButton, this needs setListener to have run first.
     */
    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setContent(String content) {
        tv_content.setText(content);
    }

    public void setButton(String text) {
        tv_confrim.setText(text);
    }

    public void setListener(IClickListener iClickListener) {
        // Views are looked up on the static dialog, so call this on the instance createDialog just
        // returned.
        tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        tv_content = (TextView) dialog.findViewById(R.id.tv_content);

        tv_confrim = (TextView) dialog.findViewById(R.id.tv_confrim);
        tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);

        DialogListener listener = new DialogListener(iClickListener);
        setOnOKListener(listener);
    }

    @Override
    public void show() {
        super.show();
        if (dialog == null) {

        }
    }

    /**
     * Because the field is compared with this first, stopping an older dialog leaves a newer one
     * recorded.
     */
    public void stop() {
        dismiss();
        if (dialog == this) {
            dialog = null;
        }
    }

    /**
     * Also reached when the dialog closes by a tap outside, a path that bypasses stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (dialog == this) {
            dialog = null;
        }
    }

    private void setOnOKListener(DialogListener listener) {
        tv_confrim.setOnClickListener(listener);
        tv_cancel.setOnClickListener(listener);
    }


    public interface IClickListener {
        public void clickConfirm();
    }

    public class DialogListener implements View.OnClickListener {
        private IClickListener i;

        public DialogListener(IClickListener i) {
            this.i = i;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_cancel:
                    NormalDialog.this.stop();
                    break;
                case R.id.tv_confrim:
                    // The callback runs before the dialog closes.
                    i.clickConfirm();
                    NormalDialog.this.stop();
                    break;
                default:
            }
        }
    }
}
