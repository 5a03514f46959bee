/*
 * Scans a QR code from the camera preview and uses its text to switch the app into remote mode.
 * The QRScanner is created in onCreate and started on resume. A delayed task then asks it to
 * rescan. On a result, the scanner's listener stores the data and closes the screen.
 */
package com.github.lanvetix.zxing.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.lanvetix.zxing.qrcode.QRScanner;
import com.renvolor.R;
import com.renvolor.app.RemoteApp;
import com.renvolor.DeviceManager;

public class QRCodeScanActivity extends Activity {

    private QRScanner scanner;
    private final Handler handler = new Handler();
    /**
     * Posted 500 ms after each resume, this runs once and calls rescan with 2000. It is removed on
     * pause.
     */
    private final Runnable rescanTask = new Runnable() {
        @Override
        public void run() {
            scanner.rescan(2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scan);

        ImageView decodeView = (ImageView) findViewById(R.id.decode_preview);
        SurfaceView preview = (SurfaceView) findViewById(R.id.capture_preview_view);

        // On a result, this shows the text in a toast and saves it as the current IR device's
        // remote client id. It then sets the "RemoteMode" preference to true and finishes, so one
        // scan ends the screen.
        scanner = new QRScanner(preview, new QRScanner.ScanListener() {
            @Override
            public void onScanned(String data) {
                Toast.makeText(QRCodeScanActivity.this, "扫描结果: " + data, Toast.LENGTH_SHORT).show();
                DeviceManager.currentIrDevice.setRemoteClientId(data);
                RemoteApp.getPreferences().putBoolean2("RemoteMode", true);
                QRCodeScanActivity.this.finish();
            }
        });
        scanner.setDecodeView(decodeView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanner.start();
        handler.postDelayed(rescanTask, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.stop();
        // This drops a rescan that is still pending, so rescan is not called on a stopped scanner
        // after pause.
        handler.removeCallbacks(rescanTask);
    }
}
