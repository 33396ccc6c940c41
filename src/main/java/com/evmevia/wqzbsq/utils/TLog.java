/*
 * Thin wrapper over android.util.Log. log and both error overloads print only while DEBUG is true;
 * postCatchedException always prints, using LOG_TAG and the throwable's stack trace.
 */
package com.evmevia.wqzbsq.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class TLog {
    public static final String LOG_TAG = "zgbq";
    /**
     * Public and not final, so the flag can be switched at runtime.
     */
    public static boolean DEBUG = true;

    public static void log(String tag, String msg) {
        if (DEBUG)
            Log.i(tag, msg);
    }

    public static void error(String msg) {
        if (DEBUG)
            Log.e(LOG_TAG, msg);
    }

    public static void error(String tag, String msg) {
        if (DEBUG)
            Log.e(tag, msg);
    }

    /**
     * 记录捕获的异常（throwable可为null）
     */
    public static void postCatchedException(Throwable throwable, String msg) {
        Log.e(LOG_TAG, msg, throwable);
    }
}
