/*
 * Turns two back presses within two seconds into an app exit. The first press shows a toast, sets
 * a flag and schedules a runnable that clears the flag after the interval. A second press while
 * the flag is set cancels that runnable and the toast, then closes every tracked activity through
 * AppManager.
 */
package com.evmevia.wqzbsq.components;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.evmevia.wqzbsq.manager.AppManager;

/**
 * 双击返回键退出程序：第一次提示，2秒内再按一次退出
 */
public class DoubleClickExitHelper {

    private static final long EXIT_INTERVAL = 2000;

    private final Activity mActivity;
    private boolean isOnKeyBacking;
    private Handler mHandler;
    private Toast mBackToast;

    public DoubleClickExitHelper(Activity activity) {
        mActivity = activity;
        // The main looper runs the reset on the UI thread, the thread that also delivers key
        // events, so isOnKeyBacking is only touched there.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 返回键：第一次显示提示，窗口期内第二次退出程序。其他键返回false。
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (isOnKeyBacking) {
            mHandler.removeCallbacks(onBackTimeRunnable);
            isOnKeyBacking = false;
            if (mBackToast != null) {
                mBackToast.cancel();
            }
            AppManager.getAppManager().AppExit(mActivity);
        } else {
            isOnKeyBacking = true;
            mBackToast = Toast.makeText(mActivity, "再按一次退出程序", Toast.LENGTH_SHORT);
            mBackToast.show();
            mHandler.postDelayed(onBackTimeRunnable, EXIT_INTERVAL);
        }
        // Both presses report true, so the caller can treat the back key as consumed.
        return true;
    }

    private Runnable onBackTimeRunnable = new Runnable() {
        @Override
        public void run() {
            isOnKeyBacking = false;
        }
    };
}
