/*
 * Provides a single app-wide loading dialog with a spinning image and a prompt line. The static
 * methods create it on demand from an Activity context and reuse it while it exists.
 * dismissLoading drops it, so the next show builds a fresh one. promptText is static and always
 * points at the label of the most recently constructed dialog.
 */
package com.renvolor.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvolor.R;

/**
 * 加载loading对话框
 * Class: com.renvolor.widget.LoadingDialog
 */
public class LoadingDialog extends Dialog {
    /**
     * 穿透返回键的回调
     */
    private BackPressListener backPressListener;

    public interface BackPressListener {
        void onBack();
    }

    public void setBackPressListener(BackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }

    private static LoadingDialog instance;
    private static TextView promptText;
    private LinearLayout dialogView;
    private ImageView progressBar;
    boolean visible = false;

    /**
     * Constructor
     *
     * @param context
     */
    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
        initView(context);
    }

    /**
     * 初始化界面信息
     */

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.v_loadingview, null);

        dialogView = (LinearLayout) view.findViewById(R.id.dialog_view);
        progressBar = (ImageView) view.findViewById(R.id.progressbar);
        promptText = (TextView) view.findViewById(R.id.prompt_context);

        // The spin animation starts at construction, before the dialog is shown.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        progressBar.startAnimation(anim);

        // 默认不可取消
        setCancelable(false);
        setContentView(dialogView, new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
    }

    public static void showLoading(Context context, String hit) {
        showLoadingCancelable(context, hit, false);
    }

    public static void showLoadingCancelable(Context context, String hit, boolean cancelable) {
        // context is cast to Activity, so it must be one; a finishing Activity gets no dialog.
        if (context == null || ((Activity) context).isFinishing()) {
            return;
        }
        // An existing instance is reused even if it was built with another context; if it is on
        // screen, it is cancelled and then shown again with the new settings.
        if (instance == null) {
            instance = new LoadingDialog(context);
        } else if (instance.isShowing()) {
            instance.cancel();
        }

        instance.setCancelable(cancelable);
        instance.show();
        // The prompt is written after show(), through the shared static label.
        promptText.setText(hit);
    }

    public static void setPrompt(String prompt) {
        // Updates the text only while the dialog is on screen; otherwise the prompt is dropped.
        if (instance != null && LoadingDialog.isLoadingShowing()) {
            promptText.setText(prompt);
        }
    }

    public static void dismissLoading() {
        if (instance != null) {
            if (instance.isShowing()) {
                instance.cancel();
            }
            // Clearing the instance makes the next show build a new dialog with the context passed
            // at that time.
            instance = null;
        }
    }

    @Override
    public void onBackPressed() {
        // super cancels the dialog only when it is cancelable; the listener is called either way.
        super.onBackPressed();
        if (backPressListener != null) {
            backPressListener.onBack();
        }
    }

    public static boolean isLoadingShowing() {
        return ((instance == null) ? false : instance.isShowing());
    }

    public static LoadingDialog getInstance() {
        return instance;
    }

    public static void setInstance(LoadingDialog loadingDialog) {
        instance = loadingDialog;
    }

}
