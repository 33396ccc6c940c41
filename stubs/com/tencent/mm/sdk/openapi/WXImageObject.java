/* Stand-in for the old WeChat SDK's WXImageObject, which no registry serves: a picture to share,
 * kept as compressed bytes made when it is built (the caller may recycle the bitmap afterwards). */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.platformtools.Util;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;

    public WXImageObject(Bitmap bmp) {
        imageData = Util.bmpToByteArray(bmp, false);
    }
}
