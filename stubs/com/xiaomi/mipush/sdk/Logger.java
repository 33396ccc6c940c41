/* Stand-in for the Xiaomi push SDK's Logger, which no registry serves: keeps the app's
 * LoggerInterface and writes the stand-in's log lines through it (android.util.Log before one is set). */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    private static final String TAG = "MiPush";
    private static LoggerInterface logger;

    public static synchronized void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
        if (newLogger != null) {
            newLogger.setTag(context != null ? TAG + ":" + context.getPackageName() : TAG);
        }
        log("logger set");
    }

    static synchronized void log(String content) {
        if (logger != null) {
            logger.log(content);
        } else {
            Log.d(TAG, content);
        }
    }

    static synchronized void log(String content, Throwable t) {
        if (logger != null) {
            logger.log(content, t);
        } else {
            Log.d(TAG, content, t);
        }
    }
}
