/*
 * A PhotoViewAttacher that tracks a rotation angle and its own drag offset, and forwards touch
 * phases to one OnExtendEventListener. Drags update mDeltaX/mDeltaY only when the listener's
 * canMove agrees. Rotation is stored in degrees and applied around the last pivot in
 * getDrawMatrix. On pointer-up the listener records angle and scale before the matrix and angle
 * are reset.
 */
package uk.co.senab.photoview;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

@TargetApi(3)
public class ImageViewWithTextAttacher extends PhotoViewAttacher {
    public interface OnExtendEventListener {
    	public void onPointerUp();
    	public void onActionDown(final float x, final float y);
    	public void onActionMove(final float x, final float y);
    	public void onActionUp(final float x, final float y);
    	public boolean canMove(final float dx, final float dy);
    }

    /**
     * Degrees, converted from radians with 3.14.
     */
    private float mAngle = 0;
    private float baseX = 0; // 旋转初始点
    private float baseY = 0;
	/**
	 * An offset kept apart from the base drag handling; the text view reads it as the box position
	 * and writes it back to its committed origin.
	 */
	private float mDeltaX=0f; 
	private float mDeltaY=0f; 
    private OnExtendEventListener mResetListener;
    
    public ImageViewWithTextAttacher(ImageView imageView) {
        super(imageView);
        mDeltaX=0f;
        mDeltaY=0f; 
    }

    public void setOnResetListener(OnExtendEventListener resetlistener) {
        mResetListener = resetlistener;
    }

    public float getAngle() {
        return mAngle;
    }

    public float getDeltaX() {
        return mDeltaX;
    }

    public float getDeltaY() {
        return mDeltaY;
    }
    public void setDeltaX(float x) {
        mDeltaX=x;
    }

    public void setDeltaY(float y) {
        mDeltaY=y;
    }
    @Override
    public void onDrag(float dx, float dy) {
        // Drags are ignored while scaling. Otherwise the base drag always applies, but the offset
        // grows only when the listener approves the move; with no listener it never changes.
        if (!mScaleDragDetector.isScaling()) {
            super.onDrag(dx, dy);
            if (mResetListener==null) {
				Log.d("onDrag", "原来没有检查！");						
			}else if (mResetListener.canMove(dx, dy)) {
		        mDeltaX+=dx;
		        mDeltaY+=dy;
			}
        }
    };

   
    @Override
    public void onRotate(float rad, float x, float y) {
        baseX = x;
        baseY = y;
        // 1.57 rad becomes 90°; ImageViewWithText undoes this with the same constant.
        mAngle = (float) (180 * rad / 3.14);
        checkAndDisplayMatrix();
    }

    @Override
    public void onPointerUp() {
        if (mResetListener != null) {
            mResetListener.onPointerUp();
        }
        // The listener must run first, because it reads getAngle and the scale before they are
        // reset here.
        resetMatrix();
        mAngle = 0;
    }

    @Override
    public void onActionDown(final float x, final float y) {
        if (mResetListener != null) {
            mResetListener.onActionDown(x, y);
        }

    }

    @Override
    public void onActionMove(final float x, final float y) {
        if (mResetListener != null) {
            mResetListener.onActionMove(x, y);
        }
    }

    @Override
    public void onActionUp(final float x, final float y) {
        if (mResetListener != null) {
        	mResetListener.onActionUp(x,y);
        }
    }

    public Matrix getBaseMatrix() {
        return mBaseMatrix;
    }

    public Matrix getDrawMatrix() {
        // Builds base, then rotation around the last pivot, then the supplementary matrix. The
        // same mDrawMatrix instance is reused and overwritten on every call.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postRotate(mAngle, baseX, baseY);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }
}
