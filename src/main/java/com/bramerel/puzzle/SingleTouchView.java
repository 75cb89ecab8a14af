/*
 * Draws one bitmap inside a view that covers the whole puzzle area. One matrix, built from the
 * centre point, degree, scale and mirror flag, places the bitmap for drawing, for the bounding box
 * and for hit tests. A touch enters through onTouchEvent. The down event chooses drag or handle
 * mode, or lets the touch pass through. startGesture then records the starting values. Each move
 * goes through moveGesture, which either shifts the centre or calls rollTo to turn and size the
 * photo relative to that start. Flags set from outside switch parts of this path on and off, and
 * focus and double taps are only reported to the listeners, never set here.
 */
package com.bramerel.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.bramerel.puzzle.util.DensityUtils;

/**
 * One photo on the puzzle area. The view fills the area; the photo is drawn and hit-tested by its
 * own centre, rotation, scale and mirroring. A finger drags it, its corner handle turns and sizes
 * it, two fingers turn and size it, and a double tap mirrors it.
 */
public class SingleTouchView extends View {

	public interface OnFocusListener {
		void OnFocus(SingleTouchView view);
	}

	public interface OnDoubleClickListener {
		void OnDoubleClick(SingleTouchView view);
	}

	/**
	 * Which gesture the move events drive. It is set on a down or second-finger down, and any up
	 * or cancel puts it back to MODE_NONE.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_HANDLE = 2;
	private static final int MODE_MULTI = 3;

	/** The frame and handle of a focused photo. */
	private static final int FOCUS_COLOR = Color.rgb(0, 200, 255);

	/**
	 * The counter only ever rises, so ids start at 1 and each view built in the process gets a new
	 * one.
	 */
	private static int sLastInstId = 0;

	private final int mInstId = ++sLastInstId;

	private ImageInfo mImgInfo = null;
	private Bitmap mBitmap = null;
	private PointF mCenterPoint = new PointF();
	private float mDegree = 0;
	private float mScale = 1;
	private boolean mFlip = false;
	private boolean mFocus = false;
	private boolean mEditable = false;
	private boolean mMultiRollEnabled = false;
	private boolean mScaleLimited = false;
	private boolean mShadowVisible = false;
	private boolean mClipEnabled = false;

	private OnFocusListener mOnFocusListener = null;
	private OnDoubleClickListener mOnDoubleClickListener = null;

	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mHandleRadius;

	// The gesture under way, and where it started.
	private int mMode = MODE_NONE;
	/**
	 * -1 means no first tap is waiting. It goes back to -1 after a double tap, so a third quick
	 * tap starts a new pair instead of firing again.
	 */
	private long mLastDownTime = -1;
	/**
	 * Moves are measured against these start values, not against the previous move, so small
	 * rounding steps never add up.
	 */
	private float mStartX, mStartY, mStartDistance, mStartAngle, mStartScale, mStartDegree;
	private final PointF mStartCenter = new PointF();

	public SingleTouchView(Context context) {
		this(context, null);
	}

