/*
 * Shows one shared popup with a text hint just above an anchor view, and can animate or dismiss
 * it. showGuide builds the popup and its Handler once, then posts a task that retries until the
 * anchor has been laid out. startGuideAnimation and dismissGuide act on that same static popup,
 * and the guideShown flag, which is never reset, lets the animation start at most once.
 */
package com.renvolor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvolor.R;

/**
 * 引导提示视图
 */
public class GuideView {

	private static PopupWindow popup = null;
	private static Handler handler = null;
	private static boolean guideShown = false;

	@SuppressLint("InflateParams")
	public static void showGuide(Context context, final View anchor, String message) {
		// 导入布局
		if (null == popup) {
			LayoutInflater mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popView = mLayoutInflater.inflate(R.layout.layout_guide_view, null);

			TextView msgView = (TextView) popView.findViewById(R.id.guide_text);
			// The text is set only when the popup is first built; later calls reuse the popup and
			// ignore message.
			msgView.setText(message);

			handler = new Handler();
			// 设置弹框的宽度和高度
			popup = new PopupWindow(popView, 600, 200);
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					Log.d("popup window", "dismiss");
				}
			});
		}

		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());

		// 定义位置跟随任务
		Runnable posTask = new Runnable() {
			@Override
			public void run() {
				if (anchor != null && anchor.getWidth() > 0 && anchor.getHeight() > 0) {
					int[] location = new int[2];
					anchor.getLocationOnScreen(location);
					// Centres the popup over the anchor and lifts it above it. With a 200x100
					// anchor, x = (200 - 600) / 2 = -200 and y = -100 - 200 = -300.
					int x = (anchor.getWidth() - popup.getWidth()) / 2;
					int y = -anchor.getHeight() - popup.getHeight();
					popup.showAsDropDown(anchor, x, y);
					handler.removeCallbacks(this);
				} else {
					// While anchor is null or has zero size, the task reposts itself every 5 ms.
					handler.postDelayed(this, 5);
				}
			}
		};

		handler.post(posTask);
	}

	public static void startGuideAnimation() {
		// The animation runs on the shown guide's own view, so there is nothing to do before
		// showGuide has built it.
		if (!guideShown && popup != null) {
			guideShown = true;

			// Moves the content from y 1200 to y 200 at a fixed x of 500 over 2000 ms; ten reverse
			// repeats give eleven passes in alternating directions.
			TranslateAnimation animation = new TranslateAnimation(500f, 500f, 1200f, 200f);
			animation.setDuration(2000);
			animation.setRepeatCount(10);
			animation.setRepeatMode(Animation.REVERSE);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());

			View view = popup.getContentView();
			view.setAnimation(animation);

			if (view.isShown()) {
				view.startAnimation(animation);
			}
		}
	}

	public static void dismissGuide() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			// Marking the guide as shown here makes any later startGuideAnimation call do nothing.
			guideShown = true;
		}
	}

}
