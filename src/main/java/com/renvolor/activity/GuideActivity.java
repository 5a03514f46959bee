/*
 * Shows a paged onboarding guide and then sends the user on to TakePhotoActivity. showGuide sets
 * up the pager with its adapter and titleList, builds the indicator dots and starts an entry
 * animation that slides the remote image up from one screen height below. Only when that 600 ms
 * animation ends does onAnimationEnd register the pager's scroll-driven animations, so they read
 * the view's settled translation. Scrolling moves the active dot by the measured dot spacing, page
 * index 2 plays a flash fade, and only page index 3 enables the button. findViewsById must run
 * before initValue, since showGuide uses the views it finds.
 */
package com.renvolor.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nightonke.wowoviewpager.WoWoViewPager;
import com.nightonke.wowoviewpager.b.af;
import com.nightonke.wowoviewpager.c;
import com.nightonke.wowoviewpager.d;
import com.nightonke.wowoviewpager.i;
import com.nightonke.wowoviewpager.o;
import com.renvolor.BaseFragmentActivity;
import com.renvolor.R;
import com.renvolor.adapter.GuideAdapter;
import com.renvolor.identify.TakePhotoActivity;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.NetworkUtil;
import com.renvolor.util.PreferenceStore;
import com.renvolor.widget.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.and.lib.util.AppUtil;

public class GuideActivity extends BaseFragmentActivity implements AnimatorListener, OnClickListener{

	/**
	 * These two values are passed unchanged to every pager animation built below, so changing them
	 * affects all of them at once.
	 */
	private af easeType = af.EaseInCubic;
	private boolean useSameEaseTypeBack = true;

	private WoWoViewPager wowo;

	private View guideRemoteImageV;
	private View guideRemoteRectImageV;
	private View guideHandView;
	private View guideOkView;
	private View guideBtn;
	private View guideCameraBtn;

	private AnimatorSet guideRemoteAnimSet;
	private AnimatorSet guideStep3AnimSet;

	/**
	 * Holds the isFirstStartUp flag that onClick clears.
	 */
	private PreferenceStore mUserSharedPreferences = new PreferenceStore();

	/**
	 * The list size (4) sets the number of indicator dots and the modulus used in onPageScrolled.
	 */
	private ArrayList<String> titleList = new ArrayList<String>(Arrays.asList("把遥控器放在桌上", "取景框对准遥控器", "开始扫描", "完成绑定"));
	/**
	 * Pixel step between the left edges of adjacent dots. It stays 0 until the first layout pass,
	 * so scroll callbacks before then keep the active dot at margin 0.
	 */
	private int diatance;
	private LinearLayout mLinearLayout;
	private View mActivePoint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public int contentView() {
		// requestWindowFeature only takes effect before the window content is set, so this must
		// run before the returned layout is applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.activity_guide;
	}

