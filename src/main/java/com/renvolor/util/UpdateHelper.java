/*
 * Runs an app-update check through the Baidu auto-update SDK and turns the result into full-width,
 * top-aligned dialogs. checkUpdate hands an UpdateCheckListener to the SDK. When the SDK answers,
 * the listener compares the installed versionName with the offered one and shows either a "latest
 * version" message or a choice dialog. That dialog's OK button installs a ready package or starts
 * a background download, which UpdateDownloadListener installs when it finishes.
 * showUmengUpdateDialog offers the same choice for an Umeng UpdateResponse, and every dialog goes
 * through the one static dialog field.
 */
package com.renvolor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.baidu.autoupdatesdk.CPUpdateDownloadCallback;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;
import com.renvolor.R;
import com.renvolor.DeviceManager;
import com.renvolor.layout.ToastHelper;

import java.io.File;

import org.and.lib.util.AppUtil;

public class UpdateHelper {

    /**
     * Shared by every dialog this class shows. Each new dialog replaces it, and each dialog's
     * buttons cancel their own dialog.
     */
    private static Dialog dialog;

    /**
     * Receives the SDK's check result. notifyWhenLatest decides whether the "already latest"
     * outcome shows a message dialog or stays silent.
     */
    private static class UpdateCheckListener implements CPCheckUpdateCallback {

        private boolean notifyWhenLatest = false;

        UpdateCheckListener(boolean notify) {
            notifyWhenLatest = notify;
        }

