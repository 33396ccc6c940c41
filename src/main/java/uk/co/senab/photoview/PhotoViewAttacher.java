/*
 * Turns an ImageView's touch stream into pan and pinch changes on a matrix, and into rotation and
 * raw events passed to subclass hooks. onTouch feeds every event to the pinch detector, then
 * tracks one-finger drags past the touch slop, two-finger angle changes and taps. Pinch and drag
 * post their change onto mSuppMatrix and redisplay at once. The constructor registers the attacher
 * as the view's touch and layout listener. update must run whenever the drawable changes so the
 * base fit is redone; size changes trigger it through onLayoutChange.
 */
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Touch handling for an ImageView shown through a matrix. mBaseMatrix fits the picture in the
 * view, mSuppMatrix holds the change made by the current gesture, mDrawMatrix is their product.
 * Subclasses get the gesture as hooks: onDrag, onRotate, onPointerUp and the raw
 * onActionDown/Move/Up. All coordinates are the view's own. As View does, a tap also performs the
 * view's click and a press held still its long click; no click follows a consumed long click.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    /**
     * Receives the view and the touch position, in view pixels, at the moment the finger lifts.
     */
    public interface OnPhotoTapListener {
        public void onPhotoTap(View view, float x, float y);
    }

    /**
     * Pinch detection. isScaling() is true while a pinch lasts.
     */
    public class ScaleDragDetector implements ScaleGestureDetector.OnScaleGestureListener {
        private final ScaleGestureDetector mDetector;

        ScaleDragDetector(ImageView imageView) {
            mDetector = new ScaleGestureDetector(imageView.getContext(), this);
            // 双击后拖动缩放会和拖动文字冲突，关掉
            mDetector.setQuickScaleEnabled(false);
        }

        public boolean isScaling() {
            return mDetector.isInProgress();
        }

        public boolean onTouchEvent(MotionEvent ev) {
            return mDetector.onTouchEvent(ev);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            // An unusable factor is dropped. Returning false keeps the detector's reference span,
            // so the next factor is measured from the last accepted one.
            if (Float.isNaN(factor) || Float.isInfinite(factor) || factor <= 0) {
                return false;
            }
            PhotoViewAttacher.this.onScale(factor, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector keep sending onScale for this pinch.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    protected final Matrix mBaseMatrix = new Matrix();
    protected final Matrix mSuppMatrix = new Matrix();
    protected final Matrix mDrawMatrix = new Matrix();
    protected final ScaleDragDetector mScaleDragDetector;

    private final ImageView mImageView;
    /**
     * Distance in pixels from the down point before a one-finger move counts as a drag.
     */
    private final float mTouchSlop;
    private OnPhotoTapListener mPhotoTapListener;

    private float mDownX, mDownY; // 按下的位置
    private float mLastX, mLastY; // 上次单指的位置
    private boolean mDragging = false;
    private boolean mMultiTouch = false; // 本次手势有过第二个手指
    private boolean mRotating = false;
    private float mLastRad = 0; // 上次两指连线的角度
    private float mTotalRad = 0; // 本次两指手势转过的角度
    private boolean mLongClicked = false; // 本次长按已被处理，抬起时不再算点击
    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            // performLongClick returns true when a long-click listener handled it. That result
            // stops the click that would otherwise follow on ACTION_UP.
            mLongClicked = mImageView.performLongClick();
        }
    };

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        mTouchSlop = ViewConfiguration.get(imageView.getContext()).getScaledTouchSlop();
        mScaleDragDetector = new ScaleDragDetector(imageView);
        imageView.setScaleType(ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    /**
     * The gesture's scale, 1 when nothing is pinched.
     */
    public float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        // Reads the scale from the first column, so a rotation in the matrix does not change it.
        // For example, scale 2 turned 90° has MSCALE_X 0 and MSKEW_Y 2, giving 2; translation has
        // no effect.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    public Matrix getDrawMatrix() {
        // The base is applied first and the gesture after it, so gesture translations and focus
        // points are in view pixels.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    public void checkAndDisplayMatrix() {
        mImageView.setImageMatrix(getDrawMatrix());
    }

    public void resetMatrix() {
        mSuppMatrix.reset();
        checkAndDisplayMatrix();
    }

    /**
     * Fits the drawable in the view (FIT_CENTER) and clears the gesture's change. Called when the
     * drawable or the view's size changes.
     */
    public void update() {
        mBaseMatrix.reset();
        Drawable d = mImageView.getDrawable();
        // Padding is taken off so the picture fits the content area; ImageView shifts by the left
        // and top padding itself when it draws.
        int viewWidth = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
        int viewHeight = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
        // With no drawable, a drawable without intrinsic size, or a view not yet laid out, the
        // base stays identity. onLayoutChange calls update again once a size exists.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            // Example: a 400x200 picture in a 200x200 view is scaled by 0.5 to 200x100, then moved
            // down 50 to sit centred.
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        resetMatrix();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change of width or height refits. A move that keeps the size leaves the gesture's
        // change in place.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    // 以下是给子类的钩子
    public void onDrag(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();
    }

    public void onScale(float factor, float focusX, float focusY) {
        // Scaling about the focus point keeps the spot between the fingers still on screen.
        mSuppMatrix.postScale(factor, factor, focusX, focusY);
        checkAndDisplayMatrix();
    }

    /**
     * rad is the turn since the second finger came down, about the fingers' midpoint.
     */
    public void onRotate(float rad, float x, float y) {
    }

    public void onPointerUp() {
    }

    public void onActionDown(final float x, final float y) {
    }

    public void onActionMove(final float x, final float y) {
    }

    public void onActionUp(final float x, final float y) {
    }

    /**
     * Gives the angle in radians, from -π to π, of the line from pointer 0 to pointer 1. With y
     * pointing down, a growing angle is a clockwise turn on screen.
     */
    private static float angleOf(MotionEvent ev) {
        return (float) Math.atan2(ev.getY(1) - ev.getY(0), ev.getX(1) - ev.getX(0));
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Returning false without a drawable leaves the events to the view's own onTouchEvent. The
        // pinch detector is not fed.
        if (mImageView.getDrawable() == null) {
            return false;
        }
        mScaleDragDetector.onTouchEvent(ev);
        final float x = ev.getX();
        final float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDragging = false;
                mMultiTouch = false;
                mRotating = false;
                mLongClicked = false;
                // This is cancelled by a drag, a second finger, lifting, or a cancel.
                mImageView.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                onActionDown(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMultiTouch = true;
                mImageView.removeCallbacks(mLongPress);
                // A third finger does not restart the running total for the gesture.
                if (!mRotating) {
                    mRotating = true;
                    mTotalRad = 0;
                }
                // The reference angle is retaken from pointers 0 and 1 so the turn goes on from
                // where they are now.
                mLastRad = angleOf(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                onActionMove(x, y);
                // While two or more fingers are down, only rotation is tracked; no single-finger
                // drag happens.
                if (mRotating && ev.getPointerCount() >= 2) {
                    float rad = angleOf(ev);
                    float delta = rad - mLastRad;
                    // 跨过 ±π 时取短的那一边
                    if (delta > Math.PI) {
                        // Example: the last angle was 3.1 and the new one is -3.1. The raw delta
                        // of -6.2 becomes about 0.08, a small turn rather than almost a full
                        // circle.
                        delta -= 2 * Math.PI;
                    } else if (delta < -Math.PI) {
                        delta += 2 * Math.PI;
                    }
                    mLastRad = rad;
                    mTotalRad += delta;
                    // The turn is reported about the midpoint of the first two pointers.
                    onRotate(mTotalRad, (ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
                } else if (ev.getPointerCount() == 1) {
                    // Example: with a slop of 16, a move of (10, 13) gives about 16.4, so dragging
                    // starts. The first delta is measured from the down point, so the slop
                    // distance is not lost.
                    if (!mDragging && Math.hypot(x - mDownX, y - mDownY) >= mTouchSlop) {
                        mDragging = true;
                        mImageView.removeCallbacks(mLongPress);
                    }
                    if (mDragging) {
                        onDrag(x - mLastX, y - mLastY);
                        mLastX = x;
                        mLastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger that is lifting, so 2 means one finger will
                // remain.
                if (ev.getPointerCount() == 2) {
                    // 两指变一指：手势结束，剩下的手指从当前位置继续拖动
                    mRotating = false;
                    onPointerUp();
                    // The remaining finger's position becomes the drag origin, so the next move
                    // does not jump by the gap between the fingers.
                    int index = ev.getActionIndex() == 0 ? 1 : 0;
                    mLastX = ev.getX(index);
                    mLastY = ev.getY(index);
                } else {
                    // 还剩两个以上的手指，换成剩下的两指重新算角度
                    int first = ev.getActionIndex() == 0 ? 1 : 0;
                    // Picks the two lowest indices other than the lifting one. If 0 lifts, 1 and 2
                    // are used; if 1 lifts, 0 and 2; for any higher index, 0 and 1.
                    int second = ev.getActionIndex() <= 1 ? 2 : 1;
                    mLastRad = (float) Math.atan2(ev.getY(second) - ev.getY(first), ev.getX(second) - ev.getX(first));
                }
                break;
            case MotionEvent.ACTION_UP:
                mImageView.removeCallbacks(mLongPress);
                onActionUp(x, y);
                // A tap needs no drag and no second finger in the whole gesture. The photo tap
                // still fires after a long click; only performClick is held back.
                if (!mDragging && !mMultiTouch) {
                    if (mPhotoTapListener != null) {
                        mPhotoTapListener.onPhotoTap(mImageView, x, y);
                    }
                    if (!mLongClicked) {
                        mImageView.performClick();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mImageView.removeCallbacks(mLongPress);
                // A cancel ends a rotation the way a lifted finger does and still calls
                // onActionUp, but never counts as a tap.
                if (mRotating) {
                    mRotating = false;
                    onPointerUp();
                }
                onActionUp(x, y);
                break;
        }
        // Consuming every event keeps the view's own onTouchEvent from running, which is why click
        // and long click are performed here.
        return true;
    }
}
