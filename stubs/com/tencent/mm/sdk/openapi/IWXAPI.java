/* Stand-in for the old WeChat SDK's IWXAPI, which no registry serves: the members the app calls.
 * WXAPIFactory.createWXAPI makes one. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    /** Remembers the app id sent with each request; true when WeChat is installed. */
    boolean registerApp(String appId);

    /** Hands the request to the WeChat app; true when it could be started. */
    boolean sendReq(BaseReq req);

    /** Hands WeChat's answer in the intent to handler.onResp; false when the intent holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
