/*
 * Static helpers for the update flows: a forced update shows a DownloadDailog with progress, a
 * normal one starts DownloadService with URL and version extras, and getSaveFileName gives the
 * file name that DownloadService saves under.
 */
package com.evmevia.wqzbsq.manager;

import android.content.Context;
import android.content.Intent;

import com.evmevia.wqzbsq.module.version.DownloadDailog;

/**
 * 界面帮助类：广播、下载对话框与后台下载
 */
public class UIHelper {

    /**
     * 发送一个只带action的广播
     */
    public static void sendBroadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }

    /**
     * 取URL最后一个'/'之后的文件名
     */
    public static String getSaveFileName(String downloadUrl) {
        if (downloadUrl == null) {
            return "";
        }
        // lastIndexOf returns -1 when there is no '/', so the whole string is returned; a URL
        // ending in '/' gives an empty name.
        return downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
    }

    /**
     * 显示带进度条的下载对话框（强制更新）
     */
    public static void showDownloadDialog(Context context, String url, String dir, String version) {
        DownloadDailog dialog = new DownloadDailog(context, url, version, dir);
        dialog.show();
    }

    /**
     * 启动后台下载服务（非强制更新）
     */
    public static void openDownLoadService(Context context, String url, String version) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.EXTRA_URL, url);
        intent.putExtra(DownloadService.EXTRA_VERSION, version);
        context.startService(intent);
    }
}
