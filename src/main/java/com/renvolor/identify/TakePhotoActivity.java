/*
 * Runs a camera screen that photographs a remote control and uploads frames to a recognition
 * server until a model is matched. Surface callbacks open the camera and GL preview. A capture
 * starts from a button touch, from a delayed silent start message, or from a system-camera or
 * gallery result. CaptureHandler schedules repeated frame captures by message, and each
 * UploadThread saves the current preview frame as a JPEG and hands it to an AsyncTask that uploads
 * it. The result goes to a handler chosen by the current ScanMode, which counts matches per model
 * and opens the success, failure or step-identify activity. Scan mode and match status are read
 * across threads, so they go through Mutex-guarded accessors.
 */
package com.renvolor.identify;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.testin.agent.TestinAgent;
import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.app.ServiceLocator;
import com.renvolor.app.StoragePaths;
import com.renvolor.camera.CameraFlags;
import com.renvolor.camera.CameraManager;
import com.renvolor.camera.CameraOrientation;
import com.renvolor.camera.CameraPreview;
import com.renvolor.camera.CameraUtils;
import com.renvolor.graphics.renderer.CameraRenderer;
import com.renvolor.data.ChannelProgram;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Device;
import com.renvolor.data.RecognitionResult;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.BitmapUtils;
import com.renvolor.util.Mutex;
import com.renvolor.util.NetworkUtil;
import com.renvolor.util.PathUtils;
import com.renvolor.widget.DialogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.and.lib.util.AppUtil;
import org.and.lib.util.SystemOut;

public class TakePhotoActivity extends BaseActivity implements Animator.AnimatorListener, SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener {
    /**
     * Counts failed recognition rounds. It is static, so it outlives one activity instance, and it
     * is reset in initListener and in onRestart once it reaches 2. With attemptLimit 1, the first
     * failure opens the fail page (count 1) and the second opens step identify (count 2 > 1).
     */
    private static int attemptCount = 0;
    private static int attemptLimit = 1;
    /**
     * Counts results handled by handleScanResult or handleDoubleResult. It is compared with
     * scanAttemptLimit to decide when a round has failed, and startCapture resets it.
     */
    private static int scanAttemptCount = 0;
    /**
     * Counts coarse results in handleCaffeResult. Reaching maxCaffeAttempts hides the hint text.
     */
    private static int caffeAttemptCount = 0;
    /**
     * Static lock shared by savePreviewFrame (frame copy and file write), the MSG_SHOW_PHOTO
     * decode and the autofocus callback's autoFocusDone check, so a frame file is not read while
     * it is still being written.
     */
    private static Mutex cameraLock = new Mutex();
    private GLSurfaceView cameraPreview;
    private ImageView shareImage;
    private RelativeLayout shareLayout;
    private ImageView flashButton;
    private ShimmerTextView lookingForRemoteText;
    private ShimmerTextView caffeText;
    private Shimmer shimmerAnimator;
    private ObjectAnimator focusAnimator;
    private AnimatorSet focusAnimatorSet;
    private AnimatorSet maskAnimatorSet;
    private ImageView focusImage;
    private View topMask;
    private View bottomMask;
    private View leftMask;
    private View rightMask;
    private View scanLine;
    private CameraRenderer renderer;
    private Camera camera;
    private CameraPreview cameraController;
    private int previewWidth;
    private int previewHeight;
    private final int modeSingleValue = 1;
    private final int modeDoubleValue = 2;
    /**
     * Records which opener produced the camera, so releaseCameraDevice releases it through
     * CameraManager or directly.
     */
    private boolean usingFrontCamera = true;
    /**
     * The first failed camera open shows a permission prompt chosen by device checks. Each later
     * failure shows the dialog that offers step identify or going back.
     */
    private int openCameraFailures = 0;
    private SurfaceTexture surfaceTexture = null;
    private CameraFlags cameraConfig = new CameraFlags();
    /**
     * Starts at 4:3 and is replaced in initListener with the real screen height divided by its
     * width.
     */
    private float previewRatio = (float)4.0 / 3;
    private float screenWidth = 1080;
    /**
     * Evaluated at field initialisation from the default width, so it starts at 1080 * 4/3 = 1440.
     * updatePreviewSize overwrites it with the real screen size.
     */
    private float screenHeight = screenWidth * previewRatio;
    /**
     * -1 means not yet computed. showFocusIndicator converts 46dp to pixels once and caches the
     * result here.
     */
    private int focusOffset = -1;
    private Uri photoUri = null;
    /**
     * Gates launchCameraIntent so the system camera is launched once. The flag is cleared after
     * launching and set again when the fail or step-identify page is opened.
     */
    private boolean captureFilePending = true;
    private Context context = this;
    boolean autoFocusDone = false;
    /**
     * Defaults to the silent coarse mode, so surfaceCreated starts coarse capture automatically
     * when a camera is open.
     */
    private ScanMode scanMode = ScanMode.MODE_CAFFE;
    private Mutex modeLock = new Mutex();
    /**
     * When true, initListener switches to MODE_DOUBLE and lowers scanAttemptLimit to 4.
     */
    boolean isDoubleMode = false;
    MatchStatus matchStatus = MatchStatus.kStatusUnmatched;
    private Mutex statusLock = new Mutex();
    private String deviceName;
    private String brandName;
    int pictureWidth;
    int pictureHeight;
    /**
     * Upper bound on coarse frames per capture. CaptureHandler stops rescheduling
     * MSG_COARSE_CAPTURE once caffeCount reaches it.
     */
    private final int maxCaffeAttempts = 10;
    /**
     * Defaults to 12 frames for scan and consecutive capture. handleScanResult declares failure at
     * result 11 (limit - 1), while double mode uses a limit of 4 and fails at result 4.
     */
    private int scanAttemptLimit = maxCaffeAttempts + 2;
    /**
     * While true, savePreviewFrame measures frame brightness and may turn on the torch.
     * enableTorch clears it under flashLock, so the check stops once the torch has been switched
     * on.
     */
    boolean brightnessCheckEnabled = true;
    private Mutex flashLock = new Mutex();

    /**
     * Per-model match tally built from scan and double results. A model wins when its count
     * reaches 3 in scan mode or 2 in double mode.
     */
    protected HashMap<String, Integer> matchCounts = new HashMap<String, Integer>();
    /**
     * Holds the id of the first unmatched result recorded in this round, or -1 when there is none.
     * openStepIdentify passes it as PicId1, and onRestart resets it.
     */
    private long firstPicId = -1;

    /**
     * Message codes for uiHandler. Values 3 and 4 repeat CaptureHandler's codes, but each handler
     * only sees its own messages.
     */
    private final int MSG_UPLOAD_PHOTO = 1;
    private final int MSG_SHOW_PHOTO = 3;
    private final int MSG_SHOW_MASK = 4;

    /**
     * Only kStatusSucceed is ever set. Once it is set, UploadThread skips further uploads and the
     * capture loops stop rescheduling.
     */
    private enum MatchStatus {
        kStatusUnmatched,
        kStatusSucceed,
        kStatusFailed
    }

    private enum FailureReason {
        kFailedUnknown,
        kFailedUpload,
        kFailedNotRemote
    }

    /**
     * Mode changes come from the main thread, while reads also happen on UploadThread and
     * AsyncTask threads, so both accessors go through modeLock.
     */
    void setScanMode(ScanMode mode) {
        modeLock.acquire();
        scanMode = mode;
        modeLock.release();
    }

    ScanMode getScanMode() {
        modeLock.acquire();
        ScanMode mode = scanMode;
        modeLock.release();
        return mode;
    }

    /**
     * Match status is read by upload threads and the capture handler, so access goes through
     * statusLock.
     */
    void setMatchStatus(MatchStatus status) {
        statusLock.acquire();
        matchStatus = status;
        statusLock.release();
    }

    MatchStatus getMatchStatus() {
        statusLock.acquire();
        MatchStatus status = matchStatus;
        statusLock.release();
        return status;
    }

    @Override
    public int contentView() {
        return R.layout.identify_take_photo_fragment;
    }

    @Override
    public void findViewsById() {
        cameraPreview = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
        flashButton = (ImageView)findViewById(R.id.flash_btn);
        focusImage = (ImageView)findViewById(R.id.focus_img);
        shareImage = (ImageView)findViewById(R.id.share_img);
        shareLayout = (RelativeLayout)findViewById(R.id.share_layout);
        topMask = findViewById(R.id.top_mask);
        bottomMask = findViewById(R.id.bottom_mask);
        leftMask = findViewById(R.id.left_mask);
        rightMask = findViewById(R.id.right_mask);
        scanLine = findViewById(R.id.scan_line);
        lookingForRemoteText = (ShimmerTextView) findViewById(R.id.looking_for_remote);
        caffeText = (ShimmerTextView) findViewById(R.id.caffe_text);
    }

