/*
 * Adds UserInfoFragment during setup and refreshes the header in onResume, so changes made in
 * EditUserInfoActivity show up on return. onResume closes the screen once the session has ended,
 * for example after a logout elsewhere. Logging out from here requires confirmation in a dialog.
 */
package com.renvolor.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.fragments.UserInfoFragment;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.BitmapUtil;
import com.renvolor.widget.DialogUtil;

import org.and.lib.widget.CircleImageView;

/**
 * The signed-in user's screen: avatar and nickname, the account and feedback (UserInfoFragment),
 * editing the profile (EditUserInfoActivity) and logging out.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
	private CircleImageView photoView;
	private TextView nicknameView;

	@Override
	public int contentView() {
		return R.layout.user_center;
	}

	@Override
	public void findViewsById() {
		photoView = (CircleImageView) findViewById(R.id.user_photo);
		nicknameView = (TextView) findViewById(R.id.user_nickname);
	}

	@Override
	public void initValue() {
		CommandSender.getInstance().sendCommand(getClass().getName());
		// replace rather than add leaves only one fragment in the container.
		getFragmentManager().beginTransaction()
				.replace(R.id.user_info_container, new UserInfoFragment()).commit();
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.btn_edit_info).setOnClickListener(this);
		findViewById(R.id.user_logout).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("UserInfoActivity");
		AnalyticsTracker.onResume(this);
		// Logged out from the profile editor: nothing left to show.
		if (!UserSession.isLoggedIn()) {
			finish();
			return;
		}
		// Falls back from nickname to username to login name. UserSession turns empty stored
		// values into null, so an empty nickname also falls through; for example, with no nickname
		// and the username "x", "x" is shown.
		String name = UserSession.getNickname();
		if (name == null) {
			name = UserSession.getUsername();
		}
		if (name == null) {
			name = UserSession.getLoginName();
		}
		nicknameView.setText(name);
		Bitmap avatar = BitmapUtil.loadBitmap(UserSession.getAvatarPath());
		// If the avatar cannot be loaded, the image the view already shows is kept.
		if (avatar != null) {
			photoView.setImageBitmap(avatar);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("UserInfoActivity");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back_btn) {
			finish();
		} else if (view.getId() == R.id.btn_edit_info) {
			startActivity(new Intent(this, EditUserInfoActivity.class));
		} else if (view.getId() == R.id.user_logout) {
			// Confirming ends the session and closes the screen; the second listener is empty, so
			// cancelling only dismisses the dialog.
			DialogUtil.showChooseDialog(getActivity(), getString(R.string.confirm_logout),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UserSession.logout();
							finish();
						}
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
		}
	}
}
