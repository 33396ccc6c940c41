/*
 * Keeps a process-wide static stack of activities that callers add and remove, so the whole app
 * can be closed from one place; DoubleClickExitHelper reaches it through AppExit. The single
 * instance is created on the first getAppManager call.
 */
package com.evmevia.wqzbsq.manager;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * Activity栈管理：记录打开的Activity，退出应用时逐个关闭。
 */
public class AppManager {

    private static Stack<Activity> activityStack = new Stack<Activity>();
    private static AppManager instance;

    private AppManager() {
    }

    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * 添加Activity到栈
     */
    public void addActivity(Activity activity) {
        // The contains check keeps each activity at most once, so a single remove clears it.
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    /**
     * 从栈中移除Activity（不关闭它）
     */
    public void removeActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
        }
    }

    /**
     * 关闭所有记录的Activity
     */
    public void finishAllActivity() {
        // Copy first: a finishing activity may remove itself from the stack.
        Activity[] activities = activityStack.toArray(new Activity[activityStack.size()]);
        activityStack.clear();
        // Walks from the top of the stack down, so the newest activity is finished first;
        // activities already finishing are skipped.
        for (int i = activities.length - 1; i >= 0; i--) {
            if (!activities[i].isFinishing()) {
                activities[i].finish();
            }
        }
    }

    /**
     * 退出应用程序：只关闭Activity，不结束进程
     */
    public void AppExit(Context context) {
        finishAllActivity();
    }
}
