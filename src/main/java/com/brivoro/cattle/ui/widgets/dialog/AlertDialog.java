/*
 * A centered dialog with a text body and a cancel button, which closes when the user touches
 * outside it and is built through the static createDialog factory. createDialog keeps the new
 * instance in a shared static field. setListener finds the views on that instance, and setContent
 * and setContentGravity depend on that lookup having already run. stop dismisses whichever
 * instance the static field holds and then clears it.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brivoro.cattle.R;

public class AlertDialog extends Dialog implements View.OnClickListener {

    private IClickListener iClickListener;
    private static AlertDialog dialog = null;
    private Context context;
    private TextView tv_content;

    public AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public AlertDialog(Context context) {
        super(context);
        this.context = context;
    }

    public static AlertDialog createDialog(Context context) {
        dialog = new AlertDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.alert_dialog);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Call setListener first, because tv_content is assigned only there. The text view is made
     * visible before its text is set.
     */
    public void setContent(String content) {
        tv_content.setVisibility(View.VISIBLE);
        tv_content.setText(content);
    }

    public AlertDialog setContentGravity(int gravity) {
        tv_content.setGravity(gravity);
        return dialog;
    }

    /**
     * This returns the static instance instead of this, so chained calls go on with the dialog
     * that createDialog made last.
     */
    public AlertDialog setListener(IClickListener iClickListener) {
        this.iClickListener = iClickListener;

        tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();

                break;

            default:
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        if (dialog == null) {

        }
    }

    public void stop() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public interface IClickListener {
        void clickConfirm();

        void cancle();
    }
}
