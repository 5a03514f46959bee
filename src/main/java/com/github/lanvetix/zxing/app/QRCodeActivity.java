package com.github.lanvetix.zxing.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renvolor.R;

/**
 * Remote-mode pairing menu (demo mode, long press on the main title): show this phone's QR code,
 * scan another phone's code, or look through the camera.
 */
public class QRCodeActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        setTitle(R.string.qrcode_title);
        findViewById(R.id.qrcode_show_btn).setOnClickListener(this);
        findViewById(R.id.qrcode_scan_btn).setOnClickListener(this);
        findViewById(R.id.qrcode_camera_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.qrcode_show_btn) {
            startActivity(new Intent(this, QRCodeShowActivity.class));
        } else if (id == R.id.qrcode_scan_btn) {
            startActivity(new Intent(this, QRCodeScanActivity.class));
        } else if (id == R.id.qrcode_camera_btn) {
            startActivity(new Intent(this, CameraActivity.class));
        }
    }
}