	public SingleTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The drawn handle is 10dp across its radius, but isOnHandle accepts touches out to twice
		// that.
		mHandleRadius = DensityUtils.dip2px(context, 10);
		float shadow = DensityUtils.dip2px(context, 4);
		mShadowPaint.setColor(Color.WHITE);
		// The shadow is cast by a white fill of the photo's outline, offset half the blur radius
		// to the right and down.
		mShadowPaint.setShadowLayer(shadow, shadow / 2, shadow / 2, 0x80000000);
		mFramePaint.setColor(FOCUS_COLOR);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(DensityUtils.dip2px(context, 2));
		mHandlePaint.setColor(FOCUS_COLOR);
	}

	public int getInstId() {
		return mInstId;
	}

	public ImageInfo getImgInfo() {
		return mImgInfo;
	}

	public void setImgInfo(ImageInfo imgInfo) {
		mImgInfo = imgInfo;
	}

	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public PointF getCenterPoint() {
		return mCenterPoint;
	}

	public void setCenterPoint(PointF centerPoint) {
		// The value is copied in, but getCenterPoint hands out the stored object itself.
		mCenterPoint = new PointF(centerPoint.x, centerPoint.y);
		invalidate();
	}

	public float getDegree() {
		return mDegree;
	}

	public void setDegree(float degree) {
		mDegree = degree;
		invalidate();
	}

	public float getScale() {
		return mScale;
	}

	public void setScale(float scale) {
		mScale = scale;
		invalidate();
	}

	public boolean isFlip() {
		return mFlip;
	}

	public void setFlip(boolean flip) {
		mFlip = flip;
		invalidate();
	}

	public boolean isFocus() {
		return mFocus;
	}

	public void setFocus(boolean focus) {
		mFocus = focus;
		invalidate();
	}

	/**
	 * Only move events check this. A down still focuses the photo and counts toward a double tap.
	 */
	public void setEditable(boolean editable) {
		mEditable = editable;
	}

	/**
	 * Lets a second finger switch the gesture to two-finger mode.
	 */
	public void setMultiRollEnabled(boolean enabled) {
		mMultiRollEnabled = enabled;
	}

	public void setScaleLimited(boolean limited) {
		mScaleLimited = limited;
	}

	public void setShadowVisibility(boolean visible) {
		mShadowVisible = visible;
		invalidate();
	}

	public void setClipEnabled(boolean enabled) {
		mClipEnabled = enabled;
		invalidate();
	}

	public void setOnFocusListener(OnFocusListener l) {
		mOnFocusListener = l;
	}

	public void setOnDoubleClickListener(OnDoubleClickListener l) {
		mOnDoubleClickListener = l;
	}

	/**
	 * Maps the bitmap's own pixels to the view: mirrored, scaled and turned about the bitmap's
	 * centre, which is put on the centre point.
	 */
	private Matrix photoMatrix() {
		Matrix m = new Matrix();
		// The steps run in order. First the bitmap's centre goes to the origin, then it is scaled
		// (a negative x scale mirrors it), then turned about the origin, then moved to the centre
		// point. For a 100x50 bitmap at scale 2, degree 90 and centre (300,200), pixel (100,0)
		// becomes (50,-25), then (100,-50), then (50,100), and finally (350,300).
		m.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
		m.postScale(mFlip ? -mScale : mScale, mScale);
		m.postRotate(mDegree);
		m.postTranslate(mCenterPoint.x, mCenterPoint.y);
		return m;
	}

	/**
	 * The photo's corners in the view, clockwise from its top left; the handle is the third.
	 */
	private float[] corners(Matrix m) {
		float w = mBitmap.getWidth();
		float h = mBitmap.getHeight();
		// The points are the bitmap's corners: top left, top right, bottom right, bottom left.
		// When the photo is mirrored, the handle at index 4 and 5 shows on the left side before
		// rotation.
		float[] pts = {0, 0, w, 0, w, h, 0, h};
		m.mapPoints(pts);
		return pts;
	}

	public Rect getBoundingBox() {
		Rect box = new Rect();
		if (mBitmap != null) {
			RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			// Gives the axis-aligned box around the turned photo, rounded outward to whole pixels.
			// Without a bitmap it stays an empty Rect.
			photoMatrix().mapRect(rect);
			rect.roundOut(box);
		}
		return box;
	}

	private boolean isInPhoto(float x, float y) {
		Matrix inverse = new Matrix();
		// The touch is mapped back into bitmap pixels. A scale of 0 makes the matrix impossible to
		// invert, so nothing counts as a hit.
		if (!photoMatrix().invert(inverse)) {
			return false;
		}
		float[] pt = {x, y};
		inverse.mapPoints(pt);
		return pt[0] >= 0 && pt[0] <= mBitmap.getWidth() && pt[1] >= 0 && pt[1] <= mBitmap.getHeight();
	}

	private boolean isOnHandle(float x, float y) {
		float[] pts = corners(photoMatrix());
		// The handle only works while the photo is focused.
		return mFocus && Math.hypot(x - pts[4], y - pts[5]) <= mHandleRadius * 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) {
			return;
		}
		canvas.save();
		if (mClipEnabled) {
			canvas.clipRect(0, 0, getWidth(), getHeight());
		}
		Matrix m = photoMatrix();
		float[] pts = corners(m);
		// The shadow and the frame both use this outline, so they follow rotation and mirroring.
		Path outline = new Path();
		outline.moveTo(pts[0], pts[1]);
		for (int i = 2; i < pts.length; i += 2) {
			outline.lineTo(pts[i], pts[i + 1]);
		}
		outline.close();
		if (mShadowVisible) {
			canvas.drawPath(outline, mShadowPaint);
		}
		// The bitmap is drawn over the shadow and under the frame and handle.
		canvas.drawBitmap(mBitmap, m, mBitmapPaint);
		if (mFocus) {
			canvas.drawPath(outline, mFramePaint);
			canvas.drawCircle(pts[4], pts[5], mHandleRadius, mHandlePaint);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (isOnHandle(x, y)) {
					mMode = MODE_HANDLE;
				} else if (isInPhoto(x, y)) {
					mMode = MODE_DRAG;
					long time = event.getEventTime();
					// Only a second down inside the photo within the platform's double-tap timeout
					// counts. A down on the handle neither counts nor resets the timer.
					if (mLastDownTime >= 0 && time - mLastDownTime <= ViewConfiguration.getDoubleTapTimeout()) {
						mLastDownTime = -1;
						if (mOnDoubleClickListener != null) {
							mOnDoubleClickListener.OnDoubleClick(this);
						}
					} else {
						mLastDownTime = time;
					}
				} else {
					// Off the photo: the touch falls to what lies below.
					return false;
				}
				// Runs on every accepted down, whether on the handle or the photo, and after any
				// double-click callback.
				if (mOnFocusListener != null) {
					mOnFocusListener.OnFocus(this);
				}
				startGesture(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the second finger starts two-finger mode; a third does not restart it. With
				// this off, a second finger is ignored and dragging follows the first pointer.
				if (mMultiRollEnabled && event.getPointerCount() == 2) {
					mMode = MODE_MULTI;
					startGesture(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mEditable) {
					moveGesture(event);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Lifting any one finger ends the gesture, so a finger still down does nothing
				// until a new down.
				mMode = MODE_NONE;
				break;
		}
		// The base class still gets every event. Returning true keeps the rest of the stream
		// coming to this view after an accepted down.
		super.onTouchEvent(event);
		return true;
	}

	private void startGesture(MotionEvent event) {
		mStartX = event.getX();
		mStartY = event.getY();
		mStartCenter.set(mCenterPoint);
		mStartScale = mScale;
		mStartDegree = mDegree;
		// In handle mode the span runs from the centre to the finger, so the start distance is how
		// far the handle was from the centre.
		PointF span = span(event);
		mStartDistance = span.length();
		mStartAngle = angle(span);
	}

	private void moveGesture(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (mMode == MODE_DRAG) {
			// The new centre is the start centre plus how far the finger has moved since the down.
			setCenterPoint(new PointF(mStartCenter.x + x - mStartX, mStartCenter.y + y - mStartY));
		} else if (mMode == MODE_HANDLE || (mMode == MODE_MULTI && event.getPointerCount() >= 2)) {
			PointF span = span(event);
			rollTo(span.length(), angle(span));
		}
	}

	/**
	 * What the photo is turned and sized by: from the second finger to the first, or else from
	 * the centre to the finger.
	 */
	private PointF span(MotionEvent event) {
		if (mMode == MODE_MULTI) {
			return new PointF(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
		}
		return new PointF(event.getX() - mCenterPoint.x, event.getY() - mCenterPoint.y);
	}

	/**
	 * Turns and sizes the photo by the change from the gesture's start distance and angle.
	 */
	private void rollTo(float distance, float angle) {
		// A zero start distance, such as two fingers on one point, would mean dividing by zero.
		if (mStartDistance <= 0) {
			return;
		}
		// For example, a start of 100px at 30° and a move to 150px at 75° adds 45° to the start
		// degree and multiplies the start scale by 1.5.
		setDegree(mStartDegree + angle - mStartAngle);
		setScale(limitScale(mStartScale * distance / mStartDistance));
	}

	/**
	 * When limited, the photo's longer side stays at least an eighth of the area's shorter side,
	 * and its shorter side no longer than the area's longer side.
	 */
	private float limitScale(float scale) {
		// No limit applies before the view is laid out.
		if (!mScaleLimited || getWidth() <= 0 || getHeight() <= 0) {
			return scale;
		}
		int longSide = Math.max(mBitmap.getWidth(), mBitmap.getHeight());
		int shortSide = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
		// For example, a 1080x1920 view and a 400x300 bitmap give min = 1080/8/400 = 0.3375 and
		// max = 1920/300 = 6.4.
		float min = Math.min(getWidth(), getHeight()) / 8f / longSide;
		float max = Math.max(getWidth(), getHeight()) / (float) shortSide;
		return Math.max(min, Math.min(max, scale));
	}

	private static float angle(PointF span) {
		// atan2 gives degrees from -180 to 180. With y pointing down, positive is clockwise, the
		// same direction as postRotate.
		return (float) Math.toDegrees(Math.atan2(span.y, span.x));
	}
}
