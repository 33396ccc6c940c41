/*
 * Finds images Fresco has already fetched in its main disk cache. Each public lookup computes
 * Fresco's cache key for the URI, waits for a write of that key still held in the staging area,
 * then asks the main file cache for the key or for the file behind it; getCashedBitmap decodes
 * that file. The wait can block the calling thread for up to about 3 s.
 */
package com.evmevia.wqzbsq.components.fresco;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.disk.FileCache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.BufferedDiskCache;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Fresco 磁盘缓存（主文件缓存）中已下载的原始图片
 */
public class FrescoUtil {

	private static CacheKey getCacheKey(Uri uri) {
		// The key comes from Fresco's own key factory, so it matches the key the pipeline used
		// when it stored the encoded image.
		return Fresco.getImagePipeline().getCacheKeyFactory()
				.getEncodedCacheKey(ImageRequest.fromUri(uri), null);
	}

	/**
	 * Fresco hands a fetched picture on before its disk thread has written it (meanwhile it waits in
	 * the staging area); such a write is waited for, at most 3 s.
	 */
	private static CacheKey written(Uri uri) {
		CacheKey key = getCacheKey(uri);
		FileCache files = Fresco.getImagePipelineFactory().getMainFileCache();
		BufferedDiskCache disk = Fresco.getImagePipelineFactory().getMainBufferedDiskCache();
		try {
			// The loop stops when the file cache has the key, when the key is no longer staged
			// (nothing pending, or never fetched), or after 300 sleeps of 10 ms.
			for (int i = 0; i < 300 && !files.hasKey(key) && disk.containsSync(key); i++) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the key is still returned and the lookup uses whatever
			// is on disk.
			Thread.currentThread().interrupt();
		}
		return key;
	}

	/**
	 * 图片是否已在磁盘缓存中
	 */
	public static boolean isImageDownloaded(Uri uri) {
		if (uri == null) {
			return false;
		}
		return Fresco.getImagePipelineFactory().getMainFileCache()
				.hasKey(written(uri));
	}

	/**
	 * 图片在磁盘缓存中的文件，不在缓存中时为 null
	 */
	public static File getCachedImageOnDisk(Uri uri) {
		if (uri == null) {
			return null;
		}
		BinaryResource resource = Fresco.getImagePipelineFactory()
				.getMainFileCache().getResource(written(uri));
		if (resource instanceof FileBinaryResource) {
			return ((FileBinaryResource) resource).getFile();
		}
		return null;
	}

	/**
	 * 从磁盘缓存解码图片，不在缓存中时为 null
	 */
	public static Bitmap getCashedBitmap(String url) {
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		File file = getCachedImageOnDisk(Uri.parse(url));
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
