/* Stand-in for the old WeChat SDK's WXWebpageObject, which no registry serves: a web page to share. */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
