/*
 * Fragment that fills a form from the credentials saved in UserSession. Tapping the button with id
 * btn_login opens the Umeng feedback screen. initValue also sends this class's name through
 * CommandSender, and the resume/pause pair reports the page to AnalyticsTracker.
 */
package com.renvolor.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.umeng.fb.FeedbackAgent;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.user.UserSession;
import com.renvolor.util.AnalyticsTracker;

import org.and.lib.base.BaseFragment;

public class UserInfoFragment extends BaseFragment implements
		View.OnClickListener {
	private EditText usernameInput;
	private EditText passwordInput;
	private Button loginButton;

	@Override
	public int contentView() {
		return R.layout.user_info;
	}

	@Override
	public void findViewsById() {

		usernameInput = (EditText) findViewById(R.id.login_username);
		passwordInput = (EditText) findViewById(R.id.login_password);
		loginButton = (Button) findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the analytics page "UserInfo", which onPause ends.
		AnalyticsTracker.onPageStart("UserInfo");
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("UserInfo");
	}

	@Override
	public void initValue() {
		// Sends this fragment's fully qualified class name as a command before the fields are
		// filled.
		CommandSender.getInstance().sendCommand(this.getClass().getName());

		String username = UserSession.getUsername();
		String password = UserSession.getPassword();

		usernameInput.setText(username);
		passwordInput.setText(password);
	}

	/**
	 * 注册所控件需事件
	 */
	@Override
	public void initListener() {
		// Sets the same listener that findViewsById already set. A View holds one click listener,
		// so a click is still handled once.
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	/**
	 * 对所控件进行相应处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			FeedbackAgent agent = new FeedbackAgent(getActivity());
			agent.startFeedbackActivity();
			break;
		default:
			break;
		}
	}
}
