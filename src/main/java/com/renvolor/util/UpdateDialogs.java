/*
 * Runs an update check through UmengUpdateAgent and answers it with one of two top-anchored,
 * full-width dialogs: an update prompt or a message with a single OK button. checkUpdate turns off
 * the agent's own popup and its Wi-Fi-only setting, registers a listener and starts the check. The
 * listener chooses what to show from the status and a version comparison, and both dialogs use the
 * caller's context.
 */
package com.renvolor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.renvolor.R;
import com.renvolor.layout.ToastHelper;
import com.renvolor.widget.LoadingDialog;

import java.io.File;

import org.and.lib.util.AppUtil;

/**
 * UpdateDialogs
 * 更新弹框
 */
public class UpdateDialogs {
    /**
     * Shared by both dialogs below. showUpdateDialog overwrites it, and each dialog's buttons cancel
     * their own dialog.
     */
    private static Dialog updateDialog;

    /**
     * 检查更新
     *
     * @param context
     * @param clicked
     */
    public static void checkUpdate(final Context context, final boolean clicked) {
        // The listener is registered before update is called so this check's result reaches it,
        // and the automatic popup is off so only the dialogs here appear.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int status,
                                         UpdateResponse updateInfo) {
                // Any loading indicator is closed first, whatever the status.
                LoadingDialog.dismissLoading();
                // Statuses 0 to 3 are handled; any other status shows nothing.
                switch (status) {
                    case 0: // has update
                        try {
                            // Both versions are compared part by part. A versionName or server
                            // version that is not numbers and dots throws and is caught, so nothing
                            // is shown.
                            String version = context
                                    .getPackageManager().getPackageInfo(
                                            context.getPackageName(), 0).versionName;
                            String versionServer = updateInfo.version;
                            // Only a server version strictly newer than the installed one shows
                            // the prompt; an equal or older one counts as up to date.
                            if (UpdateHelper.compareVersions(version, versionServer) < 0) {
                                showUpdateDialog(context, updateInfo);
                            } else {// 当前为最新版本
                                // clicked gates every message except the update prompt, which
                                // appears whether or not clicked is true.
                                if (clicked) {
                                    showConfirmDialog(context, "您的软件是最新版本");
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1: // has no update
                        if (clicked) {
                            showConfirmDialog(context, "您的软件是最新版本");

                        }

                        break;
                    case 2: // none wifi
                        if (clicked) {
                            ToastHelper.showToast(context, "没有wifi连接， 只在wifi下更新");
                        }
                        break;
                    case 3: // time out
                        if (clicked) {
                            ToastHelper.showToast(context, "网络连接超时");
                        }
                        break;
                }
            }
        });
        UmengUpdateAgent.update(context);
    }

    /**
     * 显示确认dialog
     *
     * @param context
     */
    public static void showConfirmDialog(final Context context, String message) {

        // A new confirm dialog is built only when none is showing; while either dialog is visible,
        // a call here does nothing.
        if (updateDialog == null || !updateDialog.isShowing())

        {
            updateDialog = new Dialog(context);
            updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            updateDialog.getWindow().setWindowAnimations(
                    R.style.dialog_headset_animstyle);
            updateDialog.setContentView(R.layout.dialog_confirm_dialog);
            updateDialog.show();
            android.view.WindowManager.LayoutParams lp = updateDialog
                    .getWindow().getAttributes();
            // The width is the full screen width from AppUtil, and the decor padding is cleared so
            // the content spans it.
            lp.width = AppUtil.getScreenWidth(context);
            lp.gravity = Gravity.TOP;
            updateDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            updateDialog.getWindow().setAttributes(lp);
            // Outside touches and the back key are ignored, so the OK button is the only way to
            // close it.
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setCancelable(false);
            updateDialog.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            TextView messageView = (TextView) updateDialog
                    .findViewById(R.id.message);
            messageView.setText(message);
            final Dialog confirmDialog = updateDialog;
            updateDialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.cancel();

                }
            });

        }
    }

    /**
     * Always builds a new prompt without checking whether one is already showing, and replaces
     * updateDialog, so an earlier dialog stays open but is no longer referenced here.
     */
    public static void showUpdateDialog(final Context context,
                                        final UpdateResponse updateInfo) {

        updateDialog = new Dialog(context);
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialog.getWindow().setWindowAnimations(
                R.style.dialog_headset_animstyle);
        updateDialog.setContentView(R.layout.dialog_choose_dialog);
        // The click listeners need this final local to refer to the dialog they belong to.
        final Dialog dialog = updateDialog;
        updateDialog.show();
        android.view.WindowManager.LayoutParams lp = updateDialog.getWindow()
                .getAttributes();
        lp.width = AppUtil.getScreenWidth(context);
        lp.gravity = Gravity.TOP;
        updateDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        updateDialog.getWindow().setAttributes(lp);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.setCancelable(false);
        updateDialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // The text is the found_update string, then the server's version, then the download_now
        // string.
        String message = context.getString(R.string.found_update)
                + updateInfo.version
                + context.getString(R.string.download_now);

        TextView messageView = (TextView) updateDialog
                .findViewById(R.id.message);
        messageView.setText(message);
        updateDialog.findViewById(R.id.ok_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // A file already downloaded for this response is installed directly;
                        // otherwise the agent downloads it in the background and a toast says so.
                        File file = UmengUpdateAgent
                                .downloadedFile(context, updateInfo);
                        if (file != null) {
                            UmengUpdateAgent.startInstall(context, file);
                        } else {
                            UmengUpdateAgent.startDownload(context, updateInfo);
                            ToastHelper.showToast(context, "进入后台下载中，请稍后");
                        }
                    }
                });
        updateDialog.findViewById(R.id.cancel_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only dismisses the prompt; nothing is recorded, so the next check
                        // prompts again.
                        dialog.cancel();

                    }
                });
    }

}
