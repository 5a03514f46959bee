// Stand-in for the FloatViewFinal library (not served; shrunk name as the app calls it): a small
// floating button with the app's icon, shown over other apps and dragged with a finger; a tap
// (a touch that does not drag) is a click.
package cn.finalteam.floatviewfinal.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FloatView extends FrameLayout {

	private final WindowManager windowManager;
	private final WindowManager.LayoutParams params;
	private boolean shown;
	private float downX;
	private float downY;
	private int startX;
	private int startY;
	private boolean dragged;

	public FloatView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		ImageView icon = new ImageView(context);
		icon.setImageResource(context.getApplicationInfo().icon);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				getResources().getDisplayMetrics());
		addView(icon, new FrameLayout.LayoutParams(size, size));
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
	}

	/** Shows the button (once). */
	public void b() {
		if (!shown) {
			windowManager.addView(this, params);
			shown = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				startX = params.x;
				startY = params.y;
				dragged = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(event.getRawX() - downX) > slop || Math.abs(event.getRawY() - downY) > slop) {
					dragged = true;
				}
				params.x = startX + (int) (event.getRawX() - downX);
				params.y = startY + (int) (event.getRawY() - downY);
				if (shown) {
					windowManager.updateViewLayout(this, params);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragged) {
					performClick();
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
