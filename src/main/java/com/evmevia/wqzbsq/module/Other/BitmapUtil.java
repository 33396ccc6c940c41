/*
 * Writes a Bitmap as a JPEG at quality 100 into the fixed save directory and asks the media
 * scanner to index it. It returns the absolute path, or null when the bitmap is null or writing
 * fails.
 */
package com.evmevia.wqzbsq.module.Other;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.utils.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class BitmapUtil {

	/**
	 * 保存图片到相册目录（AppConfig.DEFAULT_SAVE_FILE_PATH），JPEG 质量 100，并通知媒体库扫描。
	 * 
	 * @param fileName 文件名；为空时用 当前时间毫秒数.jpg，没有 .jpg/.jpeg 后缀时补上 .jpg
	 * @return 保存的文件路径，失败时返回 null
	 */
	public static String saveImageToGallery(Context context, Bitmap bmp, String fileName) {
		if (bmp == null) {
			return null;
		}
		File appDir = new File(AppConfig.DEFAULT_SAVE_FILE_PATH);
		if (!appDir.exists()) {
			appDir.mkdirs();
		}
		if (StringUtils.isEmpty(fileName)) {
			long time = System.currentTimeMillis();
			// The timestamp is bumped until the name is free. If 1000.jpg already exists, 1001.jpg
			// is used.
			while (new File(appDir, time + ".jpg").exists()) {
				time++;
			}
			fileName = time + ".jpg";
		} else {
			String lower = fileName.toLowerCase();
			// The check ignores case, so "A.JPEG" is kept as it is, while "a.png" becomes
			// "a.png.jpg".
			if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
				fileName += ".jpg";
			}
		}
		File file = new File(appDir, fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
				TLog.error("BitmapUtil", "compress failed: " + file.getPath());
				return null;
			}
			fos.flush();
		} catch (IOException e) {
			TLog.postCatchedException(e, "saveImageToGallery:" + file.getPath());
			return null;
		} finally {
			// The stream is closed here on every path, including the two early returns above.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 通知图库更新
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(file)));
		return file.getAbsolutePath();
	}
}
