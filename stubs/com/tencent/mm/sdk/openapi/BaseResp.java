/* Stand-in for the old WeChat SDK's BaseResp, which no registry serves: WeChat's answer to a request,
 * as IWXAPIEventHandler.onResp gets it; errCode is one of ErrCode. */
package com.tencent.mm.sdk.openapi;

public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    public String transaction;
}
