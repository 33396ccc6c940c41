package com.evmevia.wqzbsq.components;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 广告横幅的WebViewClient：页面内的链接仍在本WebView中打开
 */
public class WebViewClientAd extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // false: the WebView loads the url itself instead of handing it to a browser.
        return false;
    }
}
