/*
 * Shares a picture toward QQ Zone by reusing QQShareActivity. The parent onCreate creates the
 * client and reads the extras. This onCreate then sets shareType to 1, and for the QQ Zone code it
 * saves the picture through getBmpFilePath and sends it with the inherited listener.
 */
package com.evmevia.wqzbsq.module.Share;

import android.content.Intent;
import android.os.Bundle;

import com.evmevia.zgbq.R;

import java.util.ArrayList;

/**
 * 分享到QQ空间
 */
public class QZoneShareActivity extends QQShareActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, whose QQ branch skips code 3, so the parent's share
        // methods never see the value 1; QZoneShare, which reads it, then includes targetUrl
        // because 1 is not 6.
        shareType = 1;
        Intent intent = getIntent();
        int qq_type = intent.getIntExtra("shareType", -1);
        if (qq_type == PopupShareProduct.QQ_ZONE) {
            QZoneSharePicture();
        }
    }


    private void QZoneShare() {
        Bundle params = new Bundle();
        String appTitle = getResources().getString(R.string.appTitle);
        String descString = getResources().getString(R.string.toolsearched_0070);
        String targetString = getResources().getString(R.string.appURL);
        String imageUrl = getResources().getString(R.string.appIcon);

        params.putString("title", appTitle);
        params.putInt("req_type", shareType);
        params.putString("summary", descString);
        params.putInt("cflag", 1);
        if (shareType != 6) {
            params.putString("targetUrl", targetString);
        }
        // The app icon URL from resources is sent as a one-item list under imageUrl.
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(imageUrl);
        params.putStringArrayList("imageUrl", imageUrls);
        doShareToQzone(params);
    }

    private void QZoneSharePicture() {
        Bundle params = new Bundle();
        String appTitle = getResources().getString(R.string.appTitle);
        String descString = getResources().getString(R.string.toolsearched_0070);

        // As in QQSharePicture: without the picture's file nothing is shared and the listener's failure path runs.
        String imageLocalUrl = getBmpFilePath(imageURL);
        if (imageLocalUrl == null) {
            shareListener.onError(null);
            return;
        }
        params.putString("imageLocalUrl", imageLocalUrl);
        params.putString("appName", appTitle);
        params.putInt("req_type", 5);
        params.putInt("cflag", 1);
        // The picture is sent through shareToQQ directly on the calling thread, with req_type 5
        // and cflag 1, and not through doShareToQzone, so bShared is not set here and the activity
        // closes through the listener callbacks.
        PopupShareProduct.mTencent.shareToQQ(this, params, shareListener);

    }

    private void doShareToQzone(final Bundle params) {
        // 在主线程中分享
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (PopupShareProduct.mTencent != null) {
                    PopupShareProduct.mTencent.shareToQzone(QZoneShareActivity.this, params, shareListener);
                    // bShared is set after shareToQzone, so onResume closes the activity when the
                    // user returns.
                    bShared = true;
                }
            }
        });
    }
}