    /**
     * Sets up the screen once the views are found. It resets the static counters left by earlier
     * instances, reads the device type and brand from the start intent, sizes the preview to the
     * full screen, and wires the GL renderer and camera controller.
     */
    @Override
    public void initListener() {
        CommandSender.getInstance().sendCommand(getClass().getName());
        setFullScreen();
        scanLine.setVisibility(View.INVISIBLE);
        attemptCount = 0;
        scanAttemptCount = 0;
        caffeAttemptCount = 0;
        Intent startIntent = getIntent();
        deviceName = startIntent.getStringExtra("Device");
        brandName = startIntent.getStringExtra("Brand");

        previewWidth = AppUtil.getScreenWidth(getActivity());
        previewHeight = AppUtil.getScreenHeight(getActivity());
        pictureWidth = previewWidth;
        pictureHeight = previewHeight;
        autoFocusDone = false;
        // Portrait ratio of the real screen, for example 1920 / 1080 ≈ 1.78.
        previewRatio = (float)previewHeight / previewWidth;
        SystemOut.print("----previewWidth---==" + previewWidth + "----previewHeight---==" + previewHeight);
        shareImage.setLayoutParams(new RelativeLayout.LayoutParams(previewWidth, previewHeight));
        cameraPreview.setLayoutParams(new RelativeLayout.LayoutParams(previewWidth, previewHeight));

        // GLSurfaceView requires the ES 2 context version before setRenderer is called, so the
        // order of these calls matters.
        cameraPreview.setEGLContextClientVersion(2);
        renderer = new CameraRenderer(getActivity());
        cameraController = new CameraPreview(cameraPreview, renderer, cameraConfig);
        cameraPreview.setRenderer(renderer);
        // The preview redraws only when a render is requested, not continuously.
        cameraPreview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        findViewById(R.id.key_recognition_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.model_input_btn).setVisibility(View.VISIBLE);

        if (DeviceManager.demoMode) {
            flashButton.setVisibility(View.VISIBLE);
        }

        // Registering this activity makes surfaceCreated open the camera and surfaceDestroyed
        // release it.
        cameraPreview.getHolder().addCallback(TakePhotoActivity.this);
        // The network dialog is only a notice. Its button does nothing and the screen stays open,
        // while attemptCapture checks the network again before each capture.
        if (!NetworkUtil.isNetworkAvailable()) {
            DialogUtil.showConfirmDialog(getActivity(), getString(R.string.please_connect_network),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
        }
        ServiceLocator.getInstance().getStore().checkIn(false);
        // In double mode the hint text changes and a round is limited to 4 frames. Otherwise both
        // hint texts start hidden.
        if (!isDoubleMode) {
            lookingForRemoteText.setVisibility(View.INVISIBLE);
            caffeText.setVisibility(View.INVISIBLE);
        }
        else {
            setScanMode(ScanMode.MODE_DOUBLE);
            lookingForRemoteText.setText(getString(R.string.put_remote_in_box));
            scanAttemptLimit = 4;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("TakePhoto");
        AnalyticsTracker.onResume(this);
        CameraUtils.enable();
        renderer.onResume();
    }


    /**
     * Stops the renderer, disables frame handling in reverse of onResume's order, and switches the
     * flash off so the torch does not stay lit while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("TakePhoto");
        AnalyticsTracker.onPause(this);
        renderer.onPause();
        CameraUtils.disable();
        SystemOut.print("onPause complete");
        disableTorch();
    }

    @Override
    public void onDestroy() {
        if (renderer != null) {
            renderer.release();
        }
        super.onDestroy();
    }

    /**
     * Runs when the user returns from the fail, success or step-identify page. It ends the
     * activity if loading is set, and otherwise resets the round so the next capture starts clean.
     */
    @Override
    public void onRestart() {
        if (DeviceManager.loading == true) {
            finish();
        }
        super.onRestart();
        firstPicId = -1;
        // The count is kept after one failure, so a second failed round goes to step identify. It
        // is cleared only after reaching 2, which is the step-identify case.
        if (attemptCount >= 2)
            attemptCount = 0;
        // Clearing the flag lets double mode's autofocus callback capture and upload a frame
        // again.
        autoFocusDone = false;

        showTakePhotoButton();
        lookingForRemoteText.setText(getString(R.string.looking_for_remote));
        lookingForRemoteText.setVisibility(View.INVISIBLE);
        scanLine.setVisibility(View.INVISIBLE);
    }

    /**
     * Wires the buttons. take_photo_btn and touch_layout use onTouch rather than onClick, so a
     * capture or focus tap reacts on finger down.
     */
    @Override
    public void initValue() {
        flashButton.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.take_photo_btn).setOnTouchListener(this);
        findViewById(R.id.key_recognition_btn).setOnClickListener(this);
        findViewById(R.id.model_input_btn).setOnClickListener(this);
        findViewById(R.id.touch_layout).setOnTouchListener(this);
        // A long press on back opens an image picker with request code 2. onActivityResult uploads
        // the chosen image in single mode.
        findViewById(R.id.back_btn).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, 2);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.model_input_btn:
                openChooseModel();
                break;
            case R.id.key_recognition_btn:
                // Step identification needs an infrared emitter or a headset-port transmitter.
                // Without one, a dialog explains this, and its second button opens a shop page in
                // the browser.
                if (DeviceManager.currentIrDevice.hasIrEmitter() || DeviceManager.currentIrDevice.isHeadsetOn())
                    openStepIdentify();
                else {
                    DialogUtil.showInsertPiDialog(this, getString(R.string.please_plug_in_infrared_transmitter), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Log the event
                            AnalyticsTracker.onEvent(context, "ActionTaobao");
                            Uri uri = Uri.parse("http://store.example/ir-transmitter");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });
                }
                break;
            case R.id.flash_btn:
                toggleFlash();
                break;
            default:
                break;
        }
    }

    /**
     * Starts a capture if the preconditions hold, checked in order: network available, camera
     * open, renderer not busy. A failed check shows its dialog, except a busy renderer, which only
     * returns false. The return value tells onTouch whether the touch was consumed. A silent start
     * forces MODE_CAFFE. A visible start switches to MODE_SCAN unless double mode is already
     * active, then hides the hint and the shutter button.
     */
    private boolean attemptCapture(boolean doSilently) {
        if (!NetworkUtil.isNetworkAvailable()) {
            DialogUtil.showConfirmDialog(getActivity(), getString(R.string.please_connect_network),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
        }
        else if (camera == null) {
            DialogUtil.showChooseDialog(getActivity(), getString(R.string.camera_permission_msg),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openStepIdentify();
                            finish();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
        }
        else if (renderer != null && renderer.busy == false) {
            // Location parameters are attached to the analytics event only when a location is
            // available.
            if (DeviceManager.locationHelper != null && DeviceManager.locationHelper.getLocation() != null){
                AnalyticsTracker.addEventParam("Province", DeviceManager.locationHelper.getLocation().getProvince());
                AnalyticsTracker.addEventParam("City", DeviceManager.locationHelper.getLocation().getCity());
                AnalyticsTracker.addEventParam("District", DeviceManager.locationHelper.getLocation().getDistrict());
            }
            AnalyticsTracker.addEventParam("DeviceName", deviceName);
            AnalyticsTracker.addEventParam("BrandName", brandName);
            AnalyticsTracker.addEventParam("UserName", DeviceManager.currentIrDevice.getUniqueId());
            AnalyticsTracker.onEvent(this, "ActionMatch");

            if (doSilently) {
                setScanMode(ScanMode.MODE_CAFFE);
            }
            else {
                // Double mode keeps its own flow, so a visible start must not overwrite it with
                // MODE_SCAN.
                if (getScanMode() != ScanMode.MODE_DOUBLE)
                    setScanMode(ScanMode.MODE_SCAN);
                lookingForRemoteText.setVisibility(View.GONE);
                hideTakePhotoButton();
            }

            startCapture();
            return true;
        }
        return false;
    }

    /**
     * Only ACTION_DOWN is handled. Other actions return false, so the views receive no further
     * events of that gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumeEvent = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v.getId() == R.id.take_photo_btn) {
                    consumeEvent = attemptCapture(false);
                }
                else if (v.getId() == R.id.touch_layout) {
                    showFocusIndicator(event.getX(), event.getY());
                    consumeEvent = true;
                }
                break;
            default:
                break;
        }
        return consumeEvent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void showTakePhotoButton() {
        ((ShimmerTextView) findViewById(R.id.take_photo_text)).setVisibility(View.VISIBLE);
        findViewById(R.id.take_photo_btn).setEnabled(true);
        findViewById(R.id.take_photo_btn).setVisibility(View.VISIBLE);
    }

    /**
     * Disabling as well as hiding keeps a second touch from starting another capture while one is
     * running.
     */
    private void hideTakePhotoButton() {
        ((ShimmerTextView) findViewById(R.id.take_photo_text)).setVisibility(View.INVISIBLE);
        findViewById(R.id.take_photo_btn).setEnabled(false);
        findViewById(R.id.take_photo_btn).setVisibility(View.INVISIBLE);
    }

    /**
     * The bitmap is released only when the share layout is on screen, and the layout is hidden
     * again.
     */
    private void hideShareImage() {
        if (shareLayout.isShown()) {
            shareImage.setImageBitmap(null);
            shareLayout.setVisibility(View.INVISIBLE);
        }
    }

    // Set preview size by screen size
    private void updatePreviewSize() {
        // Reads the real screen size and uses it to open and configure the camera.
        screenWidth = AppUtil.getScreenWidth(getActivity());
        screenHeight = AppUtil.getScreenHeight(getActivity());

        getAngle((int) screenWidth, (int) screenHeight);
    }

    /* Acquire the camera and attach it to the preview */
    private void getAngle(int width, int height) {
        // Does nothing when a camera is already held, apart from marking it enabled. It tries
        // CameraManager first, then the default camera. An exception from either opener is
        // swallowed, and the camera stays null.
        if (camera == null) {
            try {
                camera = CameraManager.getInstance().open();
                usingFrontCamera = true;
                if (camera == null) { // fall back to the default camera
                    camera = Camera.open();
                    usingFrontCamera = false;
                }
            } catch (Exception e) {
                // Did not really open camera
            }
            
            // Runs only when no camera could be opened. Every path in this block returns before
            // the preview is configured.
            if (camera == null) {
                SystemOut.print("No front-facing camera found; opening default");
                if (openCameraFailures >= 1) {
                    DialogUtil.showChooseDialog(getActivity(), getString(R.string.camera_permission_msg),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openStepIdentify();
                                    finish();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                }
                            });

                    return;
                }

                // The permission dialog is chosen by device checks. A resolvable vendor permission
                // editor is opened from the dialog button. Otherwise other checks on
                // currentIrDevice pick another vendor's settings page, a dialog whose button does
                // nothing, the system camera app, or a dialog that goes back.
                if (TakePhotoActivity.this.hasMiuiPermissionEditor(TakePhotoActivity.this)) {
                    DialogUtil.showConfirmDialog(getActivity(), getString(R.string.please_grant_permission),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openMiuiPermissionSettings();
                                }
                            });
                }
                else if (DeviceManager.currentIrDevice.isHuaweiOrHonor()) {
                    DialogUtil.showConfirmDialog(getActivity(), getString(R.string.please_grant_permission),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openHuaweiPermissionSettings();
                                }
                            });
                }
                else if (DeviceManager.currentIrDevice.isMeizu())
                {
                    DialogUtil.showConfirmDialog(getActivity(), getString(R.string.please_grant_permission),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                }
                else if (DeviceManager.currentIrDevice.isLetv())
                {
                    // For this device family the system camera app takes the picture instead. Its
                    // result comes back on request code 1.
                    launchCameraIntent();
                }
                else {
                    DialogUtil.showConfirmDialog(getActivity(), getString(R.string.please_grant_permission),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onBackPressed();
                                }
                            });

                }
                // Incremented after every first-failure path, so the next surfaceCreated that
                // still finds no camera shows the choose dialog instead.
                openCameraFailures++;

                return;
            }

            // The camera is configured before its preview texture and controller are attached. The
            // width and height are passed to CameraOrientation in swapped order.
            CameraOrientation.configure(camera, height, width);
            try {
                // The texture comes from surfaceCreated. An IOException is only logged, and setup
                // continues.
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (cameraController != null) {
                cameraController.configurePreviewInternal(camera);
            }

        }
        // Reached only when a camera is held. The flag lets stopPreviewSafely stop the preview
        // just once.
        cameraConfig.enabled = true;
    }

    /**
     * Switches to auto focus mode when the camera supports it, then asks the controller to focus
     * with autoFocusCallback, which captures the first frame of a round.
     */
    public void enableAutoFocus() {
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        if (cameraController != null) {
            cameraController.triggerAutoFocus(autoFocusCallback);
        }
    }

    /**
     * Cycles the flash between off and on. If the current mode is not off, it picks off when that
     * is supported, otherwise the last listed mode that differs. If the mode is off, it picks
     * torch, otherwise the last differing mode. Example: with modes [off, auto, on, torch] and
     * current torch, the loop stops at off. With current off, it passes auto and on and stops at
     * torch. It returns true whenever flash modes are listed, even if the mode did not change.
     */
    private boolean toggleFlash() {
        boolean useFlash = false;
        if (camera != null) {
            Camera.Parameters flashParams = camera.getParameters();
            if (flashParams != null) {
                List<String> flashModes = flashParams.getSupportedFlashModes();
                if (flashModes != null) {
                    String currentMode = flashParams.getFlashMode();
                    String newMode = null;
                    if (!Camera.Parameters.FLASH_MODE_OFF.equals(currentMode)) {
                        for (String s : flashModes) {
                            if (Camera.Parameters.FLASH_MODE_OFF.equals(s)) {
                                newMode = s;
                                break;
                            } else if (!s.equals(currentMode)) {
                                newMode = s;
                            }
                        }
                    }
                    else {
                        for (String s : flashModes) {
                            if (Camera.Parameters.FLASH_MODE_TORCH.equals(s)) {
                                newMode = s;
                                break;
                            } else if (!s.equals(currentMode)) {
                                newMode = s;
                            }
                        }
                    }

                    if (newMode != null) {
                        flashParams.setFlashMode(newMode);
                    }

                    camera.setParameters(flashParams);
                    useFlash = true;
                }
            }
        }
        return useFlash;
    }

    /**
     * Turns the flash on only when it is currently off, preferring torch and otherwise the last
     * listed mode that differs. Example: with [off, on], it picks on. If the flash is already on,
     * the parameters are set back unchanged. It then disables the brightness check so later frames
     * do not trigger it again.
     */
    private boolean enableTorch() {
        if (camera != null && camera.getParameters() != null && camera.getParameters().getSupportedFlashModes() != null) {
            Camera.Parameters flashParams = camera.getParameters();
            String currentMode = flashParams.getFlashMode();
            String newMode = null;
            List<String> flashModes = flashParams.getSupportedFlashModes();
            if (Camera.Parameters.FLASH_MODE_OFF.equals(currentMode)) {
                for (String s : flashModes) {
                    if (Camera.Parameters.FLASH_MODE_TORCH.equals(s)) {
                        newMode = s;
                        break;
                    } else if (!s.equals(currentMode)) {
                        newMode = s;
                    }
                }
            }

            if (newMode != null) {
                flashParams.setFlashMode(newMode);
            }

            camera.setParameters(flashParams);
            flashLock.acquire();
            brightnessCheckEnabled = false;
            flashLock.release();
            return true;
        }
        return false;
    }

    /**
     * Mirror of enableTorch. When the flash is not off it picks off, or else the last mode that
     * differs. It returns false when the camera has no flash mode list.
     */
    private boolean disableTorch() {
        if (camera != null && camera.getParameters() != null && camera.getParameters().getSupportedFlashModes() != null) {
            Camera.Parameters flashParams = camera.getParameters();
            String currentMode = flashParams.getFlashMode();
            String newMode = null;
            List<String> flashModes = flashParams.getSupportedFlashModes();
            if (!Camera.Parameters.FLASH_MODE_OFF.equals(currentMode)) {
                for (String s : flashModes) {
                    if (Camera.Parameters.FLASH_MODE_OFF.equals(s)) {
                        newMode = s;
                        break;
                    } else if (!s.equals(currentMode)) {
                        newMode = s;
                    }
                }
            }

            if (newMode != null) {
                flashParams.setFlashMode(newMode);
            }

            camera.setParameters(flashParams);
            flashLock.acquire();
            brightnessCheckEnabled = false;
            flashLock.release();
            return  true;
        }
        return false;
    }

    /**
     * Centres the focus image on the touch point and plays a 300 ms shrink from full to 0.2 scale.
     * The animator set is built once and restarted on each tap, and its end in onAnimationEnd
     * hides the image and triggers autofocus.
     */
    private void showFocusIndicator(float x, float y) {
        // Init focus indicator offset
        if (focusOffset == -1) {
            focusOffset = AppUtil.dip2px(this, 46);
        }
        // Set focus image position
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) focusImage.getLayoutParams();
        // The margins are the touch point minus the cached offset. Example: at density 3 the
        // offset is 138 px, so a touch at x = 500 gives leftMargin 362.
        layoutParams.leftMargin = ((int) x) - focusOffset;
        layoutParams.topMargin = ((int) y) - focusOffset;
        focusImage.setLayoutParams(layoutParams);
        // Start to show focus animation
        focusImage.setVisibility(View.VISIBLE);
        if (focusAnimatorSet == null) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(focusImage, "scaleX", 1.0f, 0.2f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(focusImage, "scaleY", 1.0f, 0.2f);
            focusAnimatorSet = new AnimatorSet();
            focusAnimatorSet.play(scaleX).with(scaleY);
            focusAnimatorSet.setDuration(300);
            focusAnimatorSet.addListener(this);
        }
        focusAnimatorSet.start();
    }

    // The order is: rotation, left, right, top, bottom, pivot x, pivot y
    private float maskScale = 1.5f;
    private int[] maskParams = new int[7];

    /* Slide the four masks in around the given box */
    private synchronized void animateMask(int[] params) {
        // Invalid input is ignored. Because maskAnimatorSet is created once and never cleared, the
        // masks animate at most once per activity instance.
        if (params == null || params.length != 7) {
            return;
        }

        if (maskAnimatorSet != null) {
            return;
        }

        float left = params[1] * maskScale;
        float right = params[2] * maskScale;
        float top = params[3] * maskScale;
        float bottom = params[4] * maskScale;

        SystemOut.print("----top---==" + top + "----left---==" + left + "----bottom---==" + bottom + "----right---==" + right);
        // The top and left masks start one screen length before the screen and end at the box edge
        // minus that length. The bottom and right masks start one screen length past the far edge
        // and end at the box edge. Example: with screen height 1920 and a scaled top of 300, the
        // top mask moves from -1920 to -1620.
        ObjectAnimator translationTop = ObjectAnimator.ofFloat(topMask, "translationY", -AppUtil.getScreenHeight(TakePhotoActivity.this), top - AppUtil.getScreenHeight(TakePhotoActivity.this));
        ObjectAnimator translationBottom = ObjectAnimator.ofFloat(bottomMask, "translationY", AppUtil.getScreenHeight(TakePhotoActivity.this), bottom);
        ObjectAnimator translationLeft = ObjectAnimator.ofFloat(leftMask, "translationX", -AppUtil.getScreenWidth(TakePhotoActivity.this), left - AppUtil.getScreenWidth(TakePhotoActivity.this));
        ObjectAnimator translationRight = ObjectAnimator.ofFloat(rightMask, "translationX", AppUtil.getScreenWidth(TakePhotoActivity.this), right);

        if (maskAnimatorSet == null) {
            maskAnimatorSet = new AnimatorSet();
            // The four translations run together over 1000 ms. This activity listens, but
            // onAnimationEnd takes no action for this set.
            maskAnimatorSet.setDuration(1000);
            maskAnimatorSet.addListener(this);
            topMask.setVisibility(View.VISIBLE);
            bottomMask.setVisibility(View.VISIBLE);
            leftMask.setVisibility(View.VISIBLE);
            rightMask.setVisibility(View.VISIBLE);
            maskAnimatorSet.play(translationTop).with(translationBottom).with(translationLeft).with(translationRight);
            maskAnimatorSet.start();
        }
    }

    /* Begin image capture */
    private void startCapture() {
        // The result counters restart for each capture, so the failure thresholds apply per round.
        scanAttemptCount = 0;
        caffeAttemptCount = 0;
        // A missing or empty shared preview frame is treated like a camera without permission, and
        // the same dialog offering step identify or going back is shown.
        if (CameraUtils.frameData == null || CameraUtils.frameData.length == 0) {
            DialogUtil.showChooseDialog(getActivity(), getString(R.string.camera_permission_msg),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openStepIdentify();
                            finish();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
        }

        else {
            DeviceManager.networkReady = false;
            // Caffe mode starts the coarse loop at once. Double mode schedules the torch and then
            // autofocus, whose callback captures a frame and starts MSG_CONSECUTIVE_CAPTURE. Scan
            // mode starts MSG_SCAN_CAPTURE with the torch after 2 s. Single mode starts
            // MSG_CONSECUTIVE_CAPTURE with the torch after 500 ms.
            if (getScanMode() == ScanMode.MODE_CAFFE) {
                // The handler's file-name counter is reset before the first message, so frame
                // files are numbered from 0 in each round.
                captureHandler.resetCaffeCounter();
                captureHandler.sendEmptyMessageDelayed(MSG_COARSE_CAPTURE, 0);
            }
            else if (getScanMode() == ScanMode.MODE_DOUBLE){
                captureHandler.resetScanCounter();
                if (cameraController != null){
                    captureHandler.sendEmptyMessageDelayed(MSG_ENABLE_TORCH, 0);
                    cameraController.triggerAutoFocus(autoFocusCallback);
                }
            }
            else {
                // Log the event
                AnalyticsTracker.addEventParam("DeviceName", deviceName);
                AnalyticsTracker.addEventParam("BrandName", brandName);
                AnalyticsTracker.addEventParam("UserName", DeviceManager.currentIrDevice.getUniqueId());
                AnalyticsTracker.onEvent(TakePhotoActivity.this, "ActionTakePhoto");

                captureHandler.resetScanCounter();
                if (getScanMode() == ScanMode.MODE_SCAN) {
                    captureHandler.sendEmptyMessageDelayed(MSG_SCAN_CAPTURE, 0);
                    captureHandler.sendEmptyMessageDelayed(MSG_ENABLE_TORCH, 2000);
                }
                else {
                    captureHandler.sendEmptyMessageDelayed(MSG_CONSECUTIVE_CAPTURE, 0);
                    captureHandler.sendEmptyMessageDelayed(MSG_ENABLE_TORCH, 500);
                }
            }
        }
    }

    /**
     * Posts the image path to uiHandler so MSG_SHOW_PHOTO displays it on the main thread. A null
     * path is only logged.
     */
    private void sendImageMessage(String imagePath) {
        if (imagePath != null) {
            Message msg = uiHandler.obtainMessage();
            msg.what = MSG_SHOW_PHOTO;
            msg.obj = imagePath;
            uiHandler.sendMessage(msg);
        }
        else {
            SystemOut.print("failed");
        }
    }

    /**
     * Encodes the latest shared preview frame as a JPEG at imagePath. The preview size read here
     * also becomes pictureWidth and pictureHeight, which feed the upload's ratio field. Any
     * failure is logged and leaves no file or a partial one.
     */
    public void savePreviewFrame(String imagePath) {
        if (camera != null) {
            int pixelFormat;
            YuvImage img;
            Camera.Size imageSize;
            try {
                // If the preview size cannot be read, nothing is written and cameraLock is never
                // taken.
                imageSize = camera.getParameters().getPreviewSize();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            // Held from the frame copy until the file is closed, and released on every exit path,
            // so uiHandler's decode waits for a complete file.
            cameraLock.acquire();
            try {
                pixelFormat = ImageFormat.NV21;
                pictureWidth = imageSize.width;
                pictureHeight = imageSize.height;
                // Copying the shared buffer keeps frames arriving during compression from changing
                // the data being encoded.
                byte[] frameBuffer = CameraUtils.frameData.clone();
                img = new YuvImage(frameBuffer, pixelFormat, imageSize.width, imageSize.height, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                cameraLock.release();
                return;
            }
            try {
                double totalBrightness;
                // Frames at most 600 rows high are written straight to the file at quality 33,
                // with no resize and no brightness check.
                if (imageSize.height <= 600) {
                    FileOutputStream out = new FileOutputStream(imagePath);
                    try {
                    img.compressToJpeg(new Rect(0, 0, imageSize.width, imageSize.height), 33, out);
                    } finally {
                        out.close();
                    }
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    img.compressToJpeg(new Rect(0, 0, imageSize.width, imageSize.height), 50, baos);
                    byte[] byteArray = baos.toByteArray();
                    Bitmap raw = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                    int bmpWidth = imageSize.width;
                    int bmpHeight = imageSize.height;
                    // Coarse frames become 256x256 whatever their aspect. Other frames are halved,
                    // and scaled back up by 1.5 when the halved height drops below 480. Example:
                    // 1280x720 becomes 640x360, then 960x540. 1920x1080 becomes 960x540 and stays
                    // there.
                    if (imagePath.contains("coarse_image"))
                        bmpWidth = bmpHeight = 256;
                    else if (bmpHeight > 600) {
                        bmpWidth /= 2;
                        bmpHeight /= 2;
                        if (bmpHeight < 480) {
                            bmpWidth = bmpWidth * 3 / 2;
                            bmpHeight = bmpHeight * 3 / 2;
                        }
                    }
                    Bitmap zoomed = Bitmap.createScaledBitmap(raw, bmpWidth, bmpHeight, true);
                    raw.recycle();

                    FileOutputStream out2 = new FileOutputStream(imagePath);
                    try {
                    zoomed.compress(Bitmap.CompressFormat.JPEG, 50, out2);

                    if (brightnessCheckEnabled) {
                        Bitmap tiny = Bitmap.createScaledBitmap(zoomed, 32, 32, true);
                        // Average luma of a 32x32 thumbnail; turn the torch on when it is dark
                        totalBrightness = 0;

                        for (int col = 0; col < 32; col++) {
                            for (int row = 0; row < 32; row++) {
                                // Splits the pixel into channels: col2 keeps RGB, the low byte of
                                // color1 is green and the low byte of color2 is red. The rounded
                                // integer luma uses 299/587/114 weights out of 1000. Example:
                                // white (255, 255, 255) gives (255000 + 500) / 1000 = 255.
                                int col2 = tiny.getPixel(col, row) & 0xffffff;
                                int color1 = col2 >> 8;
                                int color2 = color1 >> 8;
                                totalBrightness += ((color2 & 0xff) * 299 + (color1 & 0xff) * 587 +
                                    (col2 & 0xff) * 114 + 500) / 1000;
                            }
                        }
                        // The 32x32 thumbnail has 1024 pixels. Example: a sum of 40960 gives a
                        // mean luma of 40, which is at most 48, so the torch is turned on.
                        if (totalBrightness / 1024 <= 48.0) {
                            enableTorch();
                        }
                    }

                    zoomed.recycle();

                    } finally {
                        out2.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cameraLock.release();
            }
        }
    }

    /**
     * Decodes a saved image for on-screen display. A bounds-only pass reads its size, and the
     * second pass subsamples it.
     */
    private Bitmap loadBitmap(String imagePath) {
        Bitmap ret = null;
        if (imagePath == null)
            return null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        int picWidth = options.outWidth;
        int picHeight = options.outHeight;
        int shortestSide = picWidth;
        if (picWidth > picHeight)
            shortestSide = picHeight;

        int desiredSize = previewWidth;
        options.inJustDecodeBounds = false;
        // Integer division of the shortest side by the preview width, never below 2. Example: a
        // 1440x1080 image on a 1080-wide screen gives 1080 / 1080 = 1, so the sample size is 2 and
        // the bitmap decodes at 720x540.
        options.inSampleSize = (int)Math.max(shortestSide / desiredSize , 2);
        options.inDither = false;
        options.inPreferredConfig = null;
        options.inPurgeable = true;
        options.inInputShareable = true;

        ret = BitmapFactory.decodeFile(imagePath, options);
        // Landscape results are turned by BitmapUtils.rotate so the image fills the portrait share
        // view.
        if (ret != null && ret.getWidth() > ret.getHeight()) {
            ret = BitmapUtils.rotate(ret);
        }
        return ret;
    }

    /**
     * Uploads one image file and returns the server's recognition result, or null if the directory
     * cannot be created. A path containing '/' is used as given. A bare name is resolved under
     * ROOT_DIR, for example coarse_image_3.jpg becomes ROOT_DIR/coarse_image_3.jpg. It runs on the
     * AsyncTask's background thread.
     */
    private RecognitionResult uploadImage(String imageFile) {
        File dataDirectory;
        String fileName;
        RecognitionResult uploadResult = null;
        final String BMP_DIR = StoragePaths.ROOT_DIR;

        if (imageFile.contains("/")) {
            int index = imageFile.lastIndexOf('/');
            String dirPath = imageFile.substring(0, index);
            fileName = imageFile.substring(index + 1);
            dataDirectory = new File(dirPath);
        }
        else {
            dataDirectory = new File(BMP_DIR);
            fileName = imageFile;
        }

        if (dataDirectory.exists() || dataDirectory.mkdirs()) {
            UploadParams params = new UploadParams();
            // Ratio of the last saved frame, or of the screen before any frame has been saved.
            // Example: a 1280x720 preview frame gives 720 / 1280 = 0.5625.
            params.ratio = (double)pictureHeight / pictureWidth;

            File upload_image = null;
            try {
                upload_image = new File(dataDirectory, fileName);
            } catch (Exception e) {
                e.printStackTrace();
                Throwable error = new Throwable(e);
                String scene = new String("uploadBitmap : save bmps to files");
                TestinAgent.uploadException(getApplicationContext(), scene, error);
            }

            Map<String, String> postData = buildUploadFields(params);
            ServerApi api = new ServerApi();

            uploadResult = api.uploadImages(upload_image, null, postData);
            // A frame saved by this activity is deleted after the upload call returns, whatever
            // the result; a picked file is kept.
            if (!imageFile.contains("/") || imageFile.equals(StoragePaths.REGULAR_IMAGE_PATH))
                upload_image.delete();
        }
        return uploadResult;
    }

    /**
     * Builds the form fields sent with each upload: device type, brand, sender id, optional push
     * client id, ratio and boundaries. The caffe flag depends on the scan mode at the moment the
     * fields are built, not when the frame was captured.
     */
    private Map<String, String> buildUploadFields(UploadParams params) {
        Map<String, String> postData = new HashMap<String, String>();

        postData.put("type", deviceName);
        postData.put("brand", brandName);
        if (getScanMode() == ScanMode.MODE_CAFFE)
            postData.put("caffe", "true");
        // Only TV and NETBOX uploads carry a cable field. It comes from the area code looked up
        // from the stored location when it is complete, or otherwise from the device's saved
        // cable brand. This runs on the upload's background thread.
        if (deviceName.equals("TV") || deviceName.equals("NETBOX")) {
            BDLocation currentLocation = DeviceManager.locationHelper.getLocation();
            if (currentLocation != null && currentLocation.getProvince() != null
                    && currentLocation.getCity() != null && currentLocation.getDistrict() != null) {
                String province = currentLocation.getProvince();
                String city = currentLocation.getCity();
                String district = currentLocation.getDistrict();

                // Match area code
                ServerApi api = new ServerApi();
                String areaCode = api.fetchAreaCode(province, city, district);
                if (areaCode != null) {
                    postData.put("brandCable", areaCode);
                }
            }
            else {
                String cableBrand = DeviceManager.currentIrDevice.getAreaCode();
                if (cableBrand != null && !cableBrand.isEmpty()) {
                    postData.put("brandCable", cableBrand);
                }
            }
        }

        postData.put("from", DeviceManager.currentIrDevice.getUniqueId());
        if (DeviceManager.currentIrDevice.getGtClientId() != null &&
                !DeviceManager.currentIrDevice.getGtClientId().isEmpty()) {
            postData.put("clientId", DeviceManager.currentIrDevice.getGtClientId());
        }
        postData.put("ratio", params.ratio.toString());
        postData.put("boundarys", params.boundaries);
        // picId keeps the -1 default from UploadParams, so this field is left out unless a
        // positive id is set.
        if (params.picId > 0)
            postData.put("picId", params.picId.toString());

        return postData;
    }

    /* Process the result from mode single */
    private synchronized void handleSingleResult(RecognitionResult finalResult, String imagePath) {
        // A result that arrives after the mode has changed is dropped.
        if (getScanMode() != ScanMode.MODE_SINGLE)
            return;

        // A null result or a null name counts as failed, which shows the upload-failed toast while
        // the camera is open.
        String match_name = "failed";
        if (finalResult != null && finalResult.getName() != null)
            match_name = finalResult.getName();
        // Success needs both the matched name and a program to show. A matched name without a
        // program falls through to the failure path.
        if (match_name.equals("matched") && finalResult.getMatchedProgram() != null) {
            setMatchStatus(MatchStatus.kStatusSucceed);
            hideShareImage();
            openSuccessPage(finalResult.getMatchedProgram());
        }
        else {
            if (match_name.equals("failed")) {
                if (camera != null) {
                    ToastHelper.showToast(getApplicationContext(), getString(R.string.phototake_toast_uploadFailed));
                }
            }
            else if (match_name.equals("notRemote")) {
                // Do nothing
            }

            // Each unmatched server result is stored as a photo request, and the first id is kept
            // for step identification.
            if (finalResult != null) {
                DataRepository store = ServiceLocator.getInstance().getStore();
                store.addPhotoRequest(new Device(deviceName, brandName, finalResult.getId(), -1L));
                if (firstPicId == -1)
                    firstPicId = finalResult.getId();
            }

            // Every unmatched single photo ends the round: the first opens the fail page and the
            // next goes to step identify.
            attemptCount++;
            hideShareImage();
            if (attemptCount > attemptLimit) {
                openStepIdentify();
            }
            else {
                openFailPage(imagePath);
            }
        }
    }

    /* Process the result from mode caffe */
    private synchronized void handleCaffeResult(RecognitionResult finalResult, String imagePath) {
        // Coarse results count toward maxCaffeAttempts whether or not they found anything.
        if (getScanMode() != ScanMode.MODE_CAFFE)
            return;
        caffeAttemptCount++;
        String caffe_name = "failed";
        if (finalResult != null && finalResult.getName() != null)
            caffe_name = finalResult.getName();
        if (caffe_name.equals("caffe_remote") || caffe_name.equals("caffe_not_remote")){
            // A remote found in a coarse frame switches to MODE_SCAN. That stops the coarse loop,
            // because MSG_COARSE_CAPTURE only reschedules in MODE_CAFFE, and starts the scan loop. The
            // torch is scheduled only while the dark check is still enabled.
            if (finalResult.hasRemoteControl() && getScanMode() == ScanMode.MODE_CAFFE) {
                lookingForRemoteText.setText(getString(R.string.found_remote));
                lookingForRemoteText.setVisibility(View.VISIBLE);
                hideTakePhotoButton();

                // Log the event
                AnalyticsTracker.addEventParam("DeviceName", deviceName);
                AnalyticsTracker.addEventParam("BrandName", brandName);
                AnalyticsTracker.addEventParam("UserName", DeviceManager.currentIrDevice.getUniqueId());
                AnalyticsTracker.onEvent(this, "ActionTakePhoto");


                setScanMode(ScanMode.MODE_SCAN);
                captureHandler.resetScanCounter();
                captureHandler.sendEmptyMessageDelayed(MSG_SCAN_CAPTURE, 0);
                if (brightnessCheckEnabled)
                    captureHandler.sendEmptyMessageDelayed(MSG_ENABLE_TORCH, 2000);
            }
        }
        else if (caffe_name.equals("failed")) {
            if (camera != null) {
                ToastHelper.showToast(getApplicationContext(), getString(R.string.phototake_toast_uploadFailed));
            }
        }
        // The hint is set to GONE after the tenth coarse result. Because the blink messages only
        // act while the hint is not GONE, this also stops the blinking.
        if (caffeAttemptCount == maxCaffeAttempts) {
            lookingForRemoteText.setVisibility(View.GONE);
        }
    }

    /* Process the result from mode scan */
    private synchronized void handleScanResult(RecognitionResult finalResult, String imagePath) {
        if (getScanMode() != ScanMode.MODE_SCAN)
            return;
        // Every scan result counts toward the failure threshold, including matches and failures.
        scanAttemptCount++;

        String scan_name = "failed";
        if (finalResult != null && finalResult.getName() != null)
            scan_name = finalResult.getName();
        // Matches are tallied by composed program name, and the third identical result wins.
        // Example: the first match stores 1, the second stores 2, and the third stores 3, which
        // opens the success page once.
        if (scan_name.equals("matched") && finalResult.getMatchedProgram() != null) {
            String modelName = finalResult.getMatchedProgram().composeName();
            if (!matchCounts.containsKey(modelName)) {
                matchCounts.put(modelName, 1);
            } else {
                int modelCount = matchCounts.get(modelName);
                matchCounts.put(modelName, ++modelCount);
                if (modelCount >= 3) {
                    // We are done here
                    if (getMatchStatus() != MatchStatus.kStatusSucceed) {
                        setMatchStatus(MatchStatus.kStatusSucceed);
                        hideShareImage();
                        openSuccessPage(finalResult.getMatchedProgram());
                    }
                    // Returning here skips the failure check, so a winning result can never also
                    // open the fail page.
                    return;
                }
            }
        }
        else {
            if (scan_name.equals("failed")) {
                if (camera != null) {
                    ToastHelper.showToast(getApplicationContext(), getString(R.string.phototake_toast_uploadFailed));
                }
            } else if (scan_name.equals("notRemote")) {
                // Do nothing
            }

            if (finalResult != null) {
                DataRepository store = ServiceLocator.getInstance().getStore();
                store.addPhotoRequest(new Device(deviceName,
                        brandName,
                        finalResult.getId(),
                        -1L));
                if (firstPicId == -1) {
                    firstPicId = finalResult.getId();
                }
            }
        }

        // Only the exact count limit - 1 triggers failure (11 with the default 12), so the fail
        // page opens once per round even if more results arrive.
        if (scanAttemptCount == (scanAttemptLimit - 1) && getMatchStatus() != MatchStatus.kStatusSucceed) {
            attemptCount++;
            hideShareImage();
            if (attemptCount > attemptLimit) {
                openStepIdentify();
            }
            else {
                openFailPage(imagePath);
            }
        }
    }

    /* Process the result from mode double */
    private synchronized void handleDoubleResult(RecognitionResult finalResult, String imagePath) {
        // Works like handleScanResult, but tallies by model name and fails at scanAttemptLimit
        // instead of limit - 1.
        if (getScanMode() != ScanMode.MODE_DOUBLE)
            return;
        scanAttemptCount++;

        String scan_name = "failed";
        if (finalResult != null && finalResult.getName() != null)
            scan_name = finalResult.getName();
        if (scan_name.equals("matched") && finalResult.getMatchedProgram() != null) {
            String modelName = finalResult.getMatchedProgram().getModel();
            if (!matchCounts.containsKey(modelName))
                matchCounts.put(modelName, 1);
            else {
                int modelCount = matchCounts.get(modelName);
                matchCounts.put(modelName, ++modelCount);
                // Double mode needs only two matches with the same model.
                if (modelCount >= 2) {
                    if (getMatchStatus() != MatchStatus.kStatusSucceed) {
                        setMatchStatus(MatchStatus.kStatusSucceed);
                        hideShareImage();
                        openSuccessPage(finalResult.getMatchedProgram());
                    }
                    return;
                }
            }
        }
        else {
            if (scan_name.equals("failed")) {
                if (camera != null) {
                    ToastHelper.showToast(getApplicationContext(), getString(R.string.phototake_toast_uploadFailed));
                }
            } else if (scan_name.equals("notRemote")) {
                // Do nothing
            }

            if (finalResult != null) {
                DataRepository store = ServiceLocator.getInstance().getStore();
                store.addPhotoRequest(new Device(deviceName,
                        brandName,
                        finalResult.getId(),
                        -1L));
                if (firstPicId == -1) {
                    firstPicId = finalResult.getId();
                }
            }
        }

        if (scanAttemptCount == scanAttemptLimit && getMatchStatus() != MatchStatus.kStatusSucceed) {
            // Failed
            attemptCount++;
            hideShareImage();
            if (attemptCount > attemptLimit)
                openStepIdentify();
            else
                openFailPage(imagePath);
        }
    }

    /**
     * This activity stays open, so coming back runs onRestart. Setting captureFilePending allows
     * the system camera to be launched again.
     */
    private void openFailPage(String imagePath) {
        Intent view = new Intent(TakePhotoActivity.this, TakePhotoFailActivity.class);
        view.putExtra("Device", deviceName);
        view.putExtra("Brand", brandName);
        captureFilePending = true;
        startActivity(view);
    }

    /**
     * The matched program goes to the success page through a static field on that activity. The
     * model name is also sent as an extra.
     */
    private void openSuccessPage(ChannelProgram channelProgram) {
        Intent view = new Intent(TakePhotoActivity.this, TakePhotoSuccessActivity.class);
        TakePhotoSuccessActivity.identifiedDevice = channelProgram;
        view.putExtra("Device", deviceName);
        view.putExtra("Brand", brandName);
        view.putExtra("model", channelProgram.getModel());
        startActivity(view);
    }

    /**
     * Opens the camera each time the surface is created, starts frame processing, and schedules
     * the silent coarse capture after 1 s and the hint blinking after 500 ms.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceTexture = new SurfaceTexture(10);
        updatePreviewSize();

        if (camera != null && cameraController != null) {
            cameraController.startProcessing();
        }

        if (getScanMode() == TakePhotoActivity.ScanMode.MODE_CAFFE && camera != null) {
            captureHandler.sendEmptyMessageDelayed(MSG_START_CAFFE, 1000);
            // Starts the blink loop. Each hide is followed by a show 1 s later and another hide 1
            // s after that, until blinkCount passes 15, so the hint is hidden 16 times and then
            // left hidden.
            captureHandler.sendEmptyMessageDelayed(MSG_HIDE_HINT, 500);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            try {
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // Destroy camera preview
            if (cameraController != null) {
                cameraController.stop();
            }
            stopPreviewSafely();
            releaseCameraDevice();
            surfaceTexture = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Disables preview and any callbacks, but leaves camera open */
    private void stopPreviewSafely() {
        // The enabled flag makes repeated calls do nothing. The buffer callback is removed before
        // the preview stops.
        if (camera != null && cameraConfig.enabled) {
            camera.setPreviewCallbackWithBuffer(null);
            cameraConfig.enabled = false;
            camera.stopPreview();
        }
    }

    /**
     * Releases the camera through the same path that opened it, then clears the reference so
     * getAngle will open a camera again.
     */
    private void releaseCameraDevice() {
        if (camera != null) {
            if (usingFrontCamera)
                CameraManager.getInstance().release();
            else
                camera.release();
            camera = null;
        }
    }

    /**
     * Message codes for CaptureHandler. The sequences each code runs are described on
     * handleMessage.
     */
    static final int MSG_SHOW_HINT = 1;
    static final int MSG_HIDE_HINT = 2;
    static final int MSG_ENABLE_TORCH = 3;
    static final int MSG_COARSE_CAPTURE = 4;
    static final int MSG_SCAN_CAPTURE = 5;
    static final int MSG_CONSECUTIVE_CAPTURE = 6;
    static final int MSG_START_CAFFE = 7;

    /**
     * Uploads one saved frame. doInBackground runs uploadImage on a pool thread, and onPostExecute
     * passes the result on the main thread to the handler for the current mode.
     */
    private class UploadTask extends AsyncTask<Object, Void, RecognitionResult> {

        private String filePath;

        protected RecognitionResult uploadInBackground(Object... params) {
            RecognitionResult finalResult = null;
            try {
                // Any exception is reported to the crash service and leaves a null result, which
                // the mode handlers treat as failed.
                finalResult = uploadImage((String) params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                Throwable error = new Throwable(e);
                String scene = new String("uploadBitmap : out of memeory.");
                TestinAgent.uploadException(getApplicationContext(), scene, error);
            }
            return finalResult;
        }

        protected void onUploadResult(RecognitionResult result) {
            // Single mode accepts any file. The other modes need the matching file-name prefix, so
            // a coarse result that arrives after the switch to scan mode is dropped.
            if (getScanMode() == ScanMode.MODE_SINGLE)
                handleSingleResult(result, filePath);
            else if (getScanMode() == ScanMode.MODE_CAFFE && filePath.contains("coarse_image"))
                handleCaffeResult(result, filePath);
            else if (getScanMode() == ScanMode.MODE_SCAN && filePath.contains("consecutive_image"))
                handleScanResult(result, filePath);
            else if (getScanMode() == ScanMode.MODE_DOUBLE && filePath.contains("consecutive_image"))
                handleDoubleResult(result, filePath);
        }

        public void setFilePath(String imagePath) {
            filePath = imagePath;
        }

        @Override
        protected RecognitionResult doInBackground(Object[] params) {
            return uploadInBackground(params);
        }

        @Override
        protected void onPostExecute(RecognitionResult result) {
            onUploadResult(result);
        }
    };

    /* AsyncTasks cannot be started more than once,
     * so use a wrapper runner to dispatch new tasks
     */
    private class UploadTaskRunner {
        /**
         * Each runner owns one fresh task, so every upload creates a new runner.
         */
        private UploadTask task = new UploadTask();

        public UploadTaskRunner() { }

        public void setPath(String imagePath) {
            task.setFilePath(imagePath);
        }

        public void execute(Object... params) {
            // The shared thread pool lets several frame uploads run at once instead of queuing on
            // the serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }

        public boolean cancel() {
            return task.cancel(true);
        }
    }

    /**
     * Saves the current preview frame and starts its upload off the main thread. Each
     * CaptureHandler tick starts one of these threads.
     */
    private class UploadThread extends Thread {
        private String imagePath = null;

        public void setImagePath(String ip) {
            imagePath = ip;
        }
        
        @Override
        public void run () {
            // After a win, frames that are still scheduled are neither saved nor uploaded.
            if (getMatchStatus() == MatchStatus.kStatusSucceed)
                return;
            
            if (imagePath == null || imagePath.equals(""))
                return;

            // Coarse frames scheduled before the switch out of caffe mode are skipped.
            if (getScanMode() != ScanMode.MODE_CAFFE && imagePath.contains("coarse_image"))
                return;

            // Save the current preview frame, then upload it
            savePreviewFrame(StoragePaths.ROOT_PREFIX + imagePath);

            // The task records the prefixed path, which the result handlers check for their
            // prefixes. The upload itself gets the bare name, which uploadImage resolves under
            // ROOT_DIR.
            UploadTaskRunner task = new UploadTaskRunner();
            task.setPath(StoragePaths.ROOT_PREFIX + imagePath);
            task.execute(imagePath);
        }
    };

    public UploadThread newUploadThread() {
        return new UploadThread();
    }

    // Static handler holding only a weak reference to the activity
    static class CaptureHandler extends Handler {

        WeakReference<TakePhotoActivity> activityRef;
        /**
         * blinkCount counts hint hides for the life of the handler. caffeCount and scanCount
         * number the frame files and bound the capture loops, and are reset per round.
         */
        private int blinkCount = 0;
        private int caffeCount = 0;
        private int scanCount = 0;

        CaptureHandler(TakePhotoActivity outer) {
            activityRef = new WeakReference<TakePhotoActivity>(outer);
        }

        public void resetCaffeCounter() {
            caffeCount = 0;
        }

        public void resetScanCounter() {
            scanCount = 0;
        }

        /**
         * MSG_SHOW_HINT shows the hint and MSG_HIDE_HINT hides it, each 1 s apart. MSG_ENABLE_TORCH
         * turns the torch on. MSG_COARSE_CAPTURE sends a coarse frame every 1 s. MSG_SCAN_CAPTURE
         * sends a scan frame every 500 ms and starts the scan line. MSG_CONSECUTIVE_CAPTURE does the
         * same without the scan line. MSG_START_CAFFE starts a silent caffe capture.
         */
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            TakePhotoActivity outer = activityRef.get();
            if (outer == null)
                return;
            if (msg.what == MSG_SHOW_HINT) {
                // Blink the hint text
                if (outer.lookingForRemoteText.getVisibility() != View.GONE) {
                    outer.lookingForRemoteText.setVisibility(View.VISIBLE);
                    sendEmptyMessageDelayed(MSG_HIDE_HINT, 1000);
                }
            } else if (msg.what == MSG_HIDE_HINT) {
                if (outer.lookingForRemoteText.getVisibility() != View.GONE) {
                    blinkCount++;
                    outer.lookingForRemoteText.setVisibility(View.INVISIBLE);
                    if (blinkCount <= 15)
                        sendEmptyMessageDelayed(MSG_SHOW_HINT, 1000);
                }
            } else if (msg.what == MSG_ENABLE_TORCH) {
                outer.enableTorch();
            } else if (msg.what == MSG_COARSE_CAPTURE) {
                // Sends coarse_image_0 to coarse_image_9 one second apart. The loop ends when
                // caffeCount reaches 10 or when the mode leaves MODE_CAFFE.
                String coarse_filename = "coarse_image_" + caffeCount + ".jpg";
                UploadThread thread = outer.newUploadThread();
                thread.setImagePath(coarse_filename);
                thread.start();

                caffeCount++;
                if (caffeCount < outer.maxCaffeAttempts) {
                    if (outer.getScanMode() == ScanMode.MODE_CAFFE) {
                        sendEmptyMessageDelayed(MSG_COARSE_CAPTURE, 1000);
                    }
                }
            } else if (msg.what == MSG_SCAN_CAPTURE) {
                // The scan line appears and its animation starts once, on the first scan frame
                // while the line is still invisible.
                if (outer.scanLine.getVisibility() == View.INVISIBLE) {
                    outer.scanLine.setVisibility(View.VISIBLE);
                    outer.startScanLineAnimation();
                }

                String consecutive_filename = "consecutive_image_" + scanCount + ".jpg";
                UploadThread thread = outer.newUploadThread();
                thread.setImagePath(consecutive_filename);
                thread.start();

                scanCount++;
                // Reschedules every 500 ms while below the limit and not yet matched. With the
                // default limit of 12, frames 0 to 11 go out over about 5.5 s.
                if (scanCount < outer.scanAttemptLimit &&
                        outer.getMatchStatus() != MatchStatus.kStatusSucceed) {
                    sendEmptyMessageDelayed(MSG_SCAN_CAPTURE, 500);
                }
            } else if (msg.what == MSG_CONSECUTIVE_CAPTURE) {

                String consecutive_filename = "consecutive_image_" + scanCount + ".jpg";
                UploadThread thread = outer.newUploadThread();
                thread.setImagePath(consecutive_filename);
                thread.start();

                scanCount++;
                if (scanCount < outer.scanAttemptLimit &&
                        outer.getMatchStatus() != MatchStatus.kStatusSucceed) {
                    sendEmptyMessageDelayed(MSG_CONSECUTIVE_CAPTURE, 500);
                }
            } else if (msg.what == MSG_START_CAFFE) {
                // Starts a capture in silent mode. If the network or camera is missing,
                // attemptCapture shows its dialog instead.
                outer.attemptCapture(true);
            }
        }
    }

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity.
     */
    private CaptureHandler captureHandler = new CaptureHandler(this);

    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_PHOTO:
                    // A chosen image is uploaded and also shown through MSG_SHOW_PHOTO by
                    // sendImageMessage.
                    if (msg.obj != null) {
                        String uploadImagePath = (String) msg.obj;
                        UploadTaskRunner task = new UploadTaskRunner();
                        task.setPath((String) msg.obj);
                        // A chosen image is uploaded by its full path, so uploadImage uses that
                        // file's own directory.
                        task.execute((String) msg.obj);
                        sendImageMessage(uploadImagePath);
                    }
                    break;
                case MSG_SHOW_PHOTO:
                    if (msg.obj != null) {
                        // Before the image is shown, the masks are hidden and any earlier rotation
                        // is cleared. The decode runs under cameraLock so it does not read a frame
                        // file while it is being written.
                        topMask.setVisibility(View.INVISIBLE);
                        bottomMask.setVisibility(View.INVISIBLE);
                        leftMask.setVisibility(View.INVISIBLE);
                        rightMask.setVisibility(View.INVISIBLE);
                        shareImage.setRotation(0);
                        cameraLock.acquire();
                        String fileName = (String) msg.obj;
                        Bitmap imageBmp = loadBitmap(fileName);
                        shareImage.setImageBitmap(imageBmp);
                        shareLayout.setVisibility(View.VISIBLE);
                        cameraLock.release();
                    }
                    break;
                case MSG_SHOW_MASK:
                    // maskParams always has 7 entries. The pivot comes from entries 5 and 6 scaled
                    // by maskScale, and the view turns by the negated rotation in entry 0.
                    if (maskParams.length == 7) {
                        SystemOut.print("-----maskParams[5]----" + maskParams[5] + "---maskParams[6]---" + maskParams[6]);
                        shareImage.setPivotX(maskParams[5] * maskScale);
                        shareImage.setPivotY(maskParams[6] * maskScale);
                        shareImage.setRotation(-maskParams[0]);
                        animateMask(maskParams);
                    }
                    break;
            }
        }
    };

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * When the focus-tap animation ends, the indicator is hidden and autofocus runs with no
     * callback, so a tap refocuses without capturing a frame.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation == focusAnimator) {
            animateMask(maskParams);
        }

        else if (animation == focusAnimatorSet) {
            focusImage.setVisibility(View.GONE);
            focusImage.clearAnimation();
            if (cameraController != null) {
                cameraController.triggerAutoFocus((Camera.AutoFocusCallback) null);
            }
        }
    }

    // After the first autofocus, capture and upload a frame, then start consecutive captures
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The flag is checked and set under cameraLock, so only the first focus callback of a
            // round captures. initListener and onRestart clear it.
            cameraLock.acquire();
            if (autoFocusDone) {
                cameraLock.release();
                return;
            }

            autoFocusDone = true;
            cameraLock.release();

            if (success) {
                Log.d("autoFocus", " success success success success success success");
            } else {
                Log.d("autoFocus", " failed failed failed failed failed");
            }

            // The focused frame is saved, uploaded as flash_image.jpg and shown, and then
            // consecutive capture starts at once.
            savePreviewFrame(StoragePaths.FLASH_IMAGE_PATH);
            UploadTaskRunner task = new UploadTaskRunner();
            task.setPath(StoragePaths.FLASH_IMAGE_PATH);
            task.execute("flash_image.jpg");
            sendImageMessage(StoragePaths.FLASH_IMAGE_PATH);
            captureHandler.sendEmptyMessageDelayed(MSG_CONSECUTIVE_CAPTURE, 0);
        }
    };

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * Fields used to build an upload. Only ratio is assigned before buildUploadFields is called.
     * picId keeps -1, which leaves it out of the request.
     */
    class UploadParams {
        public Long picId = -1L;
        public Double ratio = 0.0;
        public String name = "N/A";
        public String boundaries;
        public String code = "0";
    }

    /**
     * Passing true starts a new shimmer on the given view and replaces the stored reference.
     * Passing false cancels only the most recently started shimmer, and only if it is still
     * running.
     */
    public void setShimmer(ShimmerTextView shimmerTextView, boolean useIt) {
        if (useIt) {
            this.shimmerAnimator = new Shimmer();
            shimmerAnimator.start(shimmerTextView);
        } else if (shimmerAnimator != null && this.shimmerAnimator.isAnimating()) {
            shimmerAnimator.cancel();
        }
    }

    /**
     * SINGLE handles one photo from the system camera or a picker. DOUBLE captures a focused
     * frame, then up to 4 consecutive frames, and wins at two matches of one model. SCAN sends up
     * to 12 frames with the scan line and wins at three matches. CAFFE sends up to 10 coarse
     * frames until one shows a remote, then switches to SCAN.
     */
    public enum ScanMode {
        MODE_SINGLE,
        MODE_DOUBLE,
        MODE_SCAN,
        MODE_CAFFE;
    }

    /**
     * Falls back to step-by-step identification, using the air-conditioner variant when the device
     * type is AC. It re-arms captureFilePending.
     */
    private void openStepIdentify(){
        Intent view;
        if (deviceName.equals("AC"))
            view = new Intent(TakePhotoActivity.this, StepIdentifyACActivity.class);
        else
            view = new Intent(TakePhotoActivity.this, StepIdentifyActivity.class);
        view.putExtra("Device", deviceName);
        view.putExtra("Brand", brandName);
        // When continuing to step ID, tell the next activity the ID of our first image
        view.putExtra("PicId1", firstPicId);
        captureFilePending = true;
        startActivity(view);
    }

    private void openChooseModel(){
        Intent view;
        view = new Intent(TakePhotoActivity.this, ChooseModelActivity.class);
        view.putExtra("Device", deviceName);
        view.putExtra("Brand", brandName);
        startActivity(view);
    }

    /**
     * Returns true when at least one activity matches the intent under default-category
     * resolution.
     */
    private boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolves = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY
                        | PackageManager.GET_SIGNATURES);
        return resolves.size() > 0;
    }

    /**
     * Checks whether this device has an activity for this permission-editor action. getAngle uses
     * the result to choose which permission dialog to show.
     */
    private boolean hasMiuiPermissionEditor(Context context) {
        Intent intent = new Intent();
        intent.setAction("miui.intent.action.APP_PERM_EDITOR");
        return canHandleIntent(context, intent);
    }

    /**
     * Opens the permission editor for this package. If it fails to start, a short toast is shown
     * instead.
     */
    private void openMiuiPermissionSettings() {
        Intent intent = new Intent();
        intent.setAction("miui.intent.action.APP_PERM_EDITOR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("extra_pkgname", getPackageName());

        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "只有MIUI才可以设置哦", Toast.LENGTH_SHORT).show();
        }
    }

    private void openMiuiAutoStart() {
        Intent intent = new Intent();
        intent.setAction("miui.intent.action.OP_AUTO_START");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * Opens the system wireless settings in a new task.
     */
    public void openWirelessSettings() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    /**
     * Opens a vendor permission manager by explicit component, passing this package's name. If it
     * fails to start, a short toast is shown.
     */
    public void openHuaweiPermissionSettings() {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager",
                "com.huawei.permissionmanager.ui.MainActivity");
        intent.putExtra("package_name", getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "只有Huawei才可以设置哦",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system app-details page for this package, where permissions can be granted.
     */
    public void openAppDetailsSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    /**
     * Launches the system camera once per pending flag. It recreates an empty file at
     * REGULAR_IMAGE_PATH, passes that file's Uri as the output, and starts only if some app
     * handles the capture action. The flag is cleared even when no app resolves.
     */
    private void launchCameraIntent() {
        if (captureFilePending) {
            File dataDirectory;
            final String regularImagePath = StoragePaths.REGULAR_IMAGE_PATH;

            if (regularImagePath.contains("/")) {
                int index = regularImagePath.lastIndexOf('/');
                String dirPath = regularImagePath.substring(0, index);
                dataDirectory = new File(dirPath);
            } else {
                dataDirectory = new File(StoragePaths.ROOT_DIR);
            }

            if (dataDirectory.exists() || dataDirectory.mkdirs()) {
                File upload_image = new File(regularImagePath);
                try {
                    if (upload_image.exists())
                        upload_image.delete();
                    upload_image.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                photoUri = Uri.fromFile(upload_image);

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, 1);
                }
                captureFilePending = false;
            }
        }
    }

    /**
     * Request code 1 is the system camera and 2 is the image picker. A camera result other than OK
     * shows the dialog offering step identify or going back, and a cancelled pick ends the
     * activity. OK results switch to single mode and post the image path to uiHandler for upload
     * and display.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 1) {
                DialogUtil.showChooseDialog(getActivity(), getString(R.string.camera_permission_msg),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openStepIdentify();
                                finish();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        });
            }
            else {
                // User cancelled picture selection
                finish();
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    if (photoUri != null) {
                        setScanMode(ScanMode.MODE_SINGLE);
                        // The camera's output file is rescaled with 1080 and 1440 as its size
                        // limits before the upload is queued.
                        BitmapUtils.scaleImageFile(StoragePaths.REGULAR_IMAGE_PATH,
                                1080,
                                1440);
                        String selectedImage = PathUtils.getPathFromUri(this, photoUri);
                        Message msg = uiHandler.obtainMessage();
                        msg.what = MSG_UPLOAD_PHOTO;
                        msg.obj = selectedImage;
                        uiHandler.sendMessage(msg);

                        if (DeviceManager.locationHelper != null && DeviceManager.locationHelper.getLocation() != null) {
                            AnalyticsTracker.addEventParam("Province", DeviceManager.locationHelper.getLocation().getProvince());
                            AnalyticsTracker.addEventParam("City", DeviceManager.locationHelper.getLocation().getCity());
                            AnalyticsTracker.addEventParam("District", DeviceManager.locationHelper.getLocation().getDistrict());
                        }
                        AnalyticsTracker.addEventParam("DeviceName", deviceName);
                        AnalyticsTracker.addEventParam("BrandName", brandName);
                        AnalyticsTracker.addEventParam("UserName", DeviceManager.currentIrDevice.getUniqueId());
                        AnalyticsTracker.onEvent(TakePhotoActivity.this, "ActionTakePhotoSystem");
                    }
                    break;
                case 2:
                    // A picked picture is a single photo, as the system camera's is.
                    setScanMode(ScanMode.MODE_SINGLE);
                    String selectedImage = PathUtils.getPathFromUri(this, data.getData());
                    Message msg = uiHandler.obtainMessage();
                    msg.what = MSG_UPLOAD_PHOTO;
                    msg.obj = selectedImage;
                    uiHandler.sendMessage(msg);
                    break;
            }
        }
    }

    /**
     * Moves the scan line between -300dp and +300dp over 4 s and reverses forever. Example: at
     * density 3 it travels between -900 and 900 px.
     */
    private void startScanLineAnimation() {

        int translationY = AppUtil.dip2px(this, 300);
        ObjectAnimator anim = ObjectAnimator.ofFloat(scanLine, "translationY", -translationY, translationY)
                .setDuration(4000);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.start();
    }
}
