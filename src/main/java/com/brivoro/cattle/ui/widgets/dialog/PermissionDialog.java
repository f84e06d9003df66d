/*
 * Shows a centered notice with a message and a single confirm button. createDialog builds the
 * instance and stores it in a static field. setListener must then be called on it to look up the
 * message and button views and bind the button; setContent and setButton depend on those views.
 * Pressing confirm runs the callback and dismisses the dialog.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brivoro.cattle.R;

/**
 * 权限提示弹窗
 */
public class PermissionDialog extends Dialog {
    /**
     * Set by each createDialog call and never reset to null here, so stop and the click checks see
     * the last dialog created.
     */
    private static PermissionDialog dialog = null;

    private TextView tv_content;
    private TextView tv_confrim;

    private Context context;

    private IPermissionClickListener iClickListener;

    public PermissionDialog(Context context) {
        super(context);
        this.context = context;
    }

    public PermissionDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static PermissionDialog createDialog(Context context) {
        dialog = new PermissionDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.dialog_permission);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void setContent(String content) {
        tv_content.setText(content);
    }

    public void setButton(String text) {
        tv_confrim.setText(text);
    }

    /**
     * Must run before setContent or setButton, since both use the views looked up here.
     */
    public void setListener(IPermissionClickListener iClickListener) {
        tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        tv_confrim = (TextView) dialog.findViewById(R.id.tv_confrim);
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
     * Dismisses the dialog in the static field, the most recently created one, which is not
     * necessarily this object.
     */
    public void stop() {
        if (dialog != null) {

            dialog.dismiss();
        }
    }

    private void setOnOKListener(DialogListener listener) {
        // Only the confirm button is bound to the listener.
        tv_confrim.setOnClickListener(listener);
    }


    public interface IPermissionClickListener {
        public void clickConfirm();
    }

    public class DialogListener implements View.OnClickListener {
        private IPermissionClickListener listener;

        public DialogListener(IPermissionClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_cancel:
                    if (dialog != null) {
                        PermissionDialog.this.dismiss();
                    }
                    break;
                case R.id.tv_confrim:
                    if (dialog != null) {
                        // The callback runs before the dismiss.
                        listener.clickConfirm();
                        PermissionDialog.this.dismiss();
                    }
                    break;
                default:
            }
        }
    }
}
