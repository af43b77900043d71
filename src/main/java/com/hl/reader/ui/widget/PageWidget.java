/*
 * Draws a two-bitmap page turn whose progress is a single number, offset, running from 0 to the
 * view width. The caller supplies both bitmaps and the touch start, then feeds every MotionEvent
 * to handleTouch. ACTION_MOVE sets offset straight from the finger, and release hands the
 * remaining distance to a Scroller that computeScroll reads each frame until finishTurn fixes
 * offset at width. onDraw turns offset into bitmap positions and a shadow strip, and stopAnimation
 * lets the caller jump straight to the end.
 */
package com.hl.reader.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Page-turn view with a plain slide. Going forward, the current page follows the finger to the
 * left and uncovers the next page beneath it; going back, the "next" bitmap (then the previous
 * page) slides in from the left over the current one. On release the turn always completes by
 * animation, because the reader has already moved its position on ACTION_DOWN. Afterwards the
 * next bitmap stays on screen until the following turn redraws the current one.
 */
public class PageWidget extends View {
	/**
	 * Milliseconds for a turn that starts from offset 0; a turn released part way gets a share in
	 * proportion to the distance left.
	 */
	private static final int TURN_DURATION = 400;
	/**
	 * Width in pixels of the shadow strip drawn just right of the moving edge.
	 */
	private static final int SHADOW_WIDTH = 24;

	/**
	 * Fixed at construction: offsets, the back-half test and onMeasure all use these values rather
	 * than the measured size.
	 */
	private int width;
	private int height;
	private Bitmap curBitmap;
	private Bitmap nextBitmap;

	private float touchStartX;
	private boolean turningBack;
	/** True from ACTION_DOWN until the turn animation ends. */
	private boolean turning;
	/** True once a turn has completed, so the idle view shows the next bitmap. */
	private boolean showingNext;
	/** How far the turn has gone, from 0 to width. */
	private float offset;

	private final Scroller scroller;
	private final GradientDrawable shadow;

	public PageWidget(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
		scroller = new Scroller(context, new DecelerateInterpolator());
		shadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] { 0x55000000, 0x00000000 });
	}

	/**
	 * current is the page on screen when the turn starts, next the page that comes (the previous
	 * page when turning back).
	 */
	public void setBitmaps(Bitmap current, Bitmap next) {
		curBitmap = current;
		nextBitmap = next;
		invalidate();
	}

	/**
	 * Records where the touch began; a start on the left half turns back.
	 */
	public void setTouchStart(float x, float y) {
		touchStartX = x;
		// Example: with width 1080, a touch at x 300 turns back and one at x 700 turns forward.
		turningBack = x < width / 2f;
	}

	public boolean isTurningBack() {
		return turningBack;
	}

	/**
	 * Drives the turn: ACTION_DOWN starts it, ACTION_MOVE makes the page follow the finger and
	 * ACTION_UP or ACTION_CANCEL animates it to the end.
	 */
	public boolean handleTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch cuts off any turn still animating without calling finishTurn, so the
			// earlier turn never sets showingNext.
			scroller.forceFinished(true);
			turning = true;
			showingNext = false;
			offset = 0;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Ignored when no turn began with ACTION_DOWN or while the release animation runs.
			if (!turning || !scroller.isFinished()) {
				return false;
			}
			float dx = event.getX() - touchStartX;
			// Clamped to 0..width, and forward turns count leftward motion. Example: width 1080,
			// start 900, finger at 600 going forward gives dx -300 and offset 300; dragging
			// rightward instead gives offset 0.
			offset = Math.max(0, Math.min(width, turningBack ? dx : -dx));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!turning || !scroller.isFinished()) {
				return false;
			}
			int start = (int) offset;
			int remaining = width - start;
			// Example: width 1080 and offset 270 give remaining 810 and duration 400 * 810 / 1080
			// = 300 ms. The duration is at least 1 ms even when nothing is left, and Math.max(1,
			// width) keeps a zero width from dividing by zero.
			int duration = Math.max(1, TURN_DURATION * remaining / Math.max(1, width));
			// Scrolls x only, from the current offset up to width; the y values are unused.
			scroller.startScroll(start, 0, remaining, 0, duration);
			invalidate();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Ends a running turn at once, showing the page it was turning to.
	 */
	public void stopAnimation() {
		// abortAnimation jumps the Scroller to its final position; the turn's own state is then
		// set by finishTurn.
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		if (turning) {
			finishTurn();
		}
	}

	private void finishTurn() {
		turning = false;
		// From here onDraw shows nextBitmap alone until the next ACTION_DOWN clears this flag.
		showingNext = true;
		offset = width;
		invalidate();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset still returns true on the frame where the scroll reaches its end, so
		// that frame sets the final offset and finishes the turn; later frames skip this block
		// because turning is false.
		if (turning && scroller.computeScrollOffset()) {
			offset = scroller.getCurrX();
			if (scroller.isFinished()) {
				finishTurn();
			} else {
				invalidate();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for the size given at construction; resolveSize cuts it down to the parent's limit.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (curBitmap == null || curBitmap.isRecycled()) {
			return;
		}
		boolean hasNext = nextBitmap != null && !nextBitmap.isRecycled();
		// Without a usable next bitmap, a turn in progress just shows the current page.
		if (!turning || !hasNext) {
			canvas.drawBitmap(showingNext && hasNext ? nextBitmap : curBitmap, 0, 0, null);
			return;
		}
		float edge;
		if (turningBack) {
			// The previous page slides in from the left over the current one.
			canvas.drawBitmap(curBitmap, 0, 0, null);
			edge = offset;
			// Example: width 1080 and offset 270 turning back draw the incoming page from x -810,
			// so its right 270 px cover the left of the screen.
			canvas.drawBitmap(nextBitmap, edge - width, 0, null);
		} else {
			// The current page slides out to the left over the next one.
			canvas.drawBitmap(nextBitmap, 0, 0, null);
			edge = width - offset;
			// Example: going forward with offset 270, the current page starts at x -270 and its
			// right edge, where the shadow goes, is at 810.
			canvas.drawBitmap(curBitmap, -offset, 0, null);
		}
		// No shadow at either end, where the edge is off screen or on the border.
		if (edge > 0 && edge < width) {
			shadow.setBounds((int) edge, 0, (int) edge + SHADOW_WIDTH, getHeight());
			shadow.draw(canvas);
		}
	}
}
