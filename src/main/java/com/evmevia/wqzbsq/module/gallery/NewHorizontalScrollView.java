/*
 * Horizontal strip that lays an adapter's views in one LinearLayout row and reports which item
 * sits at the left edge once scrolling settles. dispatchTouchEvent tracks whether a finger is
 * down. On release, and on every scroll change made without a finger, a delayed check is posted.
 * That check re-posts itself every STOP_CHECK_DELAY ms until scrollX stops changing, then calls
 * the current-image listener and handleStop. initDatas must run first: until then onScrollChanged
 * returns early. Subclasses override onScrolling and handleStop.
 */
package com.evmevia.wqzbsq.module.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 横向滑动的缩略图条：一行放入适配器的每个View，
 * 滚动时回调onScrolling，停止滚动约100ms后回调handleStop。
 */
public class NewHorizontalScrollView extends HorizontalScrollView {

    /**
     * 滚动停止后的当前项回调
     */
    public interface CurrentImageChangeListener {
        void onCurrentImgChanged(int position, View viewIndicator);
    }

    /**
     * 单击某一项的回调
     */
    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    /**
     * Milliseconds between two stop checks. It is also the minimum time scrollX must stay
     * unchanged before scrolling counts as stopped.
     */
    private static final int STOP_CHECK_DELAY = 100;

    protected HorizontalScrollViewAdapter mAdapter;
    private LinearLayout mContainer;
    private CurrentImageChangeListener mListener;
    private OnItemClickListener mOnClickListener;
    /**
     * True from DOWN or MOVE until UP or CANCEL. While it is set, the stop check does nothing, so
     * a finger held still is never reported as a stop.
     */
    private boolean mTouching = false;
    /**
     * The scrollX seen by the previous check. It is compared on the next run to tell whether the
     * strip is still moving.
     */
    private int mLastScrollX;

    // Scrolling counts as stopped once scrollX has not changed for STOP_CHECK_DELAY ms.
    private final Runnable mStopCheck = new Runnable() {
        @Override
        public void run() {
            // Returning without re-posting ends the check; the next UP or CANCEL schedules it
            // again.
            if (mTouching)
                return;
            int scrollX = getScrollX();
            // Example: the check was scheduled at scrollX 300 and a fling has reached 420. The
            // code stores 420 and checks again in 100 ms; only two equal readings count as a stop.
            if (scrollX != mLastScrollX) {
                mLastScrollX = scrollX;
                postDelayed(this, STOP_CHECK_DELAY);
                return;
            }
            int position = getCurrentPosition();
            // getChildAt gives null for an empty row. The listener is then skipped, but handleStop
            // still runs with null.
            View current = mContainer == null ? null : mContainer.getChildAt(position);
            if (mListener != null && current != null)
                mListener.onCurrentImgChanged(position, current);
            handleStop(current);
        }
    };

    public NewHorizontalScrollView(Context context) {
        super(context);
    }

    public NewHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentImageChangeListener(CurrentImageChangeListener listener) {
        mListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * 用适配器的View填充一行
     */
    public void initDatas(HorizontalScrollViewAdapter adapter) {
        mAdapter = adapter;
        if (mContainer == null) {
            // A LinearLayout already present as the first child (for example from XML) is reused.
            // Any other content is removed and replaced by a new row.
            if (getChildCount() > 0 && getChildAt(0) instanceof LinearLayout) {
                mContainer = (LinearLayout) getChildAt(0);
            } else {
                removeAllViews();
                mContainer = new LinearLayout(getContext());
                addView(mContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            mContainer.setOrientation(LinearLayout.HORIZONTAL);
        }
        // Calling initDatas again replaces every item with fresh views from the new adapter.
        mContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final View view = adapter.getView(i, null, mContainer);
            // mOnClickListener is read at click time, so setOnItemClickListener works whether it
            // is called before or after initDatas.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickListener != null)
                        mOnClickListener.onClick(view, position);
                }
            });
            mContainer.addView(view);
        }
        // Filling the row causes no scroll, so position 0 is reported here directly.
        if (mListener != null && mContainer.getChildCount() > 0)
            mListener.onCurrentImgChanged(0, mContainer.getChildAt(0));
    }

    /**
     * 左边缘所在项的序号
     */
    private int getCurrentPosition() {
        if (mContainer == null)
            return 0;
        int scrollX = getScrollX();
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            // The first child whose right edge passes scrollX is at the left edge. Example:
            // children 200 px wide at scrollX 450 have right edges 200, 400 and 600, so the result
            // is 2.
            if (mContainer.getChildAt(i).getRight() > scrollX)
                return i;
        }
        // If scrollX lies past every child, the last index is returned; an empty row gives 0.
        return Math.max(0, mContainer.getChildCount() - 1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mTouching = true;
                removeCallbacks(mStopCheck);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                scheduleStopCheck();
                break;
        }
        // Touch state is updated before dispatch, so it changes even when a child consumes the
        // event.
        return super.dispatchTouchEvent(ev);
    }

    private void scheduleStopCheck() {
        // Removing first keeps at most one check pending.
        removeCallbacks(mStopCheck);
        mLastScrollX = getScrollX();
        postDelayed(mStopCheck, STOP_CHECK_DELAY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mAdapter == null || mContainer == null)
            return;
        // left: the content moved to the left (scrollX grew).
        onScrolling(l, mContainer.getWidth(), l > oldl);
        // Flings and scrollTo calls end without a touch: check for the stop here as well.
        if (!mTouching)
            scheduleStopCheck();
    }

    /**
     * Dropping the pending check stops it from running after the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mStopCheck);
        super.onDetachedFromWindow();
    }

    /**
     * 滚动中：scrollX 当前偏移量，width 内容总宽度，left 是否向左移动
     */
    protected void onScrolling(int scrollX, int width, boolean left) {
    }

    /**
     * 滚动停止：v 为当前左边缘的项
     */
    protected void handleStop(View v) {
    }
}
