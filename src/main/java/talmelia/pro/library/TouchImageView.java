/*
 * Shows the drawable through an image matrix that gestures change. fit() computes a centred,
 * scaled-to-fit matrix whenever the image or the view size changes and resets zoom to 1. zoomBy()
 * scales the working matrix about a point while keeping zoom between 1 and maxZoom, and drags
 * translate that matrix only while zoomed.
 */
package talmelia.pro.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image zooms by pinch and by double-tap (up to setMaxZoom times its fitted
 * size) and pans while zoomed. A single tap counts as a click.
 */
public class TouchImageView extends ImageView {
	private float maxZoom = 3f;
	private float zoom = 1f;
	private final Matrix fitted = new Matrix();
	private final Matrix current = new Matrix();
	private final ScaleGestureDetector pinch;
	private final GestureDetector taps;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type is what makes setImageMatrix take effect.
		setScaleType(ScaleType.MATRIX);
		pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// zoomed in: back to the fitted size; fitted: in to twice (or the maximum)
				zoomBy(zoom > 1f ? 1f / zoom : Math.min(2f, maxZoom), e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (zoom > 1f) {
					current.postTranslate(-dx, -dy);
					setImageMatrix(current);
				}
				return true;
			}
		});
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
	}

	public float getCurrentZoom() {
		return zoom;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Centres the image at its fitted size, not zoomed. */
	private void fit() {
		Drawable d = getDrawable();
		// If the superclass constructor sets an image, the view has no size yet, so this returns
		// before the matrices, not yet initialised at that point, are used; onSizeChanged fits
		// again once the view is sized.
		if (d == null || getWidth() == 0 || getHeight() == 0) return;
		// Example: a 1000x500 image in a 400x800 view scales by 0.4 to 400x200 and is moved down
		// 300 px to be centred.
		fitted.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		current.set(fitted);
		zoom = 1f;
		setImageMatrix(current);
	}

	private void zoomBy(float factor, float x, float y) {
		// Example: zoom 2, pinch factor 2 and maxZoom 3 give target 3, so the matrix scales by 1.5
		// about (x, y).
		float target = Math.max(1f, Math.min(maxZoom, zoom * factor));
		current.postScale(target / zoom, target / zoom, x, y);
		zoom = target;
		// Back at 1, the matrix returns to fitted, dropping any pan so the image is centred again.
		if (zoom == 1f) current.set(fitted);
		setImageMatrix(current);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		pinch.onTouchEvent(event);
		// Tap and drag handling is skipped during a pinch, so two-finger moves neither pan nor
		// click.
		if (!pinch.isInProgress()) taps.onTouchEvent(event);
		return true;
	}
}
