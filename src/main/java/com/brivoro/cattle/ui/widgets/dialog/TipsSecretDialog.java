/*
 * A centered call-tips dialog made by createDialog, which also keeps the newest instance in a
 * static field. setOnListener must follow createDialog, since it finds the call and close views on
 * that static instance. The call button runs OSUtils.callNum with the stored context and then
 * dismisses. dismiss clears the static only when it still points at this dialog, so closing an
 * older dialog leaves a newer one referenced; stop dismisses whichever instance is stored.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.utils.app.OSUtils;

public class TipsSecretDialog extends Dialog {

    /**
     * Newest dialog from createDialog; reset to null by stop or by that dialog's own dismiss.
     */
    private static TipsSecretDialog dialog = null;
    private Context context;
    private Button btn_call;
    private ImageView img_close;

    public TipsSecretDialog(Context context) {
        super(context);
        this.context = context;
    }

    public TipsSecretDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public static TipsSecretDialog createDialog(Context context) {

        dialog = new TipsSecretDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.view_call_tips);
        // Centers the dialog by changing the window's layout attributes in place.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(true);
        return dialog;

    }

    public void show() {
        super.show();

        if (dialog == null) {return;}

    }

    public void stop() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Without this check, dismissing an older dialog would null the reference to a newer one.
        if (dialog == this) {
            dialog = null;
        }
    }

    public TipsSecretDialog setOnListener() {

        // Works on the static dialog, not this, so it needs a preceding createDialog with no
        // dismissal since.
        btn_call = (Button) dialog.findViewById(R.id.btn_call);
        btn_call.setOnClickListener(new DialogListener());
        img_close = (ImageView) dialog.findViewById(R.id.img_close);
        img_close.setOnClickListener(new DialogListener());
        return dialog;

    }

    /**
     * One listener class serves both views: close only dismisses, call places the call first and
     * then dismisses.
     */
    public class DialogListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.img_close:
                    dismiss();
                    break;
                case R.id.btn_call:
                    OSUtils.callNum(context);
                    dismiss();
                    break;
            }

        }

    }

}
