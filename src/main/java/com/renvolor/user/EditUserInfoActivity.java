/*
 * Lets a logged-in user view and change profile fields and the avatar. Text fields are filled from
 * UserSession, and each edit row opens EditUserInfoItemActivity with an "ItemId" extra. The saved
 * value comes back as the "UserItem" extra and is put into the matching view. The avatar goes from
 * a top-pinned dialog to the camera or gallery, then to a system crop intent, and the crop result
 * is decoded, stored as the session avatar and sent with updateProfile. cameraPhotoPath and
 * photoPath carry file paths between these separate activity results. Logout asks for
 * confirmation, then finishes and opens LoginActivity.
 */
package com.renvolor.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.app.StoragePaths;
import com.renvolor.data.Program;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.BitmapUtil;
import com.renvolor.util.ImageUtil;
import com.renvolor.util.PathUtils;
import com.renvolor.widget.DialogUtil;
import com.renvolor.layout.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.and.lib.aquery.AndQuery;
import org.and.lib.util.AppUtil;
import org.and.lib.widget.CircleImageView;

public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener {
    public List<Program> choices;
    private Dialog photoDialog;
    private TextView usernameView, nicknameView, emailView, signView;
    private CircleImageView photoView;
    /**
     * Path of the image last chosen for the avatar: the compressed camera copy, the crop output
     * file, or the fallback bitmap saved under files/dcim. The photo view is loaded from it after
     * each crop result.
     */
    private String photoPath;
    /**
     * File the camera app is told to write to. It is set when the camera button is tapped and read
     * in the background copy once the camera result arrives, since the camera branch takes the
     * image from this file and not from the result intent.
     */
    private String cameraPhotoPath;
    /**
     * Holds the avatar in the form BitmapUtil.bitmapToString returns, or the session value when
     * one is present at load. The same value goes into UserSession and updateProfile.
     */
    private String avatarPath = null;

    /**
     * Each code ties a startActivityForResult call to its branch in onActivityResult. They are
     * final with constant initialisers, so they count as compile-time constants, which the switch
     * case labels there require. Giving two of them the same value would not compile.
     */
    private final int requestCameraCode = 1;
    private final int requestCropCode = 2;
    private final int requestPickCode = 3;
    private final int requestUsernameCode = 4;
    private final int requestNicknameCode = 5;
    private final int requestEmailCode = 6;
    private final int requestSignCode = 7;

    @Override
    public int contentView() {
        return R.layout.user_info_edit;
    }

    @Override
    public void findViewsById() {
        usernameView = (TextView) findViewById(R.id.edit_username_content);
        nicknameView = (TextView) findViewById(R.id.edit_nickname_content);
        emailView = (TextView) findViewById(R.id.edit_email_content);
        photoView = (CircleImageView) findViewById(R.id.edit_photo);
    }

    @Override
    public void initListener() {
        // Reports the class name through CommandSender before filling the views, which
        // findViewsById must already have bound.
        CommandSender.getInstance().sendCommand(getClass().getName());
        populateUserInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("EditUserInfo");
        AnalyticsTracker.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("EditUserInfo");
        AnalyticsTracker.onPause(this);
    }

    private void populateUserInfo() {
        // When no user is logged in, the login screen is started, but this method goes on and
        // fills the views from whatever UserSession holds.
        if (!UserSession.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
        }

        // Each field is set only when its session value is non-null, so a missing value leaves the
        // layout's own text in place.
        if (UserSession.getUsername() != null) {
            usernameView.setText(UserSession.getUsername());
        }
        if (UserSession.getNickname() != null) {
            nicknameView.setText(UserSession.getNickname());
        }
        if (UserSession.getEmail() != null) {
            emailView.setText(UserSession.getEmail());
        }
        // An avatar is loaded only for a non-empty path, and that value is also kept in
        // avatarPath.
        if (UserSession.getAvatarPath() != null && !UserSession.getAvatarPath().isEmpty()) {
            avatarPath = UserSession.getAvatarPath();
            photoView.setImageBitmap(BitmapUtil.loadBitmap(avatarPath));
        }
    }

    @Override
    public void initValue() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.edit_photo).setOnClickListener(this);
        findViewById(R.id.reset_photo_text).setOnClickListener(this);
        findViewById(R.id.user_logout).setOnClickListener(this);

        findViewById(R.id.edit_username_info).setOnClickListener(this);
        findViewById(R.id.edit_nickname_info).setOnClickListener(this);
        findViewById(R.id.edit_email_info).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            onBackPressed();
        } else if (view.getId() == R.id.edit_photo) {
            showPhotoDialog();
        } else if (view.getId() == R.id.reset_photo_text) {
            // The reset text opens the same photo dialog as tapping the picture.
            showPhotoDialog();
        } else if (view.getId() == R.id.edit_username_info) {
            Intent intent = new Intent(this, EditUserInfoItemActivity.class);
            intent.putExtra("ItemId", "UserId");
            // The username editor opens only while the session has no username. Once one is set,
            // tapping this row does nothing.
            if (UserSession.getUsername() == null) {
                startActivityForResult(intent, requestUsernameCode);
            }
        } else if (view.getId() == R.id.edit_nickname_info) {
            Intent intent = new Intent(this, EditUserInfoItemActivity.class);
            intent.putExtra("ItemId", "NickName");
            startActivityForResult(intent, requestNicknameCode);
        } else if (view.getId() == R.id.edit_email_info) {
            Intent intent = new Intent(this, EditUserInfoItemActivity.class);
            intent.putExtra("ItemId", "Email");
            startActivityForResult(intent, requestEmailCode);
        } else if (view.getId() == R.id.user_logout) {
            // Logout goes through a confirm dialog. The second listener is the cancel action and
            // leaves everything as it is.
            DialogUtil.showChooseDialog(
                    getActivity(),
                    getString(R.string.confirm_logout),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This screen is finished, then the login screen is opened with empty
                            // "Username" and "Password" extras.
                            EditUserInfoActivity.this.finish();
                            Intent intent = new Intent(EditUserInfoActivity.this, LoginActivity.class);
                            intent.putExtra("Username", "");
                            intent.putExtra("Password", "");
                            startActivity(intent);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // User cancelled
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera, gallery or crop, are ignored
        // and leave the current avatar and fields unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                case requestCameraCode:
                    // Start background data copy
                    new AsyncTask<Void, Integer, String>() {
                        String destPath;

                        @Override
                        protected void onPreExecute() {
                            // The target name is chosen in onPreExecute, before doInBackground
                            // runs, from StoragePaths.ROOT_PREFIX followed by the current millis
                            // and ".jpg".
                            destPath = StoragePaths.ROOT_PREFIX + System.currentTimeMillis() + ".jpg";
                        }

                        @Override
                        protected String doInBackground(Void... param) {
                            String path = null;
                            // With no camera path set, nothing is copied and null is returned.
                            if (cameraPhotoPath != null) {
                                File src = new File(cameraPhotoPath);
                                File dst = new File(destPath);
                                if (ImageUtil.compressImageSafely(src, dst, true)) {
                                    ImageUtil.log("拍照复制文件成功：destPath" + destPath);
                                    photoPath = destPath;
                                    path = destPath;
                                    Uri uri = Uri.fromFile(new File(destPath));
                                    startCrop(uri);
                                } else {
                                    ImageUtil.log("复制文件失败！");
                                    path = null;
                                }
                            }
                            return path;
                        }

                        @Override
                        protected void onPostExecute(String path) {
                            onCopyFinished(path);
                        }

                        protected void onCopyFinished(String path) {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                if (path == null) {
                                }
                            }
                        }
                    }.execute();

                    break;
                case requestPickCode:
                    // Gallery results go straight to cropping with the URI the picker returned.
                    startCrop(data.getData());
                    break;
                case requestCropCode:
                    // The crop result is read first as a file through its URI path. If that gives
                    // no bitmap, the "data" extra requested by return-data in startCrop is used
                    // instead.
                    Uri uri = data.getData();
                    if (uri != null) {
                        bitmap = BitmapFactory.decodeFile(uri.getPath());
                        photoPath = uri.getPath();
                    }
                    if (bitmap == null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            Bitmap photo = (Bitmap) extras.get("data");
                            // The fallback bitmap is saved under the app's files/dcim with a
                            // millis name. Whichever bitmap is found then updates the session
                            // avatar and is sent to the profile, with the other fields left null.
                            String cachePath = getActivity().getFilesDir().getAbsolutePath() + File.separator + "dcim" + File.separator;
                            String path = cachePath + System.currentTimeMillis() + ".jpg";
                            ImageUtil.saveBitmap(photo, cachePath, path);
                            photoPath = path;
                            bitmap = photo;
                        }
                    }
                    // Nothing is stored or sent when neither source yields a bitmap.
                    if (bitmap != null) {
                        avatarPath = BitmapUtil.bitmapToString(bitmap);
                        UserSession.setAvatarPath(avatarPath);
                        UserSession.updateProfile(null, null, null, avatarPath);
                    }

                    ((AndQuery) query.find(R.id.edit_photo)).image(photoPath);
                    break;
                case requestUsernameCode:
                    // The field editor returns the saved text in the "UserItem" extra of its
                    // result intent.
                    String username = data.getStringExtra("UserItem");
                    usernameView.setText(username);
                    break;
                case requestNicknameCode:
                    String nickname = data.getStringExtra("UserItem");
                    nicknameView.setText(nickname);
                    break;
                case requestEmailCode:
                    String email = data.getStringExtra("UserItem");
                    emailView.setText(email);
                    break;
                case requestSignCode:
                    String sign = data.getStringExtra("UserItem");
                    signView.setText(sign);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the system crop activity for the image at input, and its result comes back to
     * onActivityResult under requestCropCode. The extras ask for a square crop scaled to 150 by
     * 150 JPEG, with the bitmap returned inline as "data" and face detection off.
     */
    public void startCrop(Uri input) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        // From KitKat the input URI is turned into a file path and then a file URI. Older versions,
        // and a URI with no file path, pass it through as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String url = PathUtils.getPathFromUri(this, input);
            intent.setDataAndType(url != null ? Uri.fromFile(new File(url)) : input, "image/*");
        } else {
            intent.setDataAndType(input, "image/*");
        }

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, requestCropCode);
    }

    private void showPhotoDialog() {
        // The dialog and the choices list are built once and reused on later opens. A null device
        // list becomes an empty one, so choices is never null after the first call.
        if (photoDialog == null) {
            choices = DeviceManager.getDevices();
            if (choices == null) {
                choices = new ArrayList<Program>();
            }
            photoDialog = new Dialog(this);
            photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            photoDialog.getWindow().setWindowAnimations(R.style.dialog_headset_animstyle);
            photoDialog.setContentView(R.layout.layout_edit_photo_from_camera);
        }

        // Window size and position are set after show(): full screen width, pinned to the top,
        // with no decor padding. Outside taps and back do not close it, so only the dialog's
        // buttons dismiss it.
        photoDialog.show();
        WindowManager.LayoutParams params = photoDialog.getWindow().getAttributes();
        params.width = AppUtil.getScreenWidth(this);
        params.gravity = Gravity.TOP;
        photoDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        photoDialog.getWindow().setAttributes(params);
        photoDialog.setCanceledOnTouchOutside(false);
        photoDialog.setCancelable(false);
        // A fresh listener is attached to the three buttons on every open, replacing the previous
        // one.
        PhotoDialogClickListener photoDialogClickListener = new PhotoDialogClickListener();
        photoDialog.findViewById(R.id.cancel_btn).setOnClickListener(photoDialogClickListener);
        photoDialog.findViewById(R.id.camera_btn).setOnClickListener(photoDialogClickListener);
        photoDialog.findViewById(R.id.photo_btn).setOnClickListener(photoDialogClickListener);
    }

    private class PhotoDialogClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.cancel_btn) {
                photoDialog.dismiss();
            } else if (view.getId() == R.id.camera_btn) {
                photoDialog.dismiss();
                Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                // A new target file path is made for each capture. A null or empty path shows a
                // toast instead, and the camera is not started.
                cameraPhotoPath = ImageUtil.createPhotoPath(getActivity());
                if (cameraPhotoPath != null && !cameraPhotoPath.equals("")) {
                    // EXTRA_OUTPUT makes the camera write the full image to cameraPhotoPath, which
                    // the requestCameraCode branch then copies.
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPhotoPath)));
                    intentCamera.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    EditUserInfoActivity.this.startActivityForResult(intentCamera, requestCameraCode);
                } else {
                    ToastHelper.showToast(getActivity(), "请插入内存卡");
                }
            } else if (view.getId() == R.id.photo_btn) {
                // The picker is asked for any image type from external media, and its URI comes
                // back under requestPickCode.
                Intent pickPicture = new Intent(Intent.ACTION_GET_CONTENT);
                pickPicture.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                EditUserInfoActivity.this.startActivityForResult(pickPicture, requestPickCode);
                photoDialog.dismiss();
            }
        }
    }

}
