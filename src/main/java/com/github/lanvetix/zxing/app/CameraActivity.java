/*
 * Shows a live camera preview and keeps the screen on while this screen is open. The CameraCapture
 * built on the preview surface in onCreate is started in onResume and stopped in onPause, so the
 * camera runs only while the screen is in the foreground.
 */
package com.github.lanvetix.zxing.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageView;

import com.github.lanvetix.zxing.camera.CameraCapture;
import com.renvolor.R;

public class CameraActivity extends Activity {

    private CameraCapture capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);

        ImageView decodeView = (ImageView) findViewById(R.id.image);
        SurfaceView preview = (SurfaceView) findViewById(R.id.capture_preview_view);

        capture = new CameraCapture(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // capture was created in onCreate, which always runs before the first onResume, so it is
        // never null here.
        capture.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.stop();
    }
}
