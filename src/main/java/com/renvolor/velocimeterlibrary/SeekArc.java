/*
 * Draws a circular seek control and turns touches into a progress value. onSizeChanged fixes the
 * square the arc is drawn in. onDraw paints the full track, then the progress part, then a thumb
 * at its end. Each touch goes through updateOnTouch, which turns the touch position into an angle
 * from the top, maps it to 0..100 and hands it to updateProgress; that method stores it, tells the
 * listener and redraws. The listener hears onStartTrackingTouch before the first progress change
 * of a gesture and onStopTrackingTouch after the last.
 */
package com.renvolor.velocimeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A circular seek bar: an arc of SWEEP_ANGLE degrees centred on the top of the view (from -110
 * to +110 degrees, as the AC screen's inner circle turns), with progress 0..100 set by touching
 * or dragging along the arc. The listener hears each change, and the start and end of a drag.
 */
public class SeekArc extends View {

	public interface OnSeekArcChangeListener {
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	/**
	 * 110 degrees on each side of the top, leaving a 140-degree gap at the bottom where touches
	 * are ignored.
	 */
	private static final int SWEEP_ANGLE = 220;
	private static final int MAX = 100;

	private int progress = 0;
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	private float arcWidth;
	private OnSeekArcChangeListener listener;

	public SeekArc(Context context) {
		this(context, null);
	}

	public SeekArc(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SeekArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 6 dp in pixels, used as stroke width, as the inset of the arc square and, times 1.5, as
		// the thumb radius.
		arcWidth = 6 * getResources().getDisplayMetrics().density;
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setStrokeWidth(arcWidth);
		arcPaint.setColor(Color.argb(80, 255, 255, 255));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setStrokeWidth(arcWidth);
		progressPaint.setColor(Color.WHITE);
		thumbPaint.setColor(Color.WHITE);
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
		this.listener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// An exact height is kept; an upper bound gives min(width, bound); an unspecified height
		// gives width, so the view is square by default.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec)
				: (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
						? Math.min(width, MeasureSpec.getSize(heightMeasureSpec)) : width);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The square is inset by the stroke width on each side so the stroke fits; for example a
		// 300 x 300 view at density 2 gives arcWidth 12 and a 276-pixel square at 12,12.
		float size = Math.min(w, h) - 2 * arcWidth - getPaddingLeft() - getPaddingRight();
		float left = (w - size) / 2f;
		float top = (h - size) / 2f;
		arcRect.set(left, top, left + size, top + size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Canvas angles run clockwise from three o'clock, so -90 is the top and -200 is 110
		// degrees to its left.
		float start = -90 - SWEEP_ANGLE / 2f;
		canvas.drawArc(arcRect, start, SWEEP_ANGLE, false, arcPaint);
		// Progress 50 gives a 110-degree sweep ending at -90, the top of the arc.
		float sweep = SWEEP_ANGLE * progress / (float) MAX;
		canvas.drawArc(arcRect, start, sweep, false, progressPaint);
		// The thumb sits on the circle of the arc at the end angle of the progress sweep.
		double thumbAngle = Math.toRadians(start + sweep);
		float radius = arcRect.width() / 2f;
		canvas.drawCircle((float) (arcRect.centerX() + radius * Math.cos(thumbAngle)),
				(float) (arcRect.centerY() + radius * Math.sin(thumbAngle)), arcWidth * 1.5f, thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets touches on a disabled arc reach the parent.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (listener != null) {
					listener.onStartTrackingTouch(this);
				}
				updateOnTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				updateOnTouch(event);
				break;
			case MotionEvent.ACTION_UP:
				updateOnTouch(event);
				if (listener != null) {
					listener.onStopTrackingTouch(this);
				}
				break;
			// A cancelled gesture ends tracking without taking the last position.
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) {
					listener.onStopTrackingTouch(this);
				}
				break;
			default:
				break;
		}
		// Consuming every action keeps the move and up events of the gesture coming to this view.
		return true;
	}

	/** A touch outside the arc's angles leaves the progress as it is. */
	private void updateOnTouch(MotionEvent event) {
		// The view centre equals the arc centre because arcRect is centred in the view.
		double dx = event.getX() - getWidth() / 2.0;
		double dy = event.getY() - getHeight() / 2.0;
		// angle from the top, clockwise, in -180..180
		double fromTop = Math.toDegrees(Math.atan2(dy, dx)) + 90;
		// atan2 plus 90 lies in -90..270; shifting values above 180 makes the left half negative,
		// so a touch straight left gives 270, then -90.
		if (fromTop > 180) {
			fromTop -= 360;
		}
		// Angles past 110 degrees either side fall in the bottom gap.
		if (Math.abs(fromTop) > SWEEP_ANGLE / 2.0) {
			return;
		}
		// Maps -110..110 linearly onto 0..100: -110 gives 0, 0 gives 50 and 55 gives 75.
		updateProgress((int) Math.round((fromTop + SWEEP_ANGLE / 2.0) / SWEEP_ANGLE * MAX), true);
	}

	private void updateProgress(int value, boolean fromUser) {
		// The listener is called on every update, even when the value did not change.
		value = Math.max(0, Math.min(MAX, value));
		progress = value;
		if (listener != null) {
			listener.onProgressChanged(this, value, fromUser);
		}
		invalidate();
	}
}
