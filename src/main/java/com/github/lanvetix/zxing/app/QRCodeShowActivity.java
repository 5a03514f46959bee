/*
 * Shows the current IR device's client id as a QR code and offers a switch for the stored
 * "ServerMode" flag. onCreate sizes a QREncoder to the screen and creates one load task.
 * onPostResume runs that task once: it encodes in the background and puts the bitmap into the
 * image view. Turning server mode on with the switch also takes a partial wake lock, which is
 * released when the mode is switched off or the activity is destroyed.
 */
package com.github.lanvetix.zxing.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.github.lanvetix.zxing.qrcode.QREncoder;
import com.renvolor.R;
import com.renvolor.app.RemoteApp;
import com.renvolor.DeviceManager;

public class QRCodeShowActivity extends Activity {

    private ImageView qrCodeView;
    private QREncoder qrEncoder;
    private QRCodeLoadTask loadTask;
    private ImageView serverSwitch = null;

    /**
     * This is null whenever no lock is held. acquireWakeLock only creates a lock while this is
     * null, so repeated calls do not stack acquisitions. releaseWakeLock releases it and resets it
     * to null, so the two calls stay paired.
     */
    private PowerManager.WakeLock wakeLock = null;//解锁与加锁
    private void acquireWakeLock(){
        if(wakeLock == null){
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            if(wakeLock!=null){wakeLock.acquire();}
        }
    }
    private void releaseWakeLock(){
        if(wakeLock != null){
            wakeLock.release();wakeLock = null;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        setTitle("生成二维码");
        serverSwitch = (ImageView)findViewById(R.id.server_switch);
        // The switch image starts from the stored flag, which defaults to false (switch off) when
        // it was never saved.
        if(RemoteApp.getPreferences().getBooleanOrDefault("ServerMode", false)){//当前是主模块
            serverSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
        }else{
            serverSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
        }
        // Each click flips the stored flag, swaps the image to match, and acquires or releases the
        // wake lock to follow the new state.
        serverSwitch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(RemoteApp.getPreferences().getBooleanOrDefault("ServerMode", false)){//当前是主模块
                    RemoteApp.getPreferences().putBoolean2("ServerMode", false);
                    serverSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
                    releaseWakeLock();
                }else{//当前是客户端
                    RemoteApp.getPreferences().putBoolean2("ServerMode", true);
                    serverSwitch.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
                    acquireWakeLock();
                }
            }
        });
        qrCodeView = (ImageView) findViewById(R.id.qrcode_image);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The QR image is square and uses the smaller screen side. For example, a 1080x1920
        // display gives target 1080.
        int target = width < height ? width : height;
        qrEncoder = new QREncoder.Builder()
                .foreground(0x00ffffff)
                .background(0xff000000)
                .margin(0)
                .width(target)
                .height(target)
                .build();
        // One task per activity instance. The PENDING check in onPostResume keeps it from being
        // executed twice.
        loadTask = new QRCodeLoadTask();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // an AsyncTask can only be executed once
        if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
            loadTask.execute(DeviceManager.currentIrDevice.getGtClientId());
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing the lock here keeps a lock taken by the switch from outliving the screen.
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Encodes params[0] off the UI thread in doInBackground. onPostExecute then sets the bitmap on
     * the UI thread. Only the first argument passed to execute is used.
     */
    private class QRCodeLoadTask extends AsyncTask<String, Void, Bitmap>{

        @Override
        protected Bitmap doInBackground(String... params) {
            return generateBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap qrCode) {
            showBitmap(qrCode);
        }

        protected Bitmap generateBitmap(String... params){
            return qrEncoder.encode(params[0]);
        }

        protected void showBitmap(Bitmap qrCode){
            qrCodeView.setImageBitmap(qrCode);
        }
    }
}
