/*
 * Shows simple message dialogs with an optional title and one or two buttons, using a custom
 * layout. The MessageDialog object itself is never shown. Instead, showTitledDialog puts its
 * inflated view into a fresh AlertDialog.Builder, fills in the texts, adds the buttons and shows
 * the built dialog. Each static helper creates a new MessageDialog, so every call gets its own
 * view; the helpers differ only in title, button labels and listeners.
 */
package com.renvolor.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renvolor.R;

public class MessageDialog extends AlertDialog {
    private View dialogView;
    private TextView messageText;
    private TextView titleText;
    private View divider;
    private AlertDialog.Builder builder;
    private OnDismissListener dismissListener;
    private Context context;

    private void initView(Context context) {
        dialogView = LayoutInflater.from(context).inflate(R.layout.v_my_native_dialog,
                null);
        titleText = (TextView) dialogView.findViewById(R.id.title);
        divider = dialogView.findViewById(R.id.line1);
        messageText = (TextView) dialogView.findViewById(R.id.message);
    }

    public MessageDialog(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    protected void showDefaultTitleDialog(String message, String okStr, String cancelStr, OnClickListener okListener, OnClickListener cancelListener) {
        // Passes a fixed default title, so the title row is always made visible on this path.
        showTitledDialog("提示", message, okStr, cancelStr, okListener, cancelListener);
    }

    /**
     * Stores the listener instead of registering it on this dialog; it reaches the built dialog
     * only if it is set before showTitledDialog runs.
     */
    @Override
    public void setOnDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @SuppressLint("NewApi")
    public void showTitledDialog(String title, String message, String okStr, String cancelStr,
                                 OnClickListener okListener, OnClickListener cancelListener) {
        builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        messageText.setText(message);
        // A null title leaves the title and divider at whatever visibility the layout declares.
        if (title != null) {
            divider.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }

        if (dismissListener != null) {
            builder.setOnDismissListener(dismissListener);
        }
        // Without a listener the positive button just dismisses; okStr is its label either way.
        if (okListener != null) {
            builder.setPositiveButton(okStr, okListener);
        } else {
            builder.setPositiveButton(okStr, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        // A null cancelStr gives a single-button dialog, and cancelListener is then ignored.
        if (cancelStr != null) {
            if (cancelListener != null) {
                builder.setNegativeButton(cancelStr, cancelListener);
            } else {
                builder.setNegativeButton(cancelStr, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
        // Each call builds and shows a new dialog; the MessageDialog instance only supplies the
        // view.
        builder.create().show();
    }

    public static void showOk(Context context, String message,
                              OnClickListener listener) {
        // One button and no cancel path.
        new MessageDialog(context).showDefaultTitleDialog(message, "确定", null,
                listener, null);
    }

    public static void showMessage(Context context, String message,
                                   OnClickListener listener) {
        // The cancel button only dismisses, because its listener is null.
        new MessageDialog(context).showDefaultTitleDialog(message, "确定", "取消",
                listener, null);
    }

    public static void showMessageWithButton(Context context, String title,
                                   String message, OnClickListener listener) {
        new MessageDialog(context).showTitledDialog(title, message, "确定", "取消",
                listener, null);
    }

    public static void showConfirm(Context context, String title, String message,
                                   OnClickListener okListener, OnClickListener cancelListener) {
        // The only helper that forwards a cancel listener together with a caller-supplied title.
        new MessageDialog(context).showTitledDialog(title, message, "确定", "取消",
                okListener, cancelListener);
    }

    public static void showCustomButton(Context context, String message,
                                        String btnText, String canceltext, OnClickListener listener) {
        new MessageDialog(context).showDefaultTitleDialog(message, btnText,
                canceltext, listener, null);
    }

    public static void showCustomButtons(Context context, String message,
                                         String btnText, String canceltext, OnClickListener listener, OnClickListener listener2) {
        new MessageDialog(context).showDefaultTitleDialog(message, btnText, canceltext,
                listener, listener2);
    }

    /**
     * A single button that only dismisses.
     */
    public static void showSimple(Context context, String message) {
        new MessageDialog(context).showDefaultTitleDialog(message, "确定", null, null,
                null);
    }

}
