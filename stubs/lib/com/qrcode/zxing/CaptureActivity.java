// Stand-in for the QR module's CaptureActivity (a camera scanner, not available here): the code is
// typed into a text field instead of scanned. Confirming returns RESULT_OK with the text under
// extra "ret_scan", the way BLELeadActivity and MainFragment read it; back returns RESULT_CANCELED.
// The views are built in code: EditText id android.R.id.edit, Button id android.R.id.button1.
package com.qrcode.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    private static final String RESULT_KEY = "ret_scan";

    private EditText et_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("扫一扫");
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView tv_tips = new TextView(this);
        tv_tips.setText("请输入二维码内容");
        root.addView(tv_tips);

        et_code = new EditText(this);
        et_code.setId(android.R.id.edit);
        et_code.setSingleLine(true);
        et_code.setInputType(InputType.TYPE_CLASS_TEXT);
        et_code.setHint("二维码内容");
        root.addView(et_code, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button btn_confirm = new Button(this);
        btn_confirm.setId(android.R.id.button1);
        btn_confirm.setText("确定");
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        root.addView(btn_confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private void confirm() {
        String code = et_code.getText().toString().trim();
        if (code.length() == 0) {
            et_code.setError("请输入二维码内容");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_KEY, code));
        finish();
    }
}
