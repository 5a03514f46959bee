/*
 * Builds and shows full-width, top-anchored modal dialogs from fixed layouts, and each one is
 * closed only by its own buttons. Every show method fills one static slot, currentDialog. It then
 * runs the same window setup after show() and wires buttons that first call the caller's listener
 * and then pass the captured dialog to close(). showConfirmDialog and showGuideDialog do nothing
 * while the slot holds a showing dialog; the other three overwrite the slot without closing what
 * it held. close() clears the slot only when it still points at the dialog being closed, so a
 * dialog opened from inside a listener stays tracked.
 */
package com.renvolor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvolor.R;
import com.renvolor.util.AnalyticsTracker;

import org.and.lib.util.AppUtil;

public class DialogUtil {

    /**
     * Most recently opened dialog, or null once close() has handled it; every show method writes
     * it, and the two that refuse to stack read it first.
     */
    private static Dialog currentDialog;

    /**
     * Shows msg with ok and cancel buttons; both listeners are called without a null check, so
     * each must be non-null by the time a button is tapped.
     */
    public static void showChooseDialog(final Context context, String msg, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.getWindow().setWindowAnimations(R.style.dialog_headset_animstyle);
        currentDialog.setContentView(R.layout.dialog_choose_dialog);
        // Captured before any listener can run, so the click handlers close this dialog even if
        // currentDialog is reassigned in the meantime.
        final Dialog dialog = currentDialog;
        currentDialog.show();
        // Window attributes are changed after show(): the width becomes the full screen width
        // reported by AppUtil, and the dialog sits at the top edge.
        WindowManager.LayoutParams lp = currentDialog.getWindow().getAttributes();
        lp.width = AppUtil.getScreenWidth(context);
        lp.gravity = Gravity.TOP;

        // Zero decor padding lets the content reach the screen edges instead of keeping the
        // window's default inset.
        currentDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);

