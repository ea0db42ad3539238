/*
 * Stand-in for the kankan wheel's WheelView (kankan.wheel.widget.WheelView): a small vertical
 * wheel. It draws the visible items with the current one highlighted in the middle; a vertical
 * drag or fling turns it (round and round when cyclic) and it settles on an item.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class WheelView extends View {

	private static final int SETTLE_MILLIS = 400;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint highlightPaint = new Paint();
	private final GestureDetector gestureDetector;
	private final int itemHeight;
	private StrericWheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private int visibleItems = 5;
	private Scroller scroller;
	/** How far the items are drawn below their resting place, in pixels (-itemHeight..itemHeight). */
	private int offset;
	private int lastScrollY;
	/** The part of a drag below a whole pixel, kept for the next move. */
	private float dragRemainder;

	private final Runnable settleStep = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			scrollBy(scroller.getCurrY() - lastScrollY);
			lastScrollY = scroller.getCurrY();
			if (more) {
				postOnAnimation(this);
			} else {
				offset = 0;
				invalidate();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics()));
		highlightPaint.setColor(Color.argb(48, 0, 150, 136));
		// The row height is fixed here at twice the text size, while the kankan WheelView measures
		// it from its laid-out lines of text.
		itemHeight = (int) (textPaint.getTextSize() * 2);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						scroller.forceFinished(true);
						removeCallbacks(settleStep);
						dragRemainder = 0;
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
						dragRemainder -= distanceY;
						int dy = (int) dragRemainder;
						dragRemainder -= dy;
						scrollBy(dy);
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							float velocityY) {
						settle((int) (velocityY / 4));
						return true;
					}
				});
	}

	/**
	 * This stub clamps the current item again to the new adapter's count; the kankan WheelView
	 * leaves its index as it was.
	 */
	public void setAdapter(StrericWheelAdapter adapter) {
		this.adapter = adapter;
		offset = 0;
		setCurrentItem(currentItem);
		invalidate();
	}

	/**
	 * When not cyclic, this stub clamps an out-of-range index to the nearest end, and with no
	 * items it sets the current item to 0. The kankan WheelView ignores such an index and keeps
	 * its current item, and it notifies changing listeners on a change, which this stub does not
	 * have.
	 */
	public void setCurrentItem(int index) {
		int count = itemsCount();
		if (count == 0) {
			currentItem = 0;
		} else if (cyclic) {
			currentItem = (index % count + count) % count;
		} else {
			currentItem = Math.max(0, Math.min(index, count - 1));
		}
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	/** The interpolator of the settling movement after a drag or fling. */
	public void setInterpolator(Interpolator interpolator) {
		scroller.forceFinished(true);
		scroller = new Scroller(getContext(), interpolator);
	}

	public String getCurrentItemValue() {
		return adapter == null ? null : adapter.getItem(currentItem);
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** Moves the items by dy pixels (down is positive), turning the wheel item by item. */
	private void scrollBy(int dy) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		offset += dy;
		int steps = offset / itemHeight;
		offset -= steps * itemHeight;
		int item = currentItem - steps;
		if (cyclic) {
			currentItem = (item % count + count) % count;
		} else {
			currentItem = Math.max(0, Math.min(item, count - 1));
			if (item != currentItem || (currentItem == 0 && offset > 0)
					|| (currentItem == count - 1 && offset < 0)) {
				offset = 0;
			}
		}
		invalidate();
	}

	/** Moves on by about distance pixels and comes to rest with an item in the middle. */
	private void settle(int distance) {
		int total = offset + distance;
		int target = Math.round(total / (float) itemHeight) * itemHeight - offset;
		lastScrollY = 0;
		scroller.forceFinished(true);
		scroller.startScroll(0, 0, 0, target, SETTLE_MILLIS);
		removeCallbacks(settleStep);
		postOnAnimation(settleStep);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& scroller.isFinished()) {
			settle(0);
		}
		return handled || action == MotionEvent.ACTION_UP;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(visibleItems * itemHeight + getPaddingTop()
				+ getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f,
				highlightPaint);
		float baseline = -(textPaint.descent() + textPaint.ascent()) / 2;
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			boolean current = i == 0;
			textPaint.setColor(current ? Color.BLACK : Color.GRAY);
			textPaint.setFakeBoldText(current);
			canvas.drawText(adapter.getItem(index), centerX,
					centerY + i * itemHeight + offset + baseline, textPaint);
		}
	}
}
