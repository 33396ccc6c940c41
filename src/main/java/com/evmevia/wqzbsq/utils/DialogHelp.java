/*
 * Builds a ProgressDialog bound to the given Activity with the given message. Showing and
 * dismissing it is up to the caller.
 */
package com.evmevia.wqzbsq.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 对话框帮助类
 */
public class DialogHelp {

    /**
     * 获取一个等待对话框（未显示）
     */
    public static ProgressDialog getWaitDialog(Activity activity, String message) {
        ProgressDialog waitDialog = new ProgressDialog(activity);
        waitDialog.setMessage(message);
        return waitDialog;
    }
}
