/*
 * Percent-encodes only the last path segment of a URL.
 */
package com.evmevia.wqzbsq.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {

	/**
	 * URL 中最后一个 "/" 之后的文件名按 UTF-8 编码（空格为 %20），其余部分不变。
	 * 例："a/表情 1.jpg" → "a/%E8%A1%A8%E6%83%85%201.jpg"；null 或 "" 原样返回。
	 */
	public static String encodeUrlName(String url) {
		if (url == null || url.length() == 0) {
			return url;
		}
		// With no '/', index is -1, so the whole string is encoded and nothing is kept in front.
		int index = url.lastIndexOf('/');
		String name = url.substring(index + 1);
		try {
			return url.substring(0, index + 1)
					+ URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}
}
