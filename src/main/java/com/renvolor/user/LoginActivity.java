/*
 * BaseActivity drives the setup steps: layout, view lookup, initial values, then listeners. login
 * and register validate the fields on this screen and then call UserSession. A successful login
 * opens UserInfoActivity and closes this screen. A successful registration goes straight on to
 * login with the same fields. When the server refuses, showError shows the text UserSession kept,
 * or a fixed message if there is none.
 */
package com.renvolor.user;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.renvolor.BaseActivity;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.layout.ToastHelper;
import com.renvolor.util.AnalyticsTracker;

/**
 * Logs in (or registers and then logs in) with ServerApi through UserSession, and opens
 * FindPassWordActivity. Started with "Username"/"Password" extras (EditUserInfoActivity's logout),
 * it first ends the current session and shows the given values.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText emailInput;

	@Override
	public int contentView() {
		return R.layout.user_login;
	}

	@Override
	public void findViewsById() {
		usernameInput = (EditText) findViewById(R.id.login_username);
		passwordInput = (EditText) findViewById(R.id.login_password);
		emailInput = (EditText) findViewById(R.id.register_email);
	}

	@Override
	public void initValue() {
		CommandSender.getInstance().sendCommand(getClass().getName());
		Intent intent = getIntent();
		// Logging out first clears the stored account, so the values from the extras replace it
		// rather than sitting beside a live session.
		if (intent.hasExtra("Username")) {
			UserSession.logout();
			usernameInput.setText(intent.getStringExtra("Username"));
			passwordInput.setText(intent.getStringExtra("Password"));
		} else if (UserSession.getLoginName() != null) {
			usernameInput.setText(UserSession.getLoginName());
		}
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_forget_password).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("Login");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("Login");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back_btn) {
			finish();
		} else if (view.getId() == R.id.btn_login) {
			login();
		} else if (view.getId() == R.id.btn_register) {
			register();
		} else if (view.getId() == R.id.btn_forget_password) {
			startActivity(new Intent(this, FindPassWordActivity.class));
		}
	}

	private void login() {
		// Only the username is trimmed; spaces in the password are kept.
		String username = usernameInput.getText().toString().trim();
		String password = passwordInput.getText().toString();
		if (username.isEmpty() || password.isEmpty()) {
			ToastHelper.showToast(this, getString(R.string.user_login_empty));
			return;
		}
		if (UserSession.login(username, password)) {
			ToastHelper.showToast(this, getString(R.string.user_login_success));
			// finish() removes this screen, so Back from the user screen does not return to the
			// login form.
			startActivity(new Intent(this, UserInfoActivity.class));
			finish();
		} else {
			showError(R.string.user_login_failed);
		}
	}

	private void register() {
		String username = usernameInput.getText().toString().trim();
		String password = passwordInput.getText().toString();
		String email = emailInput.getText().toString().trim();
		if (username.isEmpty() || password.isEmpty()) {
			ToastHelper.showToast(this, getString(R.string.user_login_empty));
			return;
		}
		// The only email format check is the presence of an '@'.
		if (email.isEmpty() || email.indexOf("@") == -1) {
			ToastHelper.showToast(this, getString(R.string.user_register_email_needed));
			return;
		}
		if (!UserSession.register(username, password, email)) {
			showError(R.string.user_register_failed);
			return;
		}
		ToastHelper.showToast(this, getString(R.string.user_register_success));
		// login() reads the same fields again and, on success, opens the user screen.
		login();
	}

	/** Shows the server's answer, or the given text when there is none. */
	private void showError(int fallback) {
		// The stored error may be null (login keeps the server's raw result) or blank, and in both
		// cases the fallback text is shown.
		String error = UserSession.getLastError();
		ToastHelper.showToast(this, error == null || error.trim().isEmpty() ? getString(fallback) : error);
	}
}
