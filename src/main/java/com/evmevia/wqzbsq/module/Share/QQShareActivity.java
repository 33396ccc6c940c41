/*
 * Runs a single QQ picture share and closes itself when the share ends. onCreate creates the
 * shared Tencent client and reads the shareType and imageURL extras. For the QQ code it turns the
 * picture into a local file path through getBmpFilePath and hands a Bundle to the SDK on the UI
 * thread. Results come back through onActivityResult into shareListener, which shows a toast and
 * finishes; bShared also finishes the activity when it resumes after a share was started.
 * QZoneShareActivity reuses the fields, the listener and the file helper.
 */
package com.evmevia.wqzbsq.module.Share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.evmevia.wqzbsq.components.fresco.FrescoUtil;
import com.evmevia.zgbq.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * QQ分享
 */
public class QQShareActivity extends Activity {
    /**
     * Used as req_type by QQShare and read by QZoneShare; a subclass may overwrite it after
     * calling super.onCreate.
     */
    protected int shareType = 6;
    protected String imageURL = null;
    //是否已经分享过
    protected boolean bShared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is created before the extras are read, so shareToQQ in doShareToQQ and in the
        // QZone subclass has a client to call.
        PopupShareProduct.mTencent = Tencent.createInstance(PopupShareProduct.mAppid, getApplicationContext());

        Intent intent = getIntent();
        int share_code = intent.getIntExtra("shareType", -1);
        imageURL = intent.getStringExtra("imageURL");
        // Only code 2 starts a share here; the QZone code 3 falls through, so the subclass can act
        // after this method returns.
        if (share_code == PopupShareProduct.QQ_SHARE) {
            QQSharePicture();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code with RESULT_OK is passed to the SDK, which then calls one of
        // shareListener's methods; every other result is dropped.
        if (requestCode == 10104 && resultCode == Activity.RESULT_OK) {
            Tencent.handleResultData(data, shareListener);
        }
    }


    //分享监听器
    IUiListener shareListener = new IUiListener() {
        @Override
        public void onCancel() {
            // Each outcome shows its own toast and finishes the activity, and bShared is reset to
            // false afterwards.
            Toast.makeText(QQShareActivity.this, R.string.toolsearched_0071, Toast.LENGTH_SHORT).show();
            finish();
            bShared = false;
        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(QQShareActivity.this, R.string.toolsearched_0072, Toast.LENGTH_SHORT).show();
            finish();
            bShared = false;
        }

        @Override
        public void onComplete(Object response) {
            Toast.makeText(QQShareActivity.this, R.string.toolsearched_0073, Toast.LENGTH_SHORT).show();
            finish();
            bShared = false;
        }
    };

    /**
     * 分享到QQ时调用该方法
     */
    private void QQShare() {
        // Builds a link share from string resources: a title, a target URL, a summary and the app
        // icon URL as imageUrl, with req_type taken from shareType, which is 6 unless a subclass
        // changed it.
        Bundle params = new Bundle();
        String appTitle = getResources().getString(R.string.appTitle);
        String descString = getResources().getString(R.string.toolsearched_0070);
        String targetString = getResources().getString(R.string.appURL);
        String imageUrl = getResources().getString(R.string.appIcon);

        params.putString("title", appTitle);
        params.putString("targetUrl", targetString);
        params.putString("summary", descString);
        params.putInt("req_type", shareType);
        params.putString("imageUrl", imageUrl);
        doShareToQQ(params);
    }


    /**
     * Values not starting with "http" are returned unchanged as local paths. For http URLs, the
     * bitmap is taken from the Fresco cache and written as a JPEG at quality 100 into a folder on
     * external storage. null when the picture is not cached or cannot be written.
     */
    protected String getBmpFilePath(String imageUrl) {
        // imageUrl must not be null, or startsWith throws; a non-http value skips the block and is
        // returned as given.
        String res = imageUrl;
        if (imageUrl.startsWith("http")) {
            Bitmap bmp = FrescoUtil.getCashedBitmap(imageUrl);
            if (bmp == null) {
                return null;
            }
            // The folder named 作个表情 sits at the root of external storage, and mkdir creates only
            // that one level; if the folder still cannot be used, opening the stream fails below
            // and null is returned.
            File appDir = new File(Environment.getExternalStorageDirectory(), "作个表情");
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            String fileName = null;
            try {
                // The encoded text is the literal inputText, which needs no escaping, so the name
                // is always mTemplateIdinputText.jpg and each share overwrites the previous file;
                // the timestamp name is used only if UTF-8 is reported as unsupported.
                fileName = "mTemplateId" + URLEncoder.encode("inputText", "utf-8") + ".jpg";
                fileName = fileName.replace("%", "");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                fileName = System.currentTimeMillis() + ".jpg";
            }
            File file = new File(appDir, fileName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // The bitmap is written as a JPEG at quality 100. The stream is flushed and closed
                // only on success, and any open or write error returns null.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            imageUrl = file.getAbsolutePath();
            res = imageUrl;
        }

        return res;
    }

    /**
     * 分享图片到QQ
     */
    private void QQSharePicture() {
        Bundle params = new Bundle();
        String appTitle = getResources().getString(R.string.appTitle);
        String descString = getResources().getString(R.string.toolsearched_0070);
        // The picture share passes a local file path, so remote images must first be saved by
        // getBmpFilePath. Without that file nothing is shared and the listener's failure path runs.
        String imageLocalUrl = getBmpFilePath(imageURL);
        if (imageLocalUrl == null) {
            shareListener.onError(null);
            return;
        }
        params.putString("imageLocalUrl", imageLocalUrl);
        params.putString("appName", appTitle);
        // req_type 5 is used for this picture share, with imageLocalUrl and appName in place of
        // the title, target URL and summary keys that QQShare sends.
        params.putInt("req_type", 5);
        doShareToQQ(params);
    }

    /**
     * 分享到QQ时调用
     */
    private void doShareToQQ(final Bundle params) {
        // 在主线程中分享
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When no client exists nothing is shared and bShared stays false, so onResume
                // will not close the activity.
                if (PopupShareProduct.mTencent != null) {
                    PopupShareProduct.mTencent.shareToQQ(QQShareActivity.this, params, shareListener);
                    // bShared is set after shareToQQ returns, so the next onResume, when the user
                    // comes back from QQ, finishes the activity even if no listener callback
                    // arrives.
                    bShared = true;
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("qq", "分享返回");
        if (bShared) {
            finish();
        }
    }
}
