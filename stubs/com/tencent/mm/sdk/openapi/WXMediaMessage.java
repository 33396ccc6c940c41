/* Stand-in for the old WeChat SDK's WXMediaMessage, which no registry serves: title, description,
 * thumbnail bytes and the media object (WXImageObject or WXWebpageObject) of a shared message. */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    /* WXImageObject、WXWebpageObject */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
