/*
 * Asks for a group name and passes the trimmed text to a callback. createDialog builds the dialog
 * and stores the callback; showDialog then finds the input, wires the confirm and close views and
 * shows it. A static field tracks the current instance and is cleared when that instance is
 * dismissed. A text watcher limits the name to a weighted length of 10: characters from ' '
 * through 'z' count 1, all others 2.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.brivoro.cattle.R;
import com.brivoro.cattle.utils.T;

public class GroupAddDialog extends Dialog{
    /**
     * The dismiss listener clears this only when it still refers to the dismissed dialog, so a
     * newer instance stays registered.
     */
    private static GroupAddDialog dialog = null;
    private Context context;
    public GroupAddDialog(Context context) {
        super(context);
        this.context = context;
    }
    public GroupAddDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * Touching outside dismisses the dialog, which also clears the static reference.
     */
    public static GroupAddDialog createDialog(Context context,IClickListener iClickListener){
        dialog = new GroupAddDialog(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.dialog_group_add);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialog == d) {
                    dialog = null;
                }
            }
        });
        dialog.iClickListener = iClickListener;
        return dialog;
    }

    /**
     * Only works on an instance from createDialog, since the layout is set there; it also makes
     * this the static current dialog.
     */
    public void showDialog(){
        dialog = this;
        et_input = (EditText) dialog.findViewById(R.id.et_input);
        //注册文字改变监听
        et_input.addTextChangedListener(textWatcher);
        dialog.findViewById(R.id.ll_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String group_name = et_input.getText().toString().trim();
                // An empty or all-space name shows a toast and keeps the dialog open.
                if (group_name.isEmpty()) {
                    T.centerToast(context,"请输入组名");
                    return;
                }
                // Without a callback the dialog stays open after confirm.
                if (iClickListener != null){
                    iClickListener.clickConfirm(group_name);
                    dialog.stop();
                }
            }
        });
        dialog.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.stop();
            }
        });
        this.show();
    }
    public void show()
    {
        super.show();
        if (dialog == null)
        {
        }
    }

    public void stop()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }
    private EditText et_input;
    public interface  IClickListener{
        void clickConfirm(String groupName);
    }
    private IClickListener iClickListener;
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
            // Weighted length of the trimmed text; it is counted from the start on each change.
            int mTextMaxlenght = 0;
            Editable editable = et_input.getText();
            String str = editable.toString().trim();// 得到最初字符串
            int selEndIndex = Selection.getSelectionEnd(editable);
            for (int i = 0; i < str.length(); i++) {
                char charAt = str.charAt(i);
                // This range covers digits, Latin letters and most ASCII punctuation, so "abcd中文汉"
                // weighs 4+2+2+2 = 10 and is kept, while one more character makes 11 and is cut.
                if(charAt >=' ' && charAt <='z') {
                    mTextMaxlenght++;
                }else{
                    mTextMaxlenght+=2;
                }
                if (mTextMaxlenght > 10) {
                    // Keeps the characters before the one that crossed the limit. setText fires
                    // onTextChanged again, but the shorter text fits, so it is not cut a second
                    // time. Because str is trimmed, a cut also drops leading spaces.
                    String newStr = str.substring(0, i);
                    et_input.setText(newStr);
                    editable = et_input.getText();
                    // 新字符串的长度
                    int newLen = editable.length();
                    // The old cursor may lie past the shortened text, so it is moved to the end.
                    if (selEndIndex > newLen) {
                        // 旧光标位置超过字符串长度
                        selEndIndex = editable.length();
                    }
                    // 设置新光标所在的位置
                    Selection.setSelection(editable, selEndIndex);
                    break;
                }
            }
        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
