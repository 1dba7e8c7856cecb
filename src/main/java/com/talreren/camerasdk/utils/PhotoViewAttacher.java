package com.talreren.camerasdk.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.talreren.camerasdk.utils.scroll.ScrollerProxy;
import com.talreren.camerasdk.view.internal.OnGestureListener;
import com.talreren.camerasdk.view.internal.PhotoViewGestureListener;

/**
 * Makes an ImageView zoomable: pinch and double tap zoom, drag and fling move the zoomed photo,
 * and taps reach the listeners. The photo is fitted into the view and centred; the user's zoom
 * and pan are kept in a second matrix applied after that fit.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener, OnGestureListener {

	/**
	 * Hears of a tap on the view, at x, y in view pixels.
	 */
	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	/**
	 * Hears of a tap on the photo, at x, y as fractions of its shown width and height, or beside
	 * it.
	 */
	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);

		void onOutsidePhotoTap();
	}

	/**
	 * The user's zoom on top of the fit: 1 shows the whole photo, 3 shows it three times as large.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 1.75f;
	private static final float MAX_SCALE = 3.0f;
	/**
	 * Milliseconds an animated zoom takes.
	 */
	private static final int ZOOM_DURATION = 200;

	/**
	 * Which edges of the zoomed photo touch the view's sides; at an edge a drag goes to the pager.
	 */
	private static final int EDGE_NONE = -1;
	/**
	 * EDGE_LEFT means the photo's left edge is at the view's left, so a drag to the right goes to
	 * the pager; EDGE_RIGHT is the mirror of that.
	 */
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	private final ImageView imageView;
	private final ScaleDragDetector scaleDragDetector;
	private final GestureDetector gestureDetector;
	private final Interpolator zoomInterpolator = new AccelerateDecelerateInterpolator();

	/**
	 * The draw matrix is always baseMatrix followed by suppMatrix; only suppMatrix holds zoom and
	 * pan, so a refit drops them.
	 */
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	/**
	 * displayRect and drawMatrix are reused on every call; a caller must copy what it keeps.
	 */
	private final RectF displayRect = new RectF();
	private final float[] matrixValues = new float[9];

	private OnPhotoTapListener photoTapListener;
	private OnViewTapListener viewTapListener;
	private FlingRunnable currentFlingRunnable;
	private int scrollEdge = EDGE_BOTH;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		// Without MATRIX the ImageView ignores setImageMatrix.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);

		scaleDragDetector = GestureDetectors.createGestureDetector(imageView.getContext(), this);
		gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener());
		// The plain listener handles nothing, so only taps reach PhotoViewGestureListener.
		gestureDetector.setOnDoubleTapListener(new PhotoViewGestureListener(this));

		// A drawable already set is fitted now; with no size yet, the layout change that follows
		// fits it again.
		update();
	}

	public ImageView getImageView() {
		return imageView;
	}

	public float getMinimumScale() {
		return MIN_SCALE;
	}

	public float getMediumScale() {
		return MID_SCALE;
	}

	public float getMaximumScale() {
		return MAX_SCALE;
	}

	public OnPhotoTapListener getOnPhotoTapListener() {
		return photoTapListener;
	}

	public OnViewTapListener getOnViewTapListener() {
		return viewTapListener;
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		viewTapListener = listener;
	}

	/**
	 * The user's zoom: 1 when the photo is just fitted into the view.
	 */
	public float getScale() {
		suppMatrix.getValues(matrixValues);
		// The length of the first column, so the value holds even if the matrix also rotates;
		// scale 2 gives sqrt(4 + 0) = 2.
		return (float) Math.sqrt(Math.pow(matrixValues[Matrix.MSCALE_X], 2)
				+ Math.pow(matrixValues[Matrix.MSKEW_Y], 2));
	}

	/**
	 * Where the photo is shown, in view pixels; null while the view has no drawable.
	 */
	public RectF getDisplayRect() {
		return getDisplayRect(getDrawMatrix());
	}

	/**
	 * Zooms to scale around focalX, focalY, over ZOOM_DURATION when animated.
	 */
	public void setScale(float scale, float focalX, float focalY, boolean animate) {
		if (animate) {
			imageView.post(new AnimatedZoomRunnable(getScale(), scale, focalX, focalY));
		} else {
			// This replaces the whole suppMatrix and drops the pan; the bounds check then pulls
			// the photo back into place.
			suppMatrix.setScale(scale, scale, focalX, focalY);
			checkAndDisplayMatrix();
		}
	}

	/**
	 * Fits the view's drawable anew and drops the user's zoom; called once a photo is shown.
	 */
	public void update() {
		updateBaseMatrix(imageView.getDrawable());
	}

	/**
	 * A view that changed its size fits the photo anew.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only a change of size refits; a view that merely moves keeps the user's zoom.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			updateBaseMatrix(imageView.getDrawable());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		ViewParent parent = v.getParent();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The pager takes no gesture that starts on the photo until a drag reaches an edge.
				if (null != parent) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
				// A finger on the photo stops any fling in progress.
				cancelFling();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// A pinch that ends below the minimum scale springs back to it.
				if (getScale() < MIN_SCALE) {
					RectF rect = getDisplayRect();
					if (null != rect) {
						v.post(new AnimatedZoomRunnable(getScale(), MIN_SCALE, rect.centerX(), rect.centerY()));
					}
				}
				break;
		}
		// Both detectors see every event, and returning true keeps the rest of the gesture coming
		// here.
		scaleDragDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		if (scaleDragDetector.isScaling()) {
			return;
		}
		suppMatrix.postTranslate(dx, dy);
		checkAndDisplayMatrix();

		ViewParent parent = imageView.getParent();
		// The pager gets the drag when the photo fits the width, or when the drag points at least
		// one pixel past the edge that touches the view.
		if (null != parent && (scrollEdge == EDGE_BOTH || (scrollEdge == EDGE_LEFT && dx >= 1f)
				|| (scrollEdge == EDGE_RIGHT && dx <= -1f))) {
			parent.requestDisallowInterceptTouchEvent(false);
		}
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		currentFlingRunnable = new FlingRunnable();
		currentFlingRunnable.fling(getImageViewWidth(), getImageViewHeight(), (int) velocityX, (int) velocityY);
		imageView.post(currentFlingRunnable);
	}

	@Override
	public void onScale(float scaleFactor, float focusX, float focusY) {
		// Zooming out is always allowed. Zooming in stops once the scale reaches MAX_SCALE, though
		// one step from just below it may end a little above.
		if (getScale() < MAX_SCALE || scaleFactor < 1f) {
			suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
			checkAndDisplayMatrix();
		}
	}

	private void cancelFling() {
		if (null != currentFlingRunnable) {
			currentFlingRunnable.cancelFling();
			currentFlingRunnable = null;
		}
	}

	private Matrix getDrawMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		return drawMatrix;
	}

	private RectF getDisplayRect(Matrix matrix) {
		Drawable d = imageView.getDrawable();
		if (null == d) {
			return null;
		}
		displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(displayRect);
		return displayRect;
	}

	private void updateBaseMatrix(Drawable d) {
		if (null == d) {
			return;
		}
		RectF drawableRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		RectF viewRect = new RectF(0, 0, getImageViewWidth(), getImageViewHeight());
		// CENTER keeps the aspect ratio: a 2000x1000 photo in a 1000x1000 view is drawn 1000x500
		// with its top at 250.
		baseMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
		suppMatrix.reset();
		checkAndDisplayMatrix();
	}

	private void checkAndDisplayMatrix() {
		checkMatrixBounds();
		imageView.setImageMatrix(getDrawMatrix());
	}

	/**
	 * Keeps the photo in the view: a side smaller than the view is centred, a larger one may not
	 * leave a gap at either end.
	 */
	private void checkMatrixBounds() {
		final RectF rect = getDisplayRect(getDrawMatrix());
		if (null == rect) {
			return;
		}
		final float height = rect.height(), width = rect.width();
		float deltaX = 0, deltaY = 0;

		final int viewHeight = getImageViewHeight();
		if (height <= viewHeight) {
			// Example: a view 1000 high and a photo 600 high with its top at 100 give deltaY = 200
			// - 100 = 100, so the top moves to 200.
			deltaY = (viewHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			// A taller photo may show no gap: its top is pulled up to 0, or its bottom down to the
			// view's bottom.
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = viewHeight - rect.bottom;
		}

		final int viewWidth = getImageViewWidth();
		if (width <= viewWidth) {
			deltaX = (viewWidth - width) / 2 - rect.left;
			scrollEdge = EDGE_BOTH;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
			scrollEdge = EDGE_LEFT;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
			scrollEdge = EDGE_RIGHT;
		} else {
			scrollEdge = EDGE_NONE;
		}
		// The correction goes into suppMatrix, so it stays with the user's pan.
		suppMatrix.postTranslate(deltaX, deltaY);
	}

	private int getImageViewWidth() {
		// The content size inside the padding, which is what the fit and the bounds use.
		return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
	}

	private int getImageViewHeight() {
		return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
	}

	private class AnimatedZoomRunnable implements Runnable {
		private final float focalX, focalY;
		private final long startTime;
		private final float zoomStart, zoomEnd;

		AnimatedZoomRunnable(final float currentZoom, final float targetZoom, final float focalX, final float focalY) {
			this.focalX = focalX;
			this.focalY = focalY;
			startTime = System.currentTimeMillis();
			zoomStart = currentZoom;
			zoomEnd = targetZoom;
		}

		@Override
		public void run() {
			// t runs from 0 to 1 and is clamped, so the last frame lands exactly on zoomEnd even
			// when frames come late.
			float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) ZOOM_DURATION);
			float scale = zoomStart + zoomInterpolator.getInterpolation(t) * (zoomEnd - zoomStart);
			// postScale multiplies, so the step is taken relative to the current scale and each
			// frame sets the scale rather than adding to it.
			float deltaScale = scale / getScale();
			suppMatrix.postScale(deltaScale, deltaScale, focalX, focalY);
			checkAndDisplayMatrix();
			if (t < 1f) {
				// Later frames follow the display's frame timing; the first one came through post.
				imageView.postOnAnimation(this);
			}
		}
	}

	private class FlingRunnable implements Runnable {
		private final ScrollerProxy scroller = ScrollerProxy.getScroller(imageView.getContext());
		private int currentX, currentY;

		void cancelFling() {
			scroller.forceFinished(true);
		}

		/**
		 * The scroller runs over the scroll position, the negated left and top of the photo.
		 */
		void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
			final RectF rect = getDisplayRect();
			if (null == rect) {
				return;
			}
			// The scroll position is the negated left and top: a photo whose left is at -300
			// starts at x = 300.
			final int startX = Math.round(-rect.left);
			final int startY = Math.round(-rect.top);
			final int minX, maxX, minY, maxY;
			if (viewWidth < rect.width()) {
				minX = 0;
				// For example, a photo 1500 wide in a view 1000 wide scrolls from 0 to 500.
				maxX = Math.round(rect.width() - viewWidth);
			} else {
				// A side that fits in the view cannot move in a fling.
				minX = maxX = startX;
			}
			if (viewHeight < rect.height()) {
				minY = 0;
				maxY = Math.round(rect.height() - viewHeight);
			} else {
				minY = maxY = startY;
			}
			currentX = startX;
			currentY = startY;
			if (startX != maxX || startY != maxY) {
				scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
			}
		}

		@Override
		public void run() {
			// A fling that never started or was cancelled ends here without posting again.
			if (scroller.isFinished()) {
				return;
			}
			if (scroller.isScrolling()) {
				final int newX = scroller.getCurrentX();
				final int newY = scroller.getCurrentY();
				// The scroll position grows as the photo moves left, hence old minus new.
				suppMatrix.postTranslate(currentX - newX, currentY - newY);
				// The matrix is set directly, without the bounds check; the scroller's limits keep
				// the photo in place.
				imageView.setImageMatrix(getDrawMatrix());
				currentX = newX;
				currentY = newY;
				imageView.postOnAnimation(this);
			}
		}
	}
}
