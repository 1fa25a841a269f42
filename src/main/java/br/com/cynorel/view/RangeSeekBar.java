/*
 * Draws a horizontal range selector with two thumbs on a track, and turns the thumb positions into
 * integer values between the bounds given to prepare. Each thumb is kept as a fraction from 0 to 1
 * in normalizedMin and normalizedMax. Touch input passes the finger's x through
 * screenToNormalized, and setThumbPos then places the thumb drawable. normalizedToValue maps each
 * fraction back to an int for the getters and the listener. The drawables must be loaded in
 * onFinishInflate before any measuring, drawing or state change, and prepare sets the value range
 * and touch slop.
 */
package br.com.cynorel.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import br.com.cynorel.lib.R;

public class RangeSeekBar extends View {

	private enum Thumb {
		MIN, MAX
	}

	public interface OnRangeSeekBarChangeListener {
		public void onProgressChanged(RangeSeekBar seekBar, int min, int max);
	}

	/**
	 * Marks that no pointer is active; the first ACTION_DOWN replaces it with a real pointer id.
	 */
	private final static int INVALID_POINTER_ID = 255;

	private Thumb pressedThumb = null;
	private boolean isDragging;
	private OnRangeSeekBarChangeListener listener;

	private int activePointerId = INVALID_POINTER_ID;

	private Drawable thumbMin;
	private Drawable thumbMax;
	private Drawable scrubberPrimary;
	private Drawable scrubberTrack;

	private int thumbWidth;
	private int thumbHeight;
	private int thumbHalfWidth;
	private int lineHeight;
	private int thumbPadding;

	/**
	 * Set by prepare, and 0 until then.
	 */
	private int scaledTouchSlop;
	private float downMotionX;

	/**
	 * min and max echo prepare's arguments for the getters; the float copies minPrim and maxPrim
	 * drive every value and fraction conversion.
	 */
	private int min;
	private int max;
	private float minPrim;
	private float maxPrim;
	/**
	 * 0 is the left end of the track and 1 the right end; the two setters keep normalizedMin no
	 * greater than normalizedMax.
	 */
	private float normalizedMin = 0f;
	private float normalizedMax = 1f;

