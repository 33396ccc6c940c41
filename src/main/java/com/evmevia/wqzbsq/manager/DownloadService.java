/*
 * Downloads the file named by the URL extra on a new background thread into
 * AppConfig.DEFAULT_SAVE_FILE_PATH, naming it after the URL's last path segment. On the main
 * thread, a successful file goes to TDevice.installAPK before the service stops. Each start
 * command gets its own thread and is stopped by its own startId, and the system does not restart
 * the service after killing it.
 */
package com.evmevia.wqzbsq.manager;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.utils.TDevice;
import com.evmevia.wqzbsq.utils.TLog;
import com.evmevia.wqzbsq.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载新版本APK，下载完成后安装。
 * The file goes to AppConfig.DEFAULT_SAVE_FILE_PATH, where VersionManager.hasNewApk looks for it.
 */
public class DownloadService extends Service {

    public static final String EXTRA_URL = "downloadUrl";
    public static final String EXTRA_VERSION = "version";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        // A missing intent or an empty URL ends this start at once; stopSelf(startId) stops the
        // service only if no later start is pending.
        if (url == null || url.length() == 0) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The blocking copy runs off the main thread; the file is named after the last
                // '/', e.g. a URL ending in /app-2.apk saves app-2.apk.
                final File apk = download(url, new File(AppConfig.DEFAULT_SAVE_FILE_PATH,
                        UIHelper.getSaveFileName(url)));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apk != null) {
                            TDevice.installAPK(DownloadService.this, apk);
                        }
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * 下载到指定文件，失败返回null
     */
    private File download(String downloadUrl, File saveFile) {
        HttpURLConnection conn = null;
        try {
            saveFile.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Any status other than 200 becomes an exception, so it takes the same cleanup path as
            // an I/O error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("download failed: " + conn.getResponseCode());
            }
            InputStream is = conn.getInputStream();
            // append=false truncates an older file of the same name instead of appending to it.
            OutputStream os = new FileOutputStream(saveFile, false);
            try {
                Utils.CopyStream(is, os);
            } finally {
                os.close();
                is.close();
            }
            return saveFile;
        } catch (Exception e) {
            TLog.postCatchedException(e, "DownloadService:" + downloadUrl);
            // Deletes a partial file so a broken download is not left in the folder that
            // VersionManager checks.
            saveFile.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
