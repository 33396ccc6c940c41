/* Stand-in for the old WeChat SDK's WXAPIFactory, which no registry serves: createWXAPI gives an
 * IWXAPI whose sendReq hands the request to the WeChat app (package com.tencent.mm) as an activity
 * intent, action "com.tencent.mm.sdk.openapi.SEND_REQ", carrying the request's fields as extras:
 * wx_app_id, wx_caller_package, wx_transaction, and for SendMessageToWX.Req wx_scene, wx_title,
 * wx_description, wx_thumb_data, wx_image_data (WXImageObject) or wx_webpage_url (WXWebpageObject).
 * WeChat answers by starting the caller's <package>.wxapi.WXEntryActivity with the extras wx_err_code
 * (a BaseResp.ErrCode), wx_err_str and the request's wx_transaction; handleIntent reads them. */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

public class WXAPIFactory {
    private static final String TAG = "WXAPI";
    private static final String WX_PACKAGE = "com.tencent.mm";
    private static final String ACTION_SEND_REQ = "com.tencent.mm.sdk.openapi.SEND_REQ";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApi(context, appId);
    }

    private static final class WXApi implements IWXAPI {
        private final Context context;
        private String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        private boolean isWXInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return isWXInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null || !isWXInstalled()) {
                Log.w(TAG, "sendReq: " + (req == null ? "no request" : "WeChat is not installed"));
                return false;
            }
            Intent intent = new Intent(ACTION_SEND_REQ);
            intent.setPackage(WX_PACKAGE);
            intent.putExtra("wx_app_id", appId);
            intent.putExtra("wx_caller_package", context.getPackageName());
            intent.putExtra("wx_transaction", req.transaction);
            if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                intent.putExtra("wx_scene", send.scene);
                WXMediaMessage msg = send.message;
                if (msg != null) {
                    intent.putExtra("wx_title", msg.title);
                    intent.putExtra("wx_description", msg.description);
                    intent.putExtra("wx_thumb_data", msg.thumbData);
                    if (msg.mediaObject instanceof WXImageObject) {
                        intent.putExtra("wx_image_data", ((WXImageObject) msg.mediaObject).imageData);
                    } else if (msg.mediaObject instanceof WXWebpageObject) {
                        intent.putExtra("wx_webpage_url", ((WXWebpageObject) msg.mediaObject).webpageUrl);
                    }
                }
            }
            // 微信里能接这个请求的界面
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "sendReq: WeChat cannot take the request", e);
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("wx_err_code")) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra("wx_err_code", 0);
            resp.errStr = intent.getStringExtra("wx_err_str");
            resp.transaction = intent.getStringExtra("wx_transaction");
            // This stub passes only responses to the handler and never calls onReq, whereas the
            // WeChat SDK's handleIntent also hands requests coming from WeChat to onReq.
            handler.onResp(resp);
            return true;
        }
    }
}
