/*
 * Checks for a newer build through UpdateManager and, when the result allows it, shows a
 * full-width prompt whose confirm button starts a download. The callback stores the returned
 * AppInfo in the static updateInfo and posts an empty message, so updateHandler builds the dialog
 * on the thread its looper runs. The dialog and the download use DeviceManager.appContext, not the
 * context given to checkUpdate.
 */
package com.renvolor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.qihoo.appstore.updatelib.AppInfo;
import com.qihoo.appstore.updatelib.UpdateManager;
import com.renvolor.R;
import com.renvolor.DeviceManager;
import com.renvolor.layout.ToastHelper;

import org.and.lib.util.AppUtil;

/**
 * AppUpdater
 * 360检查更新工具类
 */
public class AppUpdater {

    /**
     * The caller's package name and a new UpdateInfoCallback are passed; the result arrives
     * through that callback.
     */
    public static void checkUpdate(Context context, boolean silent) {
        UpdateManager.a(context, true, false, context.getPackageName(), new UpdateInfoCallback());
    }

    private static class UpdateInfoCallback implements UpdateManager.a_2 {
        public UpdateInfoCallback() {
        }

        @Override
        public void a(final boolean success, final Bundle data) {
            AppUpdater.updateInfo = data.getParcelable("UpdateInfo");
            Message message = new Message();
            AppUpdater.updateHandler.sendMessage(message);
        }
    }

    /**
     * Passed to the download call made from the confirm button; all three callbacks have empty
     * bodies, so download progress and completion change nothing on screen.
     */
    private static UpdateManager.b_2 updateListener = new UpdateManager.b_2() {

        @Override
        public void a(AppInfo arg0, long arg1, long arg2) {

        }

        @Override
        public void a(AppInfo arg0, boolean arg1, Bundle arg2) {

        }

        @Override
        public void a(AppInfo arg0) {

        }

    };


    /**
     * Shared by the callback, the handler and the confirm button, which hands it back to
     * UpdateManager for the download.
     */
    public static AppInfo updateInfo = null;
    private static Dialog updateDialog;

    /**
     * The no-argument Handler binds to the looper of the thread that first initializes this class,
     * and handleMessage runs there, which is where the dialog is created and shown.
     */
    public static Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Returns without any dialog when no AppInfo was received or when its a field is
            // false.
            if (updateInfo == null || !updateInfo.a) {
                return;
            } else {
                updateDialog = new Dialog(DeviceManager.appContext);
                updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                updateDialog.getWindow().setWindowAnimations(
                        R.style.dialog_headset_animstyle);
                updateDialog.setContentView(R.layout.dialog_choose_dialog);
                // Listeners capture this final copy, so they close the dialog built in this call
                // even if updateDialog is later reassigned.
                final Dialog dialog = updateDialog;
                updateDialog.show();
                android.view.WindowManager.LayoutParams lp = updateDialog
                        .getWindow().getAttributes();
                // The dialog takes the full screen width and sits at the top edge; the decor
                // padding is cleared so the content reaches both sides.
                lp.width = AppUtil.getScreenWidth(DeviceManager.appContext);
                lp.gravity = Gravity.TOP;
                updateDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
                updateDialog.getWindow().setAttributes(lp);
                // Neither outside touches nor the back key close the prompt; only the two buttons
                // do.
                updateDialog.setCanceledOnTouchOutside(false);
                updateDialog.setCancelable(false);
                updateDialog.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });

                // The text is the found_update string, then updateInfo.c, then the download_now
                // string, whichever branch runs.
                if (updateInfo.h == null || TextUtils.isEmpty(updateInfo.h)) {
                    if (updateInfo != null) {
                        String message = DeviceManager.appContext.getString(R.string.found_update)
                                + updateInfo.c
                                + DeviceManager.appContext.getString(R.string.download_now);

                        TextView messageView = (TextView) updateDialog
                                .findViewById(R.id.message);
                        messageView.setText(message);
                    }
                } else {
                    String message = DeviceManager.appContext.getString(R.string.found_update)
                            + updateInfo.c
                            + DeviceManager.appContext.getString(R.string.download_now);

                    TextView messageView = (TextView) updateDialog
                            .findViewById(R.id.message);
                    messageView.setText(message);
                }
                updateDialog.findViewById(R.id.ok_btn).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                                UpdateManager.a(DeviceManager.appContext, updateInfo, true, true, updateListener);
                                ToastHelper.showToast(DeviceManager.appContext, "进入后台下载中，请稍后");
                            }
                        });
                updateDialog.findViewById(R.id.cancel_btn).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
            }

        }
    };
}
