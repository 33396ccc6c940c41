/* Stand-in for the old WeChat SDK's IWXAPI, which no registry serves: the members the app calls.
 * WXAPIFactory.createWXAPI makes one. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    /** Remembers the app id sent with each request; true when WeChat is installed. */
    boolean registerApp(String appId);

    /** Hands the request to the WeChat app; true when it could be started. */
    boolean sendReq(BaseReq req);
}
