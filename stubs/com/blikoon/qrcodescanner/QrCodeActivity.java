package com.blikoon.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the QR code scanner library's activity, which is not served and needs a camera.
 * The code is typed in a field; the button returns it as RESULT_OK under the extra name that the
 * library uses. Back returns RESULT_CANCELED.
 */
public class QrCodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText code = new EditText(this);
        code.setHint("Code QR");
        Button scanned = new Button(this);
        scanned.setText("Valider");
        scanned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("com.blikoon.qrcodescanner.got_qr_scan_relult", code.getText().toString()));
                finish();
            }
        });
        layout.addView(code);
        layout.addView(scanned);
        setContentView(layout);
    }
}