        currentDialog.getWindow().setAttributes(lp);
        // With outside taps and the back key both disabled, the only way out is a button that
        // calls close().
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(false);
        // The dismiss listener is empty; all cleanup happens in close(), called from the button
        // handlers.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        ((TextView) currentDialog.findViewById(R.id.message)).setText(msg);
        currentDialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs first; this dialog itself is cancelled, not one the
                // listener may have opened.
                okListener.onClick(v);
                close(dialog);
            }
        });
        currentDialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the ok button: the caller's listener first, then this captured
                // dialog is cancelled.
                cancelListener.onClick(v);
                close(dialog);
            }
        });
    }

    /**
     * Shows msg with a single ok button; if a tracked dialog is already on screen it returns at
     * once, so the new message is dropped rather than queued.
     */
    public static void showConfirmDialog(Context context, String msg, final View.OnClickListener okListener) {
        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }
        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.getWindow().setWindowAnimations(R.style.dialog_headset_animstyle);
        currentDialog.setContentView(R.layout.dialog_confirm_dialog);
        final Dialog dialog = currentDialog;
        currentDialog.show();
        WindowManager.LayoutParams lp = currentDialog.getWindow().getAttributes();
        lp.width = AppUtil.getScreenWidth(context);
        lp.gravity = Gravity.TOP;

        currentDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);

        currentDialog.getWindow().setAttributes(lp);
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(false);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        ((TextView) currentDialog.findViewById(R.id.message)).setText(msg);

        currentDialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okListener.onClick(v);
                close(dialog);
            }
        });
    }


    /**
     * Shows a full-screen guide from the caller's layoutId, which must contain photo_guide,
     * message and ok_btn. msg must be non-null because it is searched for device keywords, and
     * like showConfirmDialog this does nothing while another tracked dialog is showing.
     */
    public static void showGuideDialog(final Context context, int layoutId, String msg, final View.OnClickListener okListener) {
        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }
        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN hides the status bar while the guide is up; this dialog also uses a
        // different window animation from the other dialogs.
        currentDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        currentDialog.getWindow().setWindowAnimations(R.style.main_menu_animstyle);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutId, null, false);
        // The first matching keyword branch, in this order, picks the picture: a msg holding both
        // AC and DVD gets the AC picture. Every other device keyword maps to the DVD picture, and
        // anything unmatched falls back to the TV picture.
        if (msg.contains("AC") || msg.contains("空调")) {
            ((ImageView) view.findViewById(R.id.photo_guide)).setBackgroundResource(R.drawable.guide_step_ac);
        } else if (msg.contains("CABLE") || msg.contains("机顶盒")) {
            ((ImageView) view.findViewById(R.id.photo_guide)).setBackgroundResource(R.drawable.guide_step_dvd);
        } else if (msg.contains("NETBOX") || msg.contains("盒子")) {
            ((ImageView) view.findViewById(R.id.photo_guide)).setBackgroundResource(R.drawable.guide_step_dvd);
        } else if (msg.contains("DVD")) {
            ((ImageView) view.findViewById(R.id.photo_guide)).setBackgroundResource(R.drawable.guide_step_dvd);
        } else if (msg.contains("PROJ") || msg.contains("投影仪")) {
            ((ImageView) view.findViewById(R.id.photo_guide)).setBackgroundResource(R.drawable.guide_step_dvd);
        } else {
            ((ImageView) view.findViewById(R.id.photo_guide)).setBackgroundResource(R.drawable.guide_step_tv);
        }
        currentDialog.setContentView(view);
        final Dialog dialog = currentDialog;
        currentDialog.show();
        WindowManager.LayoutParams lp = currentDialog.getWindow().getAttributes();
        lp.width = AppUtil.getScreenWidth(context);
        lp.gravity = Gravity.TOP;

        currentDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);

        currentDialog.getWindow().setAttributes(lp);
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(false);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        ((TextView) currentDialog.findViewById(R.id.message)).setText(msg);

        currentDialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okListener.onClick(v);
                close(dialog);
            }
        });
    }

    /**
     * Shows an editable field with hint as its placeholder; cancel only closes the dialog and
     * never notifies the caller.
     */
    public static void showInputDialog(Context context, String hint, final View.OnClickListener okListener) {
        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.getWindow().setWindowAnimations(R.style.dialog_headset_animstyle);
        currentDialog.setContentView(R.layout.dialog_input_dialog);
        final Dialog dialog = currentDialog;
        currentDialog.show();
        WindowManager.LayoutParams lp = currentDialog.getWindow().getAttributes();
        lp.width = AppUtil.getScreenWidth(context);
        lp.gravity = Gravity.TOP;

        currentDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);

        currentDialog.getWindow().setAttributes(lp);
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(false);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        // In this layout the message id is an EditText, not the TextView used by the other
        // layouts.
        final EditText input = (EditText) currentDialog.findViewById(R.id.message);
        input.setHint(hint);

        currentDialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(dialog);
            }
        });
        currentDialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The EditText, not the tapped button, is passed as the View, so the listener
                // reads the entered text by casting its argument.
                okListener.onClick(input);
                close(dialog);
            }
        });
    }

    /**
     * Same two-button flow as showChooseDialog, plus a pi view that launches an external page.
     */
    public static void showInsertPiDialog(final Context context, String msg, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
        currentDialog = new Dialog(context);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.getWindow().setWindowAnimations(R.style.dialog_headset_animstyle);
        currentDialog.setContentView(R.layout.dialog_insert_pi_dialog);
        final Dialog dialog = currentDialog;
        currentDialog.show();
        WindowManager.LayoutParams lp = currentDialog.getWindow().getAttributes();
        lp.width = AppUtil.getScreenWidth(context);
        lp.gravity = Gravity.TOP;

        currentDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);

        currentDialog.getWindow().setAttributes(lp);
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(false);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        currentDialog.findViewById(R.id.pi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an analytics event and then opens a fixed web address with ACTION_VIEW;
                // this handler never calls close(), so the dialog remains open.
                AnalyticsTracker.onEvent(context,"ActionTaobao");
                Uri uri = Uri.parse("http://c.tb.cn/c.ZfYTP");
                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                context.startActivity(it);
            }
        });
        ((TextView) currentDialog.findViewById(R.id.message)).setText(msg);
        currentDialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okListener.onClick(v);
                close(dialog);
            }
        });
        currentDialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onClick(v);
                close(dialog);
            }
        });
    }

    /** Cancels this dialog, and forgets it if it is still the current one. */
    private static void close(Dialog dialog) {
        // cancel() also runs the empty dismiss listener; the identity check then leaves
        // currentDialog alone when a listener has already put a newer dialog into the slot.
        dialog.cancel();
        if (currentDialog == dialog) {
            currentDialog = null;
        }
    }
}
