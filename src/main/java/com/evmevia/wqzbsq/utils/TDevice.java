/*
 * Checks whether a network is connected and hands an APK file to the system installer through an
 * ACTION_VIEW intent.
 */
package com.evmevia.wqzbsq.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.evmevia.wqzbsq.GG;

import java.io.File;

/**
 * 设备相关：网络状态、安装APK
 */
public class TDevice {

    /**
     * 当前是否有可用的网络连接
     */
    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) GG.main_app
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives false, and so does one that exists but is not yet connected.
        return info != null && info.isConnected();
    }

    /**
     * 打开系统安装界面安装APK
     */
    public static void installAPK(Context context, File file) {
        // A null or missing file returns quietly, with no error shown.
        if (file == null || !file.exists())
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity Context start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
