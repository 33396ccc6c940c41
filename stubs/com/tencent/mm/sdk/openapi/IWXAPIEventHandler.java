/* Stand-in for the old WeChat SDK's IWXAPIEventHandler, which no registry serves: the callbacks an
 * app implements for WeChat's requests and responses. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