	public RangeSeekBar(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Created in code, so no inflater calls onFinishInflate to load the drawables.
		onFinishInflate();
	}

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);

	}

	public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Hands the view's pressed and focused state to both thumb selectors so they change look
		// while held.
		int[] state = getDrawableState();
		thumbMin.setState(state);
		thumbMax.setState(state);
		
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		scrubberTrack.draw(canvas);

		// getBounds returns the drawable's own Rect, so editing left and right stretches the
		// highlight between the thumbs. Example: width 400, thumbPadding 16 and fractions 0.25 and
		// 0.75 give 108 to 292.
		Rect bounds = scrubberPrimary.getBounds();
		bounds.left = (int) normalizedToScreen(normalizedMin);
		bounds.right = (int) normalizedToScreen(normalizedMax);
		scrubberPrimary.draw(canvas);

		thumbMin.draw(canvas);
		thumbMax.draw(canvas);
		
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		/* Load your resources */
		Resources res = getResources();
		// The drawables are only created here, and onMeasure, onDraw and drawableStateChanged
		// dereference them; the constructor without attributes calls this for a bar created in
		// code.
		thumbMin = res
				.getDrawable(R.drawable.moving_scrubber_control_selector_holo_light);
		thumbMax = res
				.getDrawable(R.drawable.moving_scrubber_control_selector_holo_light);
		scrubberPrimary = res
				.getDrawable(R.drawable.moving_scrubber_primary_holo);
		scrubberTrack = res
				.getDrawable(R.drawable.moving_scrubber_track_holo_light);

		thumbWidth = thumbMin.getIntrinsicWidth();
		thumbHeight = thumbMin.getIntrinsicHeight();
		thumbHalfWidth = thumbWidth / 2;
		lineHeight = scrubberTrack.getIntrinsicHeight();
		// Half a thumb of padding at each end keeps a thumb at 0 or 1 fully inside the view.
		thumbPadding = thumbHalfWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Try for a width based on our minimum
		int minw = 200;
		int w = minw;
		// The spec's size is used for EXACTLY and AT_MOST; 200 applies only when the parent leaves
		// the width unspecified.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			w = MeasureSpec.getSize(widthMeasureSpec);
		}

		int minh = thumbMin.getIntrinsicHeight();

		int h = minh;
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			// The height never exceeds the thumb's intrinsic height, even under a larger EXACTLY
			// spec.
			h = Math.min(minh, MeasureSpec.getSize(heightMeasureSpec));
		}

		/* Set the dimensions */
		setMeasuredDimension(w, h);

		// Centres the track vertically: h 48 and lineHeight 4 give top 22 and bottom 26.
		Rect trackBounds = scrubberTrack.getBounds();
		trackBounds.left = thumbPadding;
		trackBounds.top = (int) ((h - lineHeight) * 0.5f);
		trackBounds.right = w - thumbPadding;
		trackBounds.bottom = (int) ((h + lineHeight) * 0.5f);

		// The highlight starts as a copy of the track, and onDraw narrows it.
		scrubberPrimary.setBounds(scrubberTrack.copyBounds());

		setThumbPos(w, thumbMin, normalizedMin, 0);
		setThumbPos(w, thumbMax, normalizedMax, 0);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Only top, right and bottom are refreshed; left keeps the thumbPadding set in onMeasure.
		Rect trackBounds = scrubberTrack.getBounds();
		trackBounds.top = (int) ((h - lineHeight) * 0.5f);
		trackBounds.right = w - thumbPadding;
		trackBounds.bottom = (int) ((h + lineHeight) * 0.5f);

		setThumbPos(w, thumbMin, normalizedMin, 0);
		setThumbPos(w, thumbMax, normalizedMax, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		if (isEnabled()) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Every x read in trackTouchEvent follows this pointer id.
				activePointerId = event.getPointerId(event.getPointerCount() - 1);
				int pointerIndex = event.findPointerIndex(activePointerId);
				downMotionX = event.getX(pointerIndex);

				pressedThumb = evalPressedThumb(downMotionX);

				// Only handle thumb presses.
				if (pressedThumb == null) {
					// A press on neither thumb starts no drag and is left to View's default
					// handling.
					return super.onTouchEvent(event);
				}

				isDragging = true;

				setPressed(true);
				trackTouchEvent(event);

				// Keeps a scrolling parent from taking the gesture during the drag.
				attemptClaimDrag();

				invalidate();

				break;
			case MotionEvent.ACTION_UP:
				// Applies the final x before releasing the thumb, then reports the settled values.
				trackTouchEvent(event);

				setPressed(false);
				isDragging = false;
				pressedThumb = null;

				invalidate();

				if (listener != null) {
					listener.onProgressChanged(this, getProgressMin(),
							getProgressMax());
				}

				break;
			case MotionEvent.ACTION_CANCEL:
				if (isDragging) {
					isDragging = false;
					setPressed(false);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// The new finger becomes the active pointer, and its x becomes the reference for
				// the slop check.
				int index = event.getPointerCount() - 1;

				downMotionX = event.getX(index);
				activePointerId = event.getPointerId(index);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if (pressedThumb != null) {

					// The slop branch runs only when a thumb is held but isDragging is false, as
					// after ACTION_CANCEL, which clears isDragging but keeps pressedThumb.
					if (isDragging) {
						trackTouchEvent(event);
					} else {
						// Scroll to follow the motion event
						final int pointerIndex2 = event
								.findPointerIndex(activePointerId);
						final float x = event.getX(pointerIndex2);

						if (Math.abs(x - downMotionX) > scaledTouchSlop) {
							trackTouchEvent(event);
							attemptClaimDrag();
						}
					}

					invalidate();
					// The listener hears about every move while a thumb is held, not only the
					// release.
					if (listener != null) {
						listener.onProgressChanged(this, getProgressMin(),
								getProgressMax());
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				onSecondaryPointerUp(event);
				invalidate();
				break;
			}
			// Every enabled event except an off-thumb ACTION_DOWN is consumed; a disabled view
			// returns false.
			handled = true;
		}

		return handled;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public int getProgressMax() {
		return normalizedToValue(normalizedMax);
	}

	public int getProgressMin() {
		return normalizedToValue(normalizedMin);
	}

	/**
	 * The thumb fractions are kept, so the current positions read as values in the new range.
	 */
	public void prepare(int min, int max) {
		this.min = min;
		this.minPrim = min;
		this.max = max;
		this.maxPrim = max;

		this.scaledTouchSlop = ViewConfiguration.get(getContext())
				.getScaledTouchSlop();
	}

	public void setProgressMax(int max) {

		// The new fraction is raised to at least normalizedMin. So with range 0 to 10 and the min
		// at 8, setProgressMax(3) leaves the max at 8; when lowering both ends, call
		// setProgressMin first.
		if (0 == maxPrim - minPrim) {
			// Treating the 0 case separately to avoid division by zero when computing the normalized value
			setNormalizedMaxValue(1);
		} else {

			setNormalizedMaxValue(valueToNormalized(max));
		}

		// Before layout getWidth is 0; onMeasure and onSizeChanged place the thumb again from
		// normalizedMax.
		setThumbPos(getWidth(), thumbMax, normalizedMax, 0);

		invalidate();
	}

	public void setProgressMin(int min) {

		if (0 == maxPrim - minPrim) {
			// Treating the 0 case separately to avoid division by zero when computing the normalized value
			setNormalizedMinValue(0);
		} else {
			// The fraction is capped at normalizedMax, so raise the max first when moving both
			// ends up.
			setNormalizedMinValue(valueToNormalized(min));
		}
		setThumbPos(getWidth(), thumbMin, normalizedMin, 0);

		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(
			OnRangeSeekBarChangeListener listener) {
		this.listener = listener;
	}

	private void attemptClaimDrag() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Decides which given thumb is pressed or null if none was pressed.
	 * 'Pressed' means that it can be dragged.
	 * 
	 * @param touchX the x touch coordinate
	 * @return The pressed thumb or null
	 */
	private Thumb evalPressedThumb(float touchX) {
		boolean minThumbPressed = isInThumbRange(touchX, normalizedMin);
		boolean maxThumbPressed = isInThumbRange(touchX, normalizedMax);
		if (minThumbPressed && maxThumbPressed) {
			// if both thumbs are pressed (they lie on top of each other), choose the one with more room to drag. this avoids "stalling" the thumbs in a corner, not being able to drag them apart anymore.
			return (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
		} else if (minThumbPressed) {
			return Thumb.MIN;
		} else if (maxThumbPressed) {
			return Thumb.MAX;
		}
		return null;
	}

	private boolean isInThumbRange(float touchX, float normalizedThumbValue) {
		// A touch counts within half a thumb width of the thumb's centre, whatever its y.
		return Math.abs(touchX - normalizedToScreen(normalizedThumbValue)) <= thumbHalfWidth;
	}

	private float normalizedToScreen(float normalizedCoord) {
		// Example: width 400, padding 16 and fraction 0.5 give 16 + 0.5 * 368 = 200.
		return thumbPadding + normalizedCoord * (getWidth() - 2 * thumbPadding);
	}

	/**
	 * Rounds to the nearest step. With min 0 and max 10, 0.54 gives 5 and 0.56 gives 6.
	 */
	private int normalizedToValue(float normalized) {
		// With min 5 and max 15, 0.25 gives 7.5, which Math.round makes 8.
		return Math.round(minPrim + normalized * (maxPrim - minPrim));
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = ev.getActionIndex();
		final int pointerId = ev.getPointerId(pointerIndex);

		if (pointerId == activePointerId) {
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			downMotionX = ev.getX(newPointerIndex);
			activePointerId = ev.getPointerId(newPointerIndex);
		}
	}

	private float screenToNormalized(float screenCoord) {
		int width = getWidth();
		// Also covers a view narrower than two paddings, where the divisor would be negative.
		if (width <= 2 * thumbPadding) {
			// prevent division by zero, simply return 0.
			return 0f;
		} else {
			// Example: width 400, padding 16 and x 108 give 92 / 368 = 0.25; touches past either
			// end clamp to 0 or 1.
			float result = (screenCoord - thumbPadding) / (width - 2 * thumbPadding);
			return Math.min(1f, Math.max(0f, result));
		}
	}

	private void setNormalizedMinValue(float value) {
		// Caps the value at normalizedMax before clamping to 0 to 1, so the min thumb never passes
		// the max thumb.
		normalizedMin = Math.max(0f, Math.min(1f, Math.min(value, normalizedMax)));
	}

	private void setNormalizedMaxValue(float value) {
		normalizedMax = Math.max(0f, Math.min(1f, Math.max(value, normalizedMin)));
	}

	private void setThumbPos(int w, Drawable thumb, float scale, int offset) {
		int available = w;
		// The left edge moves over w minus one thumb width, which puts the centre where
		// normalizedToScreen puts the fraction. Example: w 400, thumbWidth 32 and scale 0.5 give
		// left 184 and centre 200.
		int thumbPos = (int) (scale * (available - thumbWidth));
		int topBound, bottomBound;
		// Integer.MIN_VALUE keeps the current top and bottom; any other offset becomes the top,
		// with the intrinsic height below it.
		if (offset == Integer.MIN_VALUE) {
			Rect oldBounds = thumb.getBounds();
			topBound = oldBounds.top;
			bottomBound = oldBounds.bottom;
		} else {
			topBound = offset;
			bottomBound = offset + thumbHeight;
		}
		thumb.setBounds(thumbPos, topBound, thumbPos + thumbWidth, bottomBound);
	}

	private void trackTouchEvent(MotionEvent event) {

		final int pointerIndex = event.findPointerIndex(activePointerId);
		final float x = event.getX(pointerIndex);

		// With no thumb held, nothing moves.
		if (Thumb.MIN.equals(pressedThumb)) {

			setNormalizedMinValue(screenToNormalized(x));
			setThumbPos(getWidth(), thumbMin, normalizedMin, 0);

		} else if (Thumb.MAX.equals(pressedThumb)) {

			setNormalizedMaxValue(screenToNormalized(x));
			setThumbPos(getWidth(), thumbMax, normalizedMax, 0);
		}

	}

	private float valueToNormalized(int value) {
		if (0 != maxPrim - minPrim) {
			// Example: range 0 to 10 and value 3 give 0.3; values outside the range give fractions
			// past 0 or 1, which the setters clamp.
			return (value - minPrim) / (maxPrim - minPrim);
		} else {
			// prevent division by zero, simply return 0.
			return 0f;
		}
	}

}
