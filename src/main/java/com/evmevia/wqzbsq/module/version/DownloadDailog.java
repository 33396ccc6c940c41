/*
 * Downloads an update package on a background thread as soon as the dialog is constructed, shows
 * progress, and installs the file when the download ends. The worker runs downloadUpdateFile,
 * which streams the response into a file and posts messages to MyHandler on the main thread: 1
 * carries a progress value, 0 means the download finished, and 2 means it failed. MyHandler
 * reaches the dialog only through a weak reference, and dismiss clears both the pending messages
 * and that reference. The user can't cancel the dialog; only the finish or failure message closes
 * it, and each of these resets the version manager's updating flag.
 */
package com.evmevia.wqzbsq.module.version;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.MainApplication;
import com.evmevia.wqzbsq.interfaces.ICallbackResult;
import com.evmevia.wqzbsq.manager.UIHelper;
import com.evmevia.wqzbsq.utils.TDevice;
import com.evmevia.zgbq.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 显示进度条升级更新
 */
public class DownloadDailog extends Dialog {
    private TextView downloadStateTv;
    private ProgressBar progressBar;

    private Context mContext;
    private String downloadUrl;
    /**
     * Full target path: dir joined by plain concatenation with the name derived from the URL, so
     * any separator between them has to come from one of those parts.
     */
    private String saveFileName;
    private String dir;
    private String mTitle;

    private Thread downLoadThread;
    private int progress;
    private ICallbackResult callback;
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Creates the target directory if needed; any exception from the download, including the one
     * thrown on a 404 reply, becomes message 2.
     */
    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            File saveFile = new File(saveFileName);
            try {
                downloadUpdateFile(downloadUrl, saveFile);
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(2);
            }
        }
    };

    /**
     * Static, so it holds no implicit reference to the dialog; the weak reference lets a dismissed
     * dialog be collected while messages are still queued.
     */
    private static class MyHandler extends Handler{
        private final WeakReference<DownloadDailog> downloadDailogWeakReference;

        public MyHandler(DownloadDailog downloadDailog) {
            downloadDailogWeakReference = new WeakReference<DownloadDailog>(downloadDailog);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadDailog downloadDailog = downloadDailogWeakReference.get();
            if(downloadDailog != null) {
                switch (msg.what) {
                    // Download finished: start the installation, then close the dialog.
                    case 0:
                        downloadDailog.installApk();
                        downloadDailog.dismiss();
                        break;
                    case 1:
                        int rate = msg.arg1;
                        downloadDailog.update(rate);
                        break;
                    case 2: // 下载失败
                        GG.versionMgr.setIsUpdating(false);
                        downloadDailog.dismiss();
                        MainApplication.showToast(downloadDailog.mContext.getString(R.string.down_failed));
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Called from dismiss so that no queued progress or result message reaches the dialog
         * after it closes.
         */
        public void release() {
            removeCallbacksAndMessages(null);
            downloadDailogWeakReference.clear();
        }
    }

    /**
     * 更新进度条
     */
    private void update(int rate) {
        this.downloadStateTv.setText(mTitle + "(" + rate + "%)");
        this.progressBar.setProgress(rate);
    }

    /**
     * 安装新版本
     */
    private void installApk() {
        GG.versionMgr.setIsUpdating(false);
        File apkfile = new File(saveFileName);
        // If the file is missing, only the updating flag is reset and nothing is installed.
        if (apkfile.exists()) {
            TDevice.installAPK(mContext, apkfile);
        }
    }

    private void downloadApk() {
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     *
     * @param downloadUrl 下载地址
     * @param saveFile 要保存到的文件路径
     */
    public long downloadUpdateFile(String downloadUrl, File saveFile)
            throws Exception {
        // Number of progress messages sent so far; this count is the value the progress bar shows.
        int downloadCount = 0;
        int updateTotalSize = 0;
        long totalSize = 0;

        HttpURLConnection httpConnection = null;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            URL url = new URL(downloadUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
            if (updateTotalSize > 0) {
                // 设置断点续传的开始位置
                httpConnection.setRequestProperty("RANGE", "bytes="
                        + updateTotalSize + "-");
            }
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(20000);
            // 获取要下载文件的大小
            updateTotalSize = httpConnection.getContentLength();

            // Only a 404 counts as failure here; every other status code goes on to read the body.
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("fail!");
            }
            is = httpConnection.getInputStream();
            // Overwrites any existing file rather than appending to it.
            fos = new FileOutputStream(saveFile, false);
            byte buffer[] = new byte[1024];
            int readsize = 0;
            while ((readsize = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readsize);
                totalSize += readsize;
                // A message goes out after the first read, then whenever the computed percentage
                // minus one reaches the count. For a large file read in small steps, the count is
                // 1 after the first read, becomes 2 when the percentage reaches 2, 3 at 3, and so
                // on, so the value sent follows the percentage.
                if (downloadCount == 0
                        || (int) (totalSize * 100 / updateTotalSize) - 1 >= downloadCount) {
                    downloadCount++;
                    // 发消息给主线程更新进度条
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = downloadCount;
                    mHandler.sendMessage(msg);
                    if (callback != null) {
                        callback.OnBackResult(progress);
                    }
                }
            }
            // Sent only when the stream ends without an exception.
            mHandler.sendEmptyMessage(0);
        } finally {
            // Closes the connection and both streams whether or not the copy succeeded; an
            // exception thrown while closing still reaches the runnable's catch.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        return totalSize;
    }

    public DownloadDailog(Context context, String downurl, String title, String dir) {
        // Applies the quick_option_dialog style; the download begins within this constructor call.
        this(context, R.style.quick_option_dialog, downurl, title, dir);
    }

    @SuppressLint("InflateParams")
    private DownloadDailog(Context context, int defStyle, String url, String title, String dir) {
        super(context, defStyle);

        mContext = context;
        downloadUrl = url;
        this.dir = dir;

        // mTitle is the down_state resource with the given title inserted; update appends the
        // percentage, giving for example "(42%)" at the end.
        mTitle = String.format(context.getResources()
                .getString(R.string.down_state), title);
        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_download_show, null);
        downloadStateTv = (TextView) layout.findViewById(R.id.tv_download_state);
        progressBar = (ProgressBar) layout.findViewById(R.id.pb_download);

        saveFileName = this.dir + UIHelper.getSaveFileName(url);
        // The worker thread starts here, before any call to show.
        downloadApk();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layout);
        // With both flags off, neither the back key nor a touch outside closes the dialog; only
        // message 0 or 2 does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);

        WindowManager windowManager = getWindow().getWindowManager();
        windowManager.getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Makes the dialog window fill the screen, centred.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Releasing after super.dismiss drops queued messages; anything the worker posts later
        // finds the cleared reference and is ignored.
        mHandler.release();
    }

}
