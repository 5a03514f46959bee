/*
 * Draws a dial with the same 220-degree geometry as SeekArc but no touch handling. setValue and
 * setTemperature each store their value and redraw. setValue either jumps to the new value or runs
 * a ValueAnimator that writes value frame by frame. onDraw paints the dim full track, then the
 * coloured part for value, then the temperature text centred in the arc.
 */
package com.renvolor.velocimeterlibrary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dial that shows a value of 0..100 as a coloured arc over the same 220 degrees as SeekArc,
 * with the temperature in its centre. setValue(v, true) moves the arc there in an animation.
 */
public class VelocimeterView extends View {
	private static final int SWEEP_ANGLE = 220;
	/**
	 * Length of one setValue animation.
	 */
	private static final long ANIMATION_MS = 400;

	/**
	 * Kept as a float so in-between animation frames draw a smooth arc.
	 */
	private float value = 0;
	private int temperature = 0;
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	private float arcWidth;
	private ValueAnimator animator;

	public VelocimeterView(Context context) {
		this(context, null);
	}

	public VelocimeterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VelocimeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		// 14 dp in pixels, used both as stroke width and as the inset of the arc square.
		arcWidth = 14 * density;
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(arcWidth);
		backgroundPaint.setColor(Color.argb(60, 255, 255, 255));
		valuePaint.setStyle(Paint.Style.STROKE);
		valuePaint.setStrokeWidth(arcWidth);
		valuePaint.setColor(Color.parseColor("#5E89FF"));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(28 * density);
	}

	public void setColor(int color) {
		valuePaint.setColor(color);
		invalidate();
	}

	/** value is clamped to 0..100. */
	public void setValue(float target, boolean animate) {
		// For example 130 becomes 100 and -5 becomes 0.
		target = Math.max(0, Math.min(100, target));
		// A running animation is cancelled first so two animators never write value at once.
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		if (!animate) {
			value = target;
			invalidate();
			return;
		}
		// The animation starts from the current value, which may be mid-way through an earlier
		// animation.
		animator = ValueAnimator.ofFloat(value, target);
		animator.setDuration(ANIMATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame stores the animated value and asks for a redraw.
				value = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec)
				: (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
						? Math.min(width, MeasureSpec.getSize(heightMeasureSpec)) : width);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Unlike SeekArc, padding is not subtracted here; the square is only inset by the stroke
		// width.
		float size = Math.min(w, h) - 2 * arcWidth;
		float left = (w - size) / 2f;
		float top = (h - size) / 2f;
		arcRect.set(left, top, left + size, top + size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float start = -90 - SWEEP_ANGLE / 2f;
		canvas.drawArc(arcRect, start, SWEEP_ANGLE, false, backgroundPaint);
		// Value 50 gives a 110-degree sweep ending at the top.
		canvas.drawArc(arcRect, start, SWEEP_ANGLE * value / 100f, false, valuePaint);
		// ascent is negative and descent positive, so their half-sum is the offset of the text's
		// middle from its baseline; subtracting it centres the text on the arc centre.
		float y = arcRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(temperature + "°C", arcRect.centerX(), y, textPaint);
	}
}