        @Override
        public void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall) {
            // Both values null means the SDK offered nothing at all.
            if (info == null && infoForInstall == null) {
                // 没有更新
                if (notifyWhenLatest){
                    showMessageDialog(DeviceManager.appContext,"您的软件是最新版本");
                }
            } else {
                try {
                    // Reads the installed versionName from the package manager. A failed lookup
                    // also lands in the catch below, so the update dialog is shown anyway.
                    PackageInfo packageInfo = DeviceManager.appContext.getPackageManager().getPackageInfo(DeviceManager.appContext.getPackageName(), 0);
                    String version = packageInfo.versionName;
                    // A ready-to-install package's version takes precedence. Names are compared
                    // part by part, so "1.10" is newer than "1.9". If either fails to parse, the
                    // exception is caught and the dialog below is still shown.
                    String newVersion = (infoForInstall != null)?infoForInstall.getAppVersionName():info.getAppVersionName();
                    // For example, installed "1.2" and offered "1.2.0" compare as 0, so no dialog
                    // appears. Installed "1.9" and offered "1.10" compare below 0, so control
                    // falls through to the dialog.
                    if (compareVersions(version, newVersion) >= 0){
                        if (notifyWhenLatest){
                            showMessageDialog(DeviceManager.appContext,"您的软件是最新版本");
                        }
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // updateDialog keeps this exact instance, so the buttons close this dialog even if
                // the shared field is replaced by a later dialog.
                dialog = new Dialog(DeviceManager.appContext);
                final Dialog updateDialog = dialog;
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setWindowAnimations(R.style.dialog_headset_animstyle);
                dialog.setContentView(R.layout.dialog_choose_dialog);
                dialog.show();
                // The window is adjusted after show(). It is stretched to the full screen width,
                // pinned to the top, and its decor padding is removed so the layout reaches the
                // edges.
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = AppUtil.getScreenWidth(DeviceManager.appContext);
                params.gravity = Gravity.TOP;
                dialog.getWindow().getDecorView().setPadding(0,0,0,0);
                dialog.getWindow().setAttributes(params);
                // Neither an outside touch nor the back key closes it, so only the two buttons can
                // dismiss it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {


                    }

                });

                // The ready-to-install package wins only when its install path is non-empty. If
                // that path is empty and info is null, the message keeps the layout's default
                // text.
                if (infoForInstall != null && !TextUtils.isEmpty(infoForInstall.getInstallPath())) {
                    String msg = DeviceManager.appContext.getString(R.string.found_update) + infoForInstall.getAppVersionName() + DeviceManager.appContext.getString(R.string.download_now);
                    TextView message = (TextView)dialog.findViewById(R.id.message);
                    message.setText(msg);
                } else if (info != null){
                    String msg = DeviceManager.appContext.getString(R.string.found_update) + info.getAppVersionName() + DeviceManager.appContext.getString(R.string.download_now);
                    TextView message = (TextView)dialog.findViewById(R.id.message);
                    message.setText(msg);
                }

                // Follows the same choice as the message: install from the local path, or start an
                // SDK download whose callbacks go to UpdateDownloadListener. If neither case
                // holds, the click only closes the dialog.
                dialog.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        updateDialog.cancel();
                        // 自主安装接口的用法
                        if (infoForInstall != null && !TextUtils.isEmpty(infoForInstall.getInstallPath())) {
                            BDAutoUpdateSDK.cpUpdateInstall(DeviceManager.appContext, infoForInstall.getInstallPath());
                        } else if (info != null){
                            BDAutoUpdateSDK.cpUpdateDownload(DeviceManager.appContext, info, new UpdateDownloadListener());
                            ToastHelper.showToast(DeviceManager.appContext,"进入后台下载中，请稍后");


                        }
                    }
                });

                dialog.findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        updateDialog.cancel();
                    }
                });


            }
        }
    };

    /**
     * Only logs start, progress, stop and failure, so a failed download shows nothing to the user.
     * When the download completes, it passes the file path to the SDK installer.
     */
    private static class UpdateDownloadListener implements CPUpdateDownloadCallback {

        @Override
        public void onStart() {
            Log.d("Baidu update :" , "Download onStart");
        }

        @Override
        public void onPercent(int percent, long rcvLen, long fileSize) {
            // 回调下载进度，percent表示百分比，rcvLen表示收到的数据大小，fileSize表示文件的大小
            Log.d("Download onPercent: " , percent + "%");

        }

        @Override
        public void onFail(Throwable error, String content) {
            Log.d("Download onFail: " , content);
        }

        @Override
        public void onStop() {
            Log.d("Baidu update :" , "Download onStop");
        }

        @Override
        public void onDownloadComplete(String path) {
            // 下载完毕后安装
            Log.d("onDownloadComplete: " , path);


            BDAutoUpdateSDK.cpUpdateInstall(DeviceManager.appContext, path);

        }
    }

    /**
     * Compares dotted version names number by number, a missing part counting as 0: below 0 when
     * a is older than b, 0 when equal, above 0 when newer. A part that is no number throws.
     */
    static int compareVersions(String a, String b) {
        // split takes a regex, so the dot is escaped, because a bare "." would match every
        // character. For example, "1.2" against "1.2.1" reaches i = 2, compares 0 with 1, and
        // returns a negative value.
        String[] as = a.split("\\."), bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int diff = Integer.compare(i < as.length ? Integer.parseInt(as[i]) : 0, i < bs.length ? Integer.parseInt(bs[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Returns at once. The outcome arrives later through UpdateCheckListener, which uses the
     * application context rather than this context.
     */
    public static void checkUpdate(Context context,boolean notify) {
        // notify为true时，已是最新版本也会弹框提示
        BDAutoUpdateSDK.cpUpdateCheck(context, new UpdateCheckListener(notify));
    }

    public static void showMessageDialog(Context context,String msg){
        // A new message dialog is built only when the shared dialog is absent or hidden. While any
        // dialog from this class is on screen, including an update choice, the message is dropped
        // without a trace.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setWindowAnimations(R.style.dialog_headset_animstyle);
            dialog.setContentView(R.layout.dialog_confirm_dialog);
            // Captured here so the OK button closes this instance and not whatever the shared
            // field holds when it is clicked.
            final Dialog messageDialog = dialog;
            dialog.show();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = AppUtil.getScreenWidth(context);
            params.gravity = Gravity.TOP;
            dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            dialog.getWindow().setAttributes(params);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {


                }

            });

            TextView message = (TextView) dialog.findViewById(R.id.message);
            message.setText(msg);

            // This layout has a single OK button, and it only closes the dialog.
            dialog.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    messageDialog.cancel();
                }
            });
        }
    }

    public static void showUmengUpdateDialog(final Context context, final  UpdateResponse response){
        // Unlike showMessageDialog, this replaces the shared dialog unconditionally, even while
        // another dialog is showing.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setWindowAnimations(R.style.dialog_headset_animstyle);
        dialog.setContentView(R.layout.dialog_choose_dialog);
        final Dialog umengDialog = dialog;
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = AppUtil.getScreenWidth(context);
        params.gravity = Gravity.TOP;
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {


            }

        });

        // The text is response.updateLog placed between the found_update and download_now strings.
        String msg = context.getString(R.string.found_update) + response.updateLog + context.getString(R.string.download_now);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText(msg);

        dialog.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the Umeng install or download starts. Its context
                // and response come from the final parameters captured by this handler.
                umengDialog.cancel();
                // 已下载则直接安装，否则开始下载
                File file = UmengUpdateAgent.downloadedFile(context, response);
                if (file != null) {
                    UmengUpdateAgent.startInstall(context, file);
                }else {
                    UmengUpdateAgent.startDownload(context, response);
                    // The toast is shown only on the download path, since an install starts right
                    // away.
                    ToastHelper.showToast(context,"进入后台下载中，请稍后");
                }
            }
        });

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling records no state here, so a later call shows the same offer again.
                umengDialog.cancel();
            }
        });
    }
}
