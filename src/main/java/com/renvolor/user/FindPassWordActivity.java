/*
 * Asks for an email address and requests a password reset for it through UserSession. The back
 * button just finishes. The find button trims the input, requires a non-empty value containing
 * "@", and on success shows a toast and opens the login screen.
 */
package com.renvolor.user;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.renvolor.BaseActivity;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.layout.ToastHelper;

public class FindPassWordActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailView;

    @Override
    public int contentView() {
        return R.layout.user_find_password;
    }

    @Override
    public void findViewsById() {
        emailView = (EditText) findViewById(R.id.find_email);
    }

    @Override
    public void initListener() {
        CommandSender.getInstance().sendCommand(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("FindPassword");
        AnalyticsTracker.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("FindPassword");
        AnalyticsTracker.onPause(this);
    }

    @Override
    public void initValue() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.btn_find).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            finish();
        } else if (view.getId() == R.id.btn_find) {
            sendResetEmail();
        }
    }

    private void sendResetEmail() {
        String email = emailView.getText().toString().trim();
        // The check here needs only non-empty text with an "@", so "a@b@c" passes, unlike in the
        // profile email editor.
        if ("".equals(email) || email.indexOf("@") == -1) {
            ToastHelper.showToast(this, "请输入有效的邮箱");
            return;
        }

        boolean sent = UserSession.requestPasswordReset(email);
        if (!sent) {
            // On failure the error text from UserSession is shown as it is, and the screen stays
            // open.
            String error = UserSession.getResetError();
            ToastHelper.showToast(this, error);
            return;
        } else {
            ToastHelper.showToast(this, "邮件已发送，请注意查收");
            // Return to login page
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

}