	/*
	 * 生成导航栏小白点
	 */
	private void initGuidePoint() {
		// size is both the dot's width and height and the gap before each later dot, so the
		// left-edge step is 2 × size (for example 16 px dots give a 32 px step).
		int size = AppUtil.dip2px(this, 8);
		for (int i = 0; i < titleList.size(); i++) {
			View guidePoint = new View(getApplicationContext());
			guidePoint.setBackgroundResource(R.drawable.guide_unactive_point);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			// The first dot gets no margin, so the row starts flush with its container.
			if (i != 0) {
				params.leftMargin = size;
			}
			guidePoint.setLayoutParams(params);
			mLinearLayout.addView(guidePoint);
		}

		int startPosition = 1073741823 - 1073741823 % titleList.size();

		//计算2个小点的距离
		mActivePoint.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				diatance = mLinearLayout.getChildAt(1).getLeft() - mLinearLayout.getChildAt(0).getLeft();
				Log.d("两点间距", diatance + "测出来了");
			}
		});
	}

	@Override
	public void findViewsById() {
		guideRemoteImageV = findViewById(R.id.guide_remote_img);
		guideRemoteRectImageV = findViewById(R.id.guide_remote_rect_img);
		guideHandView = findViewById(R.id.guide_hand);
		guideOkView = findViewById(R.id.guide_ok);
		guideBtn = findViewById(R.id.guide_btn);
		// The flash_lamp_mask view is the one takePhotoAnimation fades.
		guideCameraBtn = findViewById(R.id.flash_lamp_mask);
		mLinearLayout = (LinearLayout) findViewById(R.id.ll_points);
		mActivePoint = findViewById(R.id.v_redpoint);
	}

	@Override
	public void initValue() {
		showGuide();
	}

	@Override
	public void initListener() {
		guideBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == guideBtn) {
			// Offline, the tap only shows the connect-network dialog: the flag stays set and this
			// screen stays open, so the tap can be made again once connected.
			boolean online = NetworkUtil.isNetworkAvailable();
			if (online)
				mUserSharedPreferences.putBoolean2("isFirstStartUp", false);
			// This method checks the network again itself, which decides between starting the next
			// screen and showing the dialog.
			openTakePhotoActivity();
			if (online)
				finish();
		}
	}

	private void openTakePhotoActivity() {
		if (NetworkUtil.isNetworkAvailable()) {
			// Device and Brand come from the intent that opened this screen and are passed through
			// unchanged.
			Intent intent = this.getIntent();
			String device = intent.getStringExtra("Device");
			String brand = intent.getStringExtra("Brand");
			intent = new Intent(GuideActivity.this, TakePhotoActivity.class);
			intent.putExtra("Device", device);
			intent.putExtra("Brand", brand);
			startActivity(intent);
		} else {
			// The listener is empty, so confirming the dialog triggers nothing further here.
			DialogUtil.showConfirmDialog(this, getString(R.string.please_connect_network), new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	private void showGuide() {
		wowo = (WoWoViewPager) findViewById(R.id.wowo_viewpager);
		wowo.setVisibility(View.VISIBLE);
		GuideAdapter guideAdapter = new GuideAdapter(getSupportFragmentManager());
		guideAdapter.setTitleList(titleList);
		((RelativeLayout) findViewById(R.id.rl_bottom)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.guide_layout)).setVisibility(View.VISIBLE);
		// takePhotoAnimation sets this mask visible again before each fade.
		findViewById(R.id.flash_lamp_mask).setVisibility(View.VISIBLE);
		wowo.setAdapter(guideAdapter);
		wowo.setOnPageChangeListener((new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// Every page selection disables the button, and only index 3 re-enables it, so
				// swiping back from the last page disables it again.
				guideBtn.setEnabled(false);

				// The flash replays each time index 2 is selected, including when swiping back
				// from index 3.
				if (position == 2) {
					takePhotoAnimation();
				} else if (position == 3) {
					guideBtn.setEnabled(true);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Example: with a 32 px spacing, position 1 and offset 0.5 give 32 × 1.5 = 48 px,
				// so the dot slides smoothly between dots. The modulo keeps positions within the
				// dot count.
				int pressentPosition = position % titleList.size();
				float distance = diatance * (pressentPosition + positionOffset);
				// The cast requires the active dot's parent to be a RelativeLayout.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mActivePoint.getLayoutParams();
				params.leftMargin = Math.round(distance);
				mActivePoint.setLayoutParams(params);
				Log.d("白点在这", distance + "");
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		}));

		// The dots are built after the adapter is set, and the entry animation starts last.
		initGuidePoint();
		showRemoteAnimation();
	}

	private void addRemoteAnimation(WoWoViewPager wowo) {
		// Each add*Animation method wraps one view, attaches objects built with the shared ease
		// settings, and registers the result with the pager.
		c mRemoteAnim = new c(guideRemoteImageV);
		mRemoteAnim.a(new i(0, 0, 1f, 0.5f, 0.5f, easeType, useSameEaseTypeBack));

		// The current translation values are read at call time, which is why this runs only after
		// the entry animation has returned translationY to 0.
		mRemoteAnim.a(new o(0, 0f, 1f, guideRemoteImageV.getTranslationX(), guideRemoteImageV.getTranslationY(), 0f,
				-AppUtil.dip2px(this, 38), easeType, useSameEaseTypeBack));
		wowo.addAnimation(mRemoteAnim);
	}

	private void addRemoteRectAnimation(WoWoViewPager wowo) {
		c mRemoteRectAnim = new c(guideRemoteRectImageV);
		// The values come from the layout height. For example, a height of 100 px gives 150 and
		// -25dp - 150 px.
		mRemoteRectAnim.a(new o(0, 0, 1f, guideRemoteRectImageV.getTranslationX(), 1.5f
				* (guideRemoteRectImageV.getLayoutParams().height), 0, -AppUtil.dip2px(this, 25) - 1.5f
				* (guideRemoteRectImageV.getLayoutParams().height), easeType, useSameEaseTypeBack));
		wowo.addAnimation(mRemoteRectAnim);
	}

	private void addGuideHandAnimation(WoWoViewPager wowo) {
		// Example: a 1920 px screen with dp_90 at 270 px gives 1650. A rect height of 200 then
		// gives 825 - 25 = 800, using integer division.
		int HomeGuideHeight = AppUtil.getScreenHeight(this) - getResources().getDimensionPixelSize(R.dimen.dp_90);

		int mHandClickTransitionY = HomeGuideHeight / 2 - (guideRemoteRectImageV.getLayoutParams().height) / 8;
		c mHandAnim = new c(guideHandView);
		mHandAnim.a(new o(1, 0.0F, 1.0F, AppUtil.dip2px(this, 18F), HomeGuideHeight, 0.0F,
				-mHandClickTransitionY, easeType, useSameEaseTypeBack));
		// The second object starts from HomeGuideHeight minus the offset and applies the offset
		// with the opposite sign to the first.
		mHandAnim.a(new o(2, 0.0F, 1.0F, AppUtil.dip2px(this, 18F), HomeGuideHeight - mHandClickTransitionY,
				0.0F, mHandClickTransitionY, easeType, useSameEaseTypeBack));
		wowo.addAnimation(mHandAnim);
	}

	private void addGuideBtnAnimation(WoWoViewPager wowo) {
		c mGuideBtnAnim = new c(guideBtn);
		mGuideBtnAnim.a(new d(2, 0.0F, 1.0F, 0.0F, 1.0F, easeType, useSameEaseTypeBack));
		wowo.addAnimation(mGuideBtnAnim);
	}

	private void addGuideOkAnimation(WoWoViewPager wowo) {
		c mGuideOkAnim = new c(guideOkView);
		// Uses the same arguments as the guide button's animation.
		mGuideOkAnim.a(new d(2, 0.0F, 1.0F, 0.0F, 1.0F, easeType, useSameEaseTypeBack));
		wowo.addAnimation(mGuideOkAnim);
	}

	private void showRemoteAnimation() {
		// The view starts one screen height below its laid-out position and ends exactly there.
		ObjectAnimator guideRemoteMoveAnim = ObjectAnimator.ofFloat(guideRemoteImageV, "translationY", AppUtil
				.getScreenHeight(this), 0);
		guideRemoteAnimSet = new AnimatorSet();
		guideRemoteAnimSet.setInterpolator(new LinearInterpolator());
		guideRemoteAnimSet.play(guideRemoteMoveAnim);
		guideRemoteAnimSet.setDuration(600);
		// This activity is the listener, and onAnimationEnd tells this set apart by identity.
		guideRemoteAnimSet.addListener(this);
		guideRemoteAnimSet.start();
	}

	private void takePhotoAnimation() {
		// Fades the mask from 0.5 to 0 over 100 ms after a 350 ms delay. AnticipateInterpolator
		// first swings backwards, so alpha briefly rises above 0.5.
		ObjectAnimator guideFlashLampAnim = ObjectAnimator.ofFloat(guideCameraBtn, "alpha", 0.5f, 0.0f);
		guideCameraBtn.setVisibility(View.VISIBLE);
		guideStep3AnimSet = new AnimatorSet();
		guideStep3AnimSet.setInterpolator(new AnticipateInterpolator());
		guideStep3AnimSet.play(guideFlashLampAnim);
		guideStep3AnimSet.setDuration(100);
		guideStep3AnimSet.setStartDelay(350);
		guideStep3AnimSet.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics calls are paired with onPause so session time is tracked per visible
		// period.
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void onAnimationStart(Animator animator) {

	}

	/**
	 * An AnimatorSet also calls onAnimationEnd after a cancel, so the pager animations still get
	 * registered.
	 */
	@Override
	public void onAnimationCancel(Animator animator) {

	}

	@Override
	public void onAnimationEnd(Animator animator) {
		// Only the entry set has this listener, so the registration happens once per showGuide.
		if (animator == guideRemoteAnimSet) {
			addRemoteAnimation(wowo);
			addRemoteRectAnimation(wowo);
			addGuideHandAnimation(wowo);
			addGuideBtnAnimation(wowo);
			addGuideOkAnimation(wowo);
		}
	}

	@Override
	public void onAnimationRepeat(Animator animator) {

	}

}
