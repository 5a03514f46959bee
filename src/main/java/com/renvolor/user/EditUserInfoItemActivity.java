/*
 * Edits one profile field, chosen by the "ItemId" extra: "UserId", "NickName", "Email" or "Sign".
 * When the screen is set up, the field is titled and prefilled from UserSession. Saving checks the
 * input, writes it into the session and sends all current profile values through updateProfile. On
 * success the launching intent comes back with the text in "UserItem" and RESULT_OK, and on
 * failure the screen stays open. The "ItemId" extra must be present, as every later branch calls
 * equals on it.
 */
package com.renvolor.user;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.layout.ToastHelper;

public class EditUserInfoItemActivity extends BaseActivity implements View.OnClickListener {
    private EditText inputView;
    private String itemId;
    private TextView titleView;

    @Override
    public int contentView() {
        return R.layout.user_info_item_edit;
    }

    @Override
    public void findViewsById() {
        inputView = (EditText) findViewById(R.id.edit_user_item);
        titleView = (TextView) findViewById(R.id.user_info_item_edit_title);
    }

    @Override
    public void initListener() {
        CommandSender.getInstance().sendCommand(getClass().getName());

        Intent intent = getIntent();
        itemId = intent.getStringExtra("ItemId");
        // Title texts are fixed per item. "Sign" only sets the title and leaves the input empty.
        if (itemId.equals("UserId")) {
            titleView.setText("我的ID");
            if (UserSession.getUsername() != null)
                inputView.setText(UserSession.getUsername());
        } else if (itemId.equals("NickName")) {
            titleView.setText("我的昵称");
            if (UserSession.getNickname() != null)
                inputView.setText(UserSession.getNickname());
        } else if (itemId.equals("Email")) {
            titleView.setText("我的邮箱");
            if (UserSession.getEmail() != null)
                inputView.setText(UserSession.getEmail());
        } else if (itemId.equals("Sign")) {
            titleView.setText("我的签名");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("EditUserInfoItem");
        AnalyticsTracker.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("EditUserInfoItem");
        AnalyticsTracker.onPause(this);
    }

    @Override
    public void initValue() {
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.edit_user_item).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            onBackPressed();
        } else if (view.getId() == R.id.save_btn) {
            String content = inputView.getText().toString();

            // Each known item is validated before it reaches the session. A failed check has
            // already shown a toast and keeps the screen open. An unknown item such as "Sign"
            // stores nothing but still sends the profile and returns the text.
            if (itemId.equals("UserId")) {
                if (!checkUsername(content)) {
                    return;
                }
                UserSession.setUsername(content);
            } else if (itemId.equals("NickName")) {
                if (!content.isEmpty()) {
                    UserSession.setNickname(content);
                } else {
                    ToastHelper.showToast(getActivity(), "请输入昵称");
                    return;
                }
            } else if (itemId.equals("Email")) {
                if (!checkEmail(content)) {
                    return;
                }
                UserSession.setEmail(content);
            }

            String username = UserSession.getUsername();
            String nickname = UserSession.getNickname();
            String email = UserSession.getEmail();
            // updateProfile gets every field from the session, so the new value goes out together
            // with the unchanged ones.
            boolean success = UserSession.updateProfile(username, nickname, email, UserSession.getAvatarPath());
            if (!success) {
                String error = UserSession.getLastError();
                // A taken username or email is cleared from the session and the user is asked for
                // another. Other errors show nothing, and the screen stays open.
                if (error.startsWith("username was already registrated")) {
                    UserSession.setUsername(null);
                    ToastHelper.showToast(getActivity(), "用户"+username+"已被使用，请重新填写");
                } else if (error.startsWith("email was already registrated")) {
                    UserSession.setEmail(null);
                    ToastHelper.showToast(getActivity(), "邮箱"+email+"已被使用，请重新填写");
                }
            } else {
                // The result reuses the intent that started this screen, and EditUserInfoActivity
                // reads the text from its "UserItem" extra.
                Intent intent = getIntent();
                intent.putExtra("UserItem", content);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Removes every run of characters from the CJK ideograph range, ASCII letters, digits,
     * hyphens, underscores and whitespace, and reports whether anything is left. For example,
     * "ab_1" leaves nothing and gives false, while "a.b" leaves "." and gives true.
     */
    public static boolean hasInvalidChars(String s) {
        String regEx = "[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*";
        return !s.replaceAll(regEx, "").isEmpty();
    }

    private boolean checkUsername(String newName) {
        boolean pass = true;
        // Accepted names are 4 to 16 characters long inclusive and contain only the characters
        // hasInvalidChars allows. For example, "abc" is rejected for length.
        if ("".equals(newName) || newName.length() < 4 || newName.length() > 16 || hasInvalidChars(newName)) {
            ToastHelper.showToast(EditUserInfoItemActivity.this, "请输入有效的用户名(4位-16位)");
            pass = false;
        }
        return pass;
    }

    private boolean checkEmail(String email) {
        boolean pass = true;
        // Requires at least one "@" and rejects input that splits into more than two parts on "@",
        // such as "a@b@c".
        if (email.isEmpty()
                || email.indexOf("@") == -1
                || email.split("@").length > 2) {
            ToastHelper.showToast(EditUserInfoItemActivity.this, "请输入有效的邮箱");
            pass = false;
        }
        return pass;
    }

}
