package com.evmevia.wqzbsq.loaders;

import android.content.Context;

import java.io.File;

/**
 * 图片文件缓存目录：应用 cache 目录下的 imageCache，文件名由 id 的 hashCode 得出
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "imageCache");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * The same id always gives the same file; the file may not exist yet.
	 */
	public File getFile(String id) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new File(cacheDir, String.valueOf(id.hashCode()));
	}
}
