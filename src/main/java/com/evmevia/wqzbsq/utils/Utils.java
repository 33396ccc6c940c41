/*
 * Small static helpers with no shared state. They log memory use, check that external storage is
 * mounted, copy streams, turn a Drawable into a Bitmap, convert dip to pixels, hide the soft
 * keyboard, and close the app's screens through AppManager.
 */
package com.evmevia.wqzbsq.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.manager.AppManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 通用工具
 */
public class Utils {

    /**
     * 打印当前内存使用情况
     */
    public static void showMemoryInfo() {
        Runtime rt = Runtime.getRuntime();
        // Shifting right by 20 divides bytes by 1 MB and rounds down. For example, 268435456 bytes
        // prints as 256.
        TLog.log("MemoryInfo", "max:" + (rt.maxMemory() >> 20) + "MB total:"
                + (rt.totalMemory() >> 20) + "MB free:" + (rt.freeMemory() >> 20) + "MB");
    }

    /**
     * SD卡是否可用
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 复制流（不关闭流）
     */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        // Copies through a 4096-byte buffer until read returns -1. Both streams stay open for the
        // caller to close.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
        os.flush();
    }

    /**
     * Drawable转Bitmap，drawable为null时返回null
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null)
            return null;
        // The drawable's own bitmap object is returned, so the caller shares it with the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // Drawables with no intrinsic size, such as a ColorDrawable reporting -1, are drawn into a
        // 1x1 bitmap.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's own bounds as a side effect.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * dip转像素
     */
    public static float convertDip2Pixels(Context context, float dip) {
        // Scales by the display density; for example, 16 dip at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 隐藏软键盘
     */
    public static void hideInputMethod(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 退出程序：关闭所有Activity（不结束进程）
     */
    public static void exit() {
        AppManager.getAppManager().AppExit(GG.main_app);
    }
}
