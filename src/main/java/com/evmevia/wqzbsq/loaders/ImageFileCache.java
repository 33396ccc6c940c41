package com.evmevia.wqzbsq.loaders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.interfaces.IImageFileCache;
import com.evmevia.wqzbsq.utils.TLog;
import com.evmevia.wqzbsq.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片缓存：内存中按 URL 保存 Drawable（软引用），同时以 PNG 存入 AppConfig.getImageSaveDir()，
 * 文件名由 URL 的 hashCode 得出。
 */
public class ImageFileCache implements IImageFileCache {

	private Map<String, SoftReference<Drawable>> imageCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

	private File getFile(String url) {
		return new File(AppConfig.getImageSaveDir(), String.valueOf(url.hashCode()));
	}

	/**
	 * Memory first, then the saved file; null when neither holds the URL.
	 */
	@Override
	public Drawable get(String url) {
		if (url == null) {
			return null;
		}
		SoftReference<Drawable> ref = imageCache.get(url);
		Drawable drawable = ref == null ? null : ref.get();
		if (drawable == null) {
			File file = getFile(url);
			if (file.exists()) {
				drawable = Drawable.createFromPath(file.getPath());
				if (drawable != null) {
					imageCache.put(url, new SoftReference<Drawable>(drawable));
				}
			}
		}
		return drawable;
	}

	/**
	 * fileName is not used: the file is always named from the URL, so get can find it.
	 */
	@Override
	public void save(String url, Drawable drawable, String fileName) {
		if (url == null || drawable == null) {
			return;
		}
		imageCache.put(url, new SoftReference<Drawable>(drawable));
		Bitmap bitmap = Utils.drawableToBitmap(drawable);
		if (bitmap == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getFile(url));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			TLog.postCatchedException(e, "ImageFileCache save:" + url);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void clearCacheImages() {
		imageCache.clear();
		File[] files = new File(AppConfig.getImageSaveDir()).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Counts the saved pictures (files in the cache folder), not bytes.
	 */
	@Override
	public float getCacheSize() {
		File[] files = new File(AppConfig.getImageSaveDir()).listFiles();
		int count = 0;
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					count++;
				}
			}
		}
		return count;
	}
}
