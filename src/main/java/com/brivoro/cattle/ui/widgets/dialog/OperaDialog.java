/*
 * Shows a centered prompt with an optional image, a tip title, an optional message, and confirm
 * and cancel buttons; each button calls its own callback and then closes the dialog. createDialog
 * builds the instance and records it, with the cancel flag, in static fields. setListener must
 * follow on that instance, since it looks up every view and binds the buttons, and all setters use
 * those views. When the two-argument createDialog gets false, touches outside and the back key no
 * longer close the dialog, so only the buttons can.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoro.cattle.R;

/**
 * 操作提示弹窗
 */
public class OperaDialog extends Dialog {
    /**
     * Shared by all instances; each createDialog replaces it, and stop clears it only while it
     * still points at the dialog being stopped.
     */
    private static OperaDialog dialog = null;

    private LinearLayout ll_cancel_parent;
    private LinearLayout ll_cancel;
    private LinearLayout ll_confirm_parent;
    private LinearLayout ll_confirm;
    private TextView tv_cancel;
    private TextView tv_confirm;
    private TextView tv_tips;
    private TextView tv_content;
    private ImageView img_tips;

    private Context context;

    private IClickListener iClickListener;

    /**
     * This is static, so it outlives a single dialog. The one-argument createDialog sets it back to
     * true; the two-argument one stores its flag.
     */
    private static boolean cancel = true;

    public OperaDialog(Context context) {
        super(context);
        this.context = context;
    }

    public OperaDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * A touch outside closes it; setCancelable is left at its default here.
     */
    public static OperaDialog createDialog(Context context) {
        cancel = true;
        dialog = new OperaDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.alert_dialog_opera);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(cancel);
        return dialog;
    }

    /**
     * isCancel controls both touch-outside and back-key cancelling, and is saved in cancel for
     * setListener.
     */
    public static OperaDialog createDialog(Context context, boolean isCancel) {
        dialog = new OperaDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.alert_dialog_opera);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(isCancel);

        // Must be stored before setListener runs, because setOnOKListener reads cancel to decide
        // whether to block the back key.
        cancel = isCancel;
        dialog.setCancelable(cancel);    // 是true表示可以返回键消失，如果是false则不能
        return dialog;
    }

    /**
     * Like every setter below, this needs setListener to have run first; until then the view field
     * is null.
     */
    public void setTipsTitle(String title) {
        tv_tips.setText(title);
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

    public void setTitleVisible(int visiable) {
        tv_tips.setVisibility(visiable);
    }

    public void setCancelTitle(String title) {
        tv_cancel.setText(title);
    }

    public void setImageTips(int resId) {
        img_tips.setImageResource(resId);
    }

    public void setImageVisible(int visible) {
        img_tips.setVisibility(visible);
    }

    public void setContent(String content) {
        // Makes the message visible again, because setListener hides it.
        tv_content.setVisibility(View.VISIBLE);
        tv_content.setText(content);
    }

    public void setContentGravity(int gravity){
        tv_content.setGravity(gravity);
    }

    public void setListener(IClickListener iClickListener) {
        img_tips = (ImageView) dialog.findViewById(R.id.img_tips);
        tv_tips = (TextView) dialog.findViewById(R.id.tv_tips);
        tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        // The message starts hidden and appears only once setContent is called.
        tv_content.setVisibility(View.GONE);
        ll_cancel_parent = (LinearLayout) findViewById(R.id.ll_cancel_parent);
        ll_cancel = (LinearLayout) findViewById(R.id.ll_cancel);
        tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);

        ll_confirm_parent = (LinearLayout) findViewById(R.id.ll_confirm_parent);
        ll_confirm = (LinearLayout) findViewById(R.id.ll_confirm);
        tv_confirm = (TextView) dialog.findViewById(R.id.tv_confirm);
        // The whole ll_confirm and ll_cancel rows take the clicks, not just the text views inside
        // them.
        DialogListener listener = new DialogListener(iClickListener);
        setOnOKListener(listener);
    }

    @Override
    public void show() {
        super.show();
        if (dialog == null) {

        }
    }

    public void stop() {
        dismiss();
        // Clearing only when the field is this dialog keeps a newer dialog recorded if an older
        // one is stopped.
        if (dialog == this) {
            dialog = null;
        }
    }

    private void setOnOKListener(DialogListener listener) {
        ll_confirm.setOnClickListener(listener);
        ll_cancel.setOnClickListener(listener);

        // With cancel false, the back key is also consumed here, on top of setCancelable(false)
        // from the two-argument createDialog.
        if (!cancel) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back events with repeat count 0 (the down and up of a single press) are
                    // consumed by returning true; every other key returns false and is handled
                    // normally.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false; //默认返回 false
                    }
                }
            });
        }

    }


    /**
     * cancle is called only for the cancel button and clickConfirm only for confirm; a touch
     * outside or the back key calls neither.
     */
    public interface IClickListener {
        void clickConfirm();
        void cancle();
    }

    public class DialogListener implements View.OnClickListener {
        private IClickListener i;

        public DialogListener(IClickListener i) {
            this.i = i;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_cancel:
                    // stop dismisses the dialog whose button was pressed.
                    i.cancle();
                    OperaDialog.this.stop();
                    break;
                case R.id.ll_confirm:
                    // The confirm callback runs before the dialog is closed.
                    i.clickConfirm();
                    OperaDialog.this.stop();
                    break;
                default:
            }
        }
    }
}
