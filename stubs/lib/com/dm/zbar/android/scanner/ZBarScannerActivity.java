/*
 * Stand-in for com.dm.zbar.android.scanner.ZBarScannerActivity (ZBar scanner, a camera; not served
 * by a registry and no camera here). The user types the code the scanner would have read; the
 * button returns RESULT_OK with the code as extra "SCAN_RESULT".
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ZBarScannerActivity extends Activity {

    private static final String SCAN_RESULT = "SCAN_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        final EditText code = new EditText(this);
        code.setHint("Code");
        code.setSingleLine(true);
        root.addView(code, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button scan = new Button(this);
        scan.setText("Scan");
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(SCAN_RESULT, code.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        root.addView(scan);

        setContentView(root);
    }
}
