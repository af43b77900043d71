/*
 * Keeps a single flag, opened, that only setState changes. Drawing reads the flag, and a click
 * reports the opposite wish through the listener without changing it. The view asks for a 52 by 30
 * dp track plus padding and draws both track and knob from the padded bounds, so the shape scales
 * to whatever size the parent gives.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch: a rounded track, green when on and grey when off, with a white knob at the
 * right or left end. A tap asks the listener for the other state; the listener decides and calls
 * setState.
 */
public class SwitchView extends View {

	public interface OnStateChangedListener {
		void toggleToOn();

		void toggleToOff();
	}

	private static final int COLOR_ON = Color.rgb(76, 217, 100);
	private static final int COLOR_OFF = Color.rgb(204, 204, 204);

	/**
	 * Starts off, and nothing is drawn as on until setState(true).
	 */
	private boolean opened = false;
	private OnStateChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable, so View.onTouchEvent calls performClick on ACTION_UP.
		setClickable(true);
	}

	/**
	 * Shows the given state; does not call the listener.
	 */
	public void setState(boolean opened) {
		this.opened = opened;
		invalidate();
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		// The super call still notifies any OnClickListener and sends the click accessibility
		// event before the listener is told.
		super.performClick();
		if (opened) {
			listener.toggleToOff();
		} else {
			listener.toggleToOn();
		}
		// Returns true even when super found no OnClickListener, so the click always counts as
		// handled.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Example: density 2 and no padding ask for 104 by 60 px.
		int width = resolveSize((int) (52 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		if (right <= left || bottom <= top) {
			return;
		}
		float height = bottom - top;
		// Half the height makes both ends of the track full semicircles.
		float radius = height / 2;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(opened ? COLOR_ON : COLOR_OFF);
		track.set(left, top, right, bottom);
		canvas.drawRoundRect(track, radius, radius, paint);

		// The knob sits inside the track with a small margin.
		float margin = Math.max(2, height / 15);
		float knobRadius = radius - margin;
		// The knob centre sits one radius in from the chosen end, so it lines up with the track's
		// round cap.
		float cx = opened ? right - radius : left + radius;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, top + radius, knobRadius, paint);
	}
}
