/* Stand-in for the old WeChat SDK's BaseReq, which no registry serves: the base of a request sent to
 * WeChat through IWXAPI.sendReq. */
package com.tencent.mm.sdk.openapi;

public class BaseReq {
    public String transaction;
}
