/*
 * Draws a section index strip along the right edge of a ListView, plus a centred bubble showing
 * the touched section's letter, and turns touches on the strip into list jumps. Sections and
 * positions come from the list's adapter whenever it is a SectionIndexer. A state machine with
 * hidden, fading-in, shown and fading-out states drives one alpha for the whole overlay. Fade
 * steps run as Handler messages every 10 ms, and each step invalidates the list so draw repaints.
 * The host view must forward draw, onTouchEvent and onSizeChanged to it.
 */
package com.renvolor.widget.indexlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class FastScroller {

	// Istance Variables

	private static final int STATE_HIDDEN = 0;
	private static final int STATE_FADE_IN = 1;
	private static final int STATE_SHOWN = 2;
	private static final int STATE_FADE_OUT = 3;
	/**
	 * Holds one of the four STATE_ constants; setState rejects anything outside them.
	 */
	private int state = STATE_HIDDEN;
	// 当前被激活的索引位置
	private int currentSection = -1;
	// if user is touching the scroller
	private boolean dragging = false;

	// 索引所对应的开始和结束坐标
	private RectF bounds;
	// 背部paint
	private Paint backgroundPaint;
	// 中间支持字母的Paint
	private Paint bubblePaint;
	// 中间索引显示的Paint
	private Paint letterPaint;
	// 右进字体的Paint
	private Paint indexPaint;
	// 支持动画的透明度
	private float alpha;
	private ListView listView = null;
	private SectionIndexer sectionIndexer = null;
	private String[] sections = null;
	/**
	 * Every message uses what 0, and scheduleFade removes pending ones first, so at most one fade
	 * step is queued.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (state) {
			// Each step closes 20% of the gap to 1: 0.2, 0.36, 0.488 and so on, so alpha passes
			// 0.9 after 11 steps, about 110 ms.
			case STATE_FADE_IN:
				// 如果显示的过程中，则淡淡的
				alpha = (float) (alpha + (1.f - alpha) * 0.2);
				if (alpha > 0.9) {
					alpha = 1.f;
					setState(STATE_SHOWN);
				}

				listView.invalidate();
				scheduleFade(10);
				break;
			// A message arriving while shown starts the fade-out. Because the fade-in branch still
			// schedules a step after reaching shown, the strip begins fading out 10 ms later.
			case STATE_SHOWN:
				setState(STATE_FADE_OUT);
				break;
			case STATE_FADE_OUT:
				alpha = (float) (alpha - alpha * 0.2);

				// Alpha falls by 20% per step, so from 1 it drops below 0.1 after 11 steps.
				if (alpha < 0.1) {
					alpha = 0.f;
					setState(STATE_HIDDEN);
				}

				listView.invalidate();
				// Once hidden, this last message falls through the switch and the chain of steps
				// stops.
				scheduleFade(10);
				break;
			}
		}

	};

	private float sidebarWidth;
	private float verticalPadding;
	private float bubblePadding;

	private int width;

	private int height;

	private float density;

	private float scaledDensity;

	public FastScroller(Context context, ListView listView) {
		super();
		
		// 获取屏幕密度
		density = context.getResources().getDisplayMetrics().density;
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		this.listView = listView;
		setAdapter(this.listView.getAdapter());

		// Strip is 20 dp wide; bubble padding is 5 dp.
		sidebarWidth = 20.f * density;
		verticalPadding = 0.f;
		bubblePadding = 5 * density;
		// Uses the list's current size, which is 0 before layout until the host forwards
		// onSizeChanged.
		onSizeChanged(listView.getWidth(), listView.getHeight(), 0, 0);
		backgroundPaint = new Paint();
		// 设置背部的颜色
		backgroundPaint.setColor(Color.TRANSPARENT);
		backgroundPaint.setAntiAlias(true);

		bubblePaint = new Paint();
		// 设置中间显示字母动画背景的颜色
		bubblePaint.setColor(Color.BLACK);
		bubblePaint.setAlpha(96);
		bubblePaint.setAntiAlias(true);
		bubblePaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

		letterPaint = new Paint();
		// 设置中间支持字母显示的颜色
		letterPaint.setColor(Color.WHITE);
		letterPaint.setAntiAlias(true);
		letterPaint.setTextSize(50 * scaledDensity);

		indexPaint = new Paint();
		// 设置右边Index的颜色和字体大小
		indexPaint.setColor(Color.BLACK);
		indexPaint.setAlpha(96);
		indexPaint.setAntiAlias(true);
		indexPaint.setTextSize(12 * scaledDensity);
	}

	// 绘制函数
	public void draw(Canvas canvas) {
		// Background
		if (state == STATE_HIDDEN)
			return;
		
		// Everything drawn until restoreToCount takes the fade alpha; for example, alpha 0.5 gives
		// layer alpha 127.
		int saveCount = canvas.saveLayerAlpha(0, 0, width, height,
				(int) (alpha * 255), Canvas.ALL_SAVE_FLAG);
		
		// 绘制索引栏背景
		canvas.drawRoundRect(bounds, 5 * density, 5 * density, backgroundPaint);

		if (sections != null && sections.length > 0) {
			// 绘制中间字母显示的区域
			if (currentSection >= 0) {
				String letter = sections[currentSection];

				// Preview
				float previewTextWidth = letterPaint.measureText(letter);
				// Square bubble whose side is the text height plus padding on both sides, centred
				// in the view.
				float previewSize = 2 * bubblePadding + letterPaint.descent()
						- letterPaint.ascent();
				RectF previewRect = new RectF((width - previewSize) / 2,
						(height - previewSize) / 2, (width - previewSize) / 2
								+ previewSize, (height - previewSize) / 2
								+ previewSize);

				canvas.drawRoundRect(previewRect, 5 * density, 5 * density,
						bubblePaint);
				canvas.drawText(letter, previewRect.left
						+ (previewSize - previewTextWidth) / 2 - 1, previewRect.top
						+ bubblePadding - letterPaint.ascent() + 1, letterPaint);
			}

			
			//  绘制右边索引按钮进度条
			float sectionHeight = (bounds.height() - 2 * verticalPadding)
					/ sections.length;
			float paddingTop = (sectionHeight - (indexPaint.descent() - indexPaint
					.ascent())) / 2;
			for (int i = 0; i < sections.length; i++) {
				// Centres each letter horizontally within the strip's width.
				float paddingLeft = (sidebarWidth - indexPaint
						.measureText(sections[i])) / 2;
				canvas.drawText(sections[i],
						paddingLeft + bounds.left,
						bounds.top + verticalPadding + i * sectionHeight
								+ paddingTop - indexPaint.ascent(), indexPaint);
			}
		}
		canvas.restoreToCount(saveCount);
	}

	/**
	 * Indicate whenever the event was recognized and should not be passed to other views.
	 */
	public boolean onTouchEvent(MotionEvent me) {

		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Takes a press only while the strip is at least partly visible, an indexer exists and
			// the touch is on the strip; the list then jumps to the touched section.
			if (state != STATE_HIDDEN && sectionIndexer != null && isInside(me.getX(), me.getY())) {
				setState(STATE_SHOWN);
				dragging = true;
				currentSection = getPositionFromY(me.getY());
				listView.setSelection(sectionIndexer
						.getPositionForSection(currentSection));
				return true;
			}

			break;
		case MotionEvent.ACTION_UP:
			// Release clears the preview and starts the fade-out if the strip is fully shown.
			if (dragging) {
				dragging = false;
				currentSection = -1;
			}

			if (state == STATE_SHOWN) {
				setState(STATE_FADE_OUT);
			}

			break;
		case MotionEvent.ACTION_MOVE:
			// While dragging, moves are always consumed; moves that leave the strip keep the last
			// section.
			if (dragging) {
				if (isInside(me.getX(), me.getY())) {
					// Check for section changes
					currentSection = getPositionFromY(me.getY());
					listView.setSelection(sectionIndexer
							.getPositionForSection(currentSection));
				}
				return true;
			}

			break;
		}

		return false;
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Setup bounds
		width = w;
		height = h;

		// Strip spans the rightmost sidebarWidth pixels over the full height, since
		// verticalPadding is 0.
		bounds = new RectF(
				w - verticalPadding - sidebarWidth, 
				verticalPadding,
				w - verticalPadding, 
				h - verticalPadding
				);

	}

	/**
	 * Only a hidden strip starts fading in; a strip that is shown or fading in is left as it is.
	 */
	public void show() {
		if (state == STATE_HIDDEN)
			setState(STATE_FADE_IN);
		else if (state == STATE_FADE_OUT)
			setState(STATE_FADE_OUT);
	}

	public void hide() {
		if (state == STATE_SHOWN)
			setState(STATE_FADE_OUT);
	}

	public void setAdapter(Adapter adapter) {
		// Adapters that are not SectionIndexers leave the previous indexer and sections in place.
		if (adapter instanceof SectionIndexer) {
			this.sectionIndexer = (SectionIndexer) adapter;
			// Cast needs the indexer's getSections to return a String[], as both adapters here do.
			this.sections = (String[]) this.sectionIndexer.getSections();

			show();
		}
	}

	private void setState(int state) {
		// Only fading in and shown have side effects: fading in restarts from alpha 0 at once, and
		// shown cancels pending steps and sets full opacity.
		if (state < STATE_HIDDEN || state > STATE_FADE_OUT)
			return;

		this.state = state;

		switch (this.state) {
		case STATE_FADE_IN:
			alpha = 0.f;
			scheduleFade(0);
			break;
		case STATE_SHOWN:
			handler.removeMessages(0);
			alpha = 1.f;
			break;
		}
	}

	/**
	 * Checks only the left edge and the vertical span, so any x right of the strip's left side
	 * counts.
	 */
	public boolean isInside(float x, float y) {
		return x >= bounds.left && y >= bounds.top
				&& y <= bounds.top + bounds.height();
	}

	/**
	 * Maps y to a slot clamped to the valid range; for example, with a 540 px strip and 27
	 * sections, y = 100 gives 100 / 20 = section 5 ("E").
	 */
	private int getPositionFromY(float y) {

		if (sections == null || sections.length == 0)
			return 0;

		if (y < bounds.top + verticalPadding)
			return 0;

		if (y >= bounds.top + bounds.height() - verticalPadding)
			return sections.length - 1;

		return (int) ((y - bounds.top - verticalPadding) / ((bounds.height() - 2 * verticalPadding) / (float) sections.length));
	}

	/**
	 * Delay is counted from uptimeMillis, which the Handler's timing uses.
	 */
	private void scheduleFade(long delay) {
		handler.removeMessages(0);
		handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
	}

	/**
	 * These getters let callers restyle the strip, bubble and letters after construction.
	 */
	public Paint getBackgroundPaint() {
		return backgroundPaint;
	}

	public Paint getBubblePaint() {
		return bubblePaint;
	}

	public Paint getLetterPaint() {
		return letterPaint;
	}

	public Paint getIndexPaint() {
		return indexPaint;
	}
}
