/*
 * Sends a picture to WeChat friends or Moments based on the extras the activity is started with,
 * and reports WeChat's reply as a toast. onCreate registers the app with WeChat and passes its
 * intent to handleIntent, so a reply reaches onResp. It then loads the share texts and calls
 * sendPicture for share code 0 or 1. sendPicture loads the bitmap from a local file or the Fresco
 * cache, builds a full image plus a thumbnail, sends the request and finishes. sendToFriends and
 * sendToMoments instead build a web-page link with the launcher icon.
 */
package com.evmevia.wqzbsq.module.Share;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.evmevia.wqzbsq.components.fresco.FrescoUtil;
import com.evmevia.zgbq.R;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Thumbnail edge length in pixels; the picture is scaled to 150 by 150 whatever its aspect
     * ratio.
     */
    private static final int THUMB_SIZE = 150;
    String goods_url;
    String shareTitle;
    String shareDesc;
    String photoUrl;
    private IWXAPI weixinAPI;
    private SharedPreferences mSharedPreferences;
    /**
     * Passed to both createWXAPI and registerApp; because it is a non-null constant, the
     * registration branch in onCreate always runs.
     */
    public static final String APP_ID = "YOUR_WX_APP_ID";
    /**
     * This package is looked up by isInstallWx before every send.
     */
    private final String WX_PACKAGE_NAME = "com.tencent.mm";
    private ImageButton mSinaWB;
    private ImageButton mQQZone;
    private ImageButton mWXFriens;
    private ImageButton mWXMonents;
    /**
     * Filled from the imageURL extra in onCreate; sendPicture reads http values from the Fresco
     * cache and decodes any other value as a file path.
     */
    private String imageURL = null;//图片来源

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The popup_product layout is reused as this activity's content, so initView can find the
        // share buttons in it.
        setContentView(R.layout.popup_product);
        mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        initView();
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        if (APP_ID != null) {
            weixinAPI = WXAPIFactory.createWXAPI(this, APP_ID);
            weixinAPI.registerApp(APP_ID);// 将该app注册到微信
            // Handing the start intent to the SDK lets it call onReq or onResp when the intent
            // carries a WeChat message; the share extras below are read in either case.
            weixinAPI.handleIntent(getIntent(), this);
        }
        // Fills the link URL, title and description that sendToFriends and sendToMoments read;
        // this runs on every start, before any send.
        initData();

        Intent intent = getIntent();
        int share_code = intent.getIntExtra("shareType", -1);
        imageURL = intent.getStringExtra("imageURL");
        // Code 0 sends to a single chat and 1 to Moments; any other code, including the -1 default
        // when the extra is absent, sends nothing and leaves the activity open.
        if (share_code == PopupShareProduct.WEIXIN_FRIENDS) {
            sendPicture(false);
        } else if (share_code == PopupShareProduct.WEIXIN_MOMENTS) {
            sendPicture(true);
        }
    }

    /**
     * 初始化获取商品链接等参数
     */
    private void initData() {
        goods_url = getResources().getString(R.string.appURL2);
        shareTitle = getResources().getString(R.string.toolsearched_0070);
        shareDesc = getResources().getString(R.string.toolsearched_0086);
    }

    /**
     * 绑定按钮及设置初始显示相关
     */
    private void initView() {
        mWXFriens = (ImageButton) findViewById(R.id.popup_product_share_weixin_friends);
        mWXMonents = (ImageButton) findViewById(R.id.popup_product_share_weixin_moments);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        int result;

        // Each error code maps to one toast string. Every code other than OK, user cancel and auth
        // denied gets the generic failure string, which is also shown when sendPicture has no
        // bitmap.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.toolsearched_0088;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.toolsearched_0089;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.toolsearched_0090;
                break;
            default:
                result = R.string.toolsearched_0091;
                break;
        }
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }

    public boolean isInstallWx(String packageName) {
        try {
            // getPackageInfo throws when the package is not installed, which lands in the catch
            // and returns false.
            PackageInfo info = getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            if (info != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 生成唯一标识
     */
    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, so img at 12345 ms gives img12345;
        // a null type gives the bare number.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 直接分享商品链接给好友
     */
    private void sendToFriends() {
        boolean isInstallWX = isInstallWx(WX_PACKAGE_NAME);
        // When WeChat is not installed only a toast is shown, nothing is sent and the activity
        // stays open.
        if (!isInstallWX) {
            Toast.makeText(this, R.string.toolsearched_0092, Toast.LENGTH_LONG)
                    .show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = goods_url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = shareTitle;
            msg.description = shareDesc;

            Bitmap thumb = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);
            // The launcher icon is encoded as the thumbnail, and the title and description come
            // from initData.
            msg.thumbData = Util.bmpToByteArray(thumb, true);
            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            // WXSceneSession sends to a single chat; sendToMoments differs only in using
            // WXSceneTimeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;// 表示发送给朋友
            weixinAPI.sendReq(req);
            finish();
        }
    }

    /**
     * 分享图片到微信好友或朋友圈
     *
     * @param isTimelineCb 改值为true 时表示分享到朋友圈，false表示分享给好友
     */
    private void sendPicture(boolean isTimelineCb) {
        boolean isInstallWX = isInstallWx(WX_PACKAGE_NAME);
        if (!isInstallWX) {
            Toast.makeText(this, R.string.toolsearched_0092, Toast.LENGTH_LONG).show();
        } else {
            Bitmap bmp;
            // imageURL must be non-null here. Non-http values are decoded as local files, and http
            // values are read from the Fresco cache. A picture not cached or not decodable sends
            // nothing and shows the failure toast.
            if (!imageURL.startsWith("http")) {
                bmp = BitmapFactory.decodeFile(imageURL);
            } else {
                bmp = FrescoUtil.getCashedBitmap(imageURL);
            }
            if (bmp == null) {
                Toast.makeText(this, R.string.toolsearched_0091, Toast.LENGTH_LONG).show();
                return;
            }

            WXImageObject imgObj = new WXImageObject(bmp);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // The thumbnail is scaled from the full bitmap before bmp.recycle(), which must come
            // after both the image object and the scaled copy have been built from it.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
                    THUMB_SIZE, true);
            bmp.recycle();
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            // A true isTimelineCb selects Moments, and false selects a single chat.
            req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline
                    : SendMessageToWX.Req.WXSceneSession;
            weixinAPI.sendReq(req);
            // The activity finishes right after sendReq, before WeChat answers.
            finish();
        }
    }

    /**
     * 直接分享商品链接到朋友圈，
     */
    private void sendToMoments() {
        boolean isInstallWX = isInstallWx(WX_PACKAGE_NAME);
        if (!isInstallWX) {
            Toast.makeText(this, R.string.toolsearched_0092, Toast.LENGTH_LONG)
                    .show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = goods_url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = shareTitle;
            msg.description = shareDesc;
            Bitmap thumb = BitmapFactory.decodeResource(getResources(),
                    R.mipmap.ic_launcher);
            msg.thumbData = Util.bmpToByteArray(thumb, true);
            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            // WXSceneTimeline posts the link to Moments instead of a single chat.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;// 表示发送到朋友圈
            weixinAPI.sendReq(req);
            finish();
        }
    }
}
