/*
 * Fetches remote images as Drawables on httpImageExecutorService, keeps them in an ImageFileCache
 * keyed by URL, and posts each result through a Handler to the thread that created the loader.
 * load and loadOptimize answer a cache hit synchronously on the caller's thread and otherwise
 * download and cache. loadNew always downloads and never caches. A download that yields no
 * Drawable produces no callback at all.
 */
package com.evmevia.wqzbsq.loaders;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.evmevia.wqzbsq.interfaces.IImageFileCache;
import com.evmevia.wqzbsq.interfaces.IImageLoader;
import com.evmevia.wqzbsq.interfaces.ImageCallback;
import com.evmevia.wqzbsq.interfaces.ImageCallback2;
import com.evmevia.wqzbsq.interfaces.ImageCallback3;
import com.evmevia.wqzbsq.manager.ExecutorServiceManager;

import java.io.InputStream;
import java.net.URL;

public class ImageLoader implements IImageLoader {
	private final IImageFileCache imageFileCache = new ImageFileCache();
	/**
	 * Bound to the constructing thread's Looper, so the loader must be created on a thread that
	 * has one.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Opens the URL directly, so it must run off the main thread, as the executor calls do; any
	 * failure, including a bad URL or undecodable data, returns null.
	 */
	protected Drawable loadImageFromUrl(String imageUrl) {
		Drawable drawable = null;
		URL url;
		try {
			url = new URL(imageUrl);
			InputStream in = url.openStream();
			drawable = Drawable.createFromStream(in, "image.png");
			in.close();
		} catch (Exception ioe) {
		}
		
		return drawable;
	}
	
	@Override
	public void load(final String imageUrl, final ImageCallback2 callback, final int maxSize, final Object data) {
		return;
	}
	
	@Override
	public void load(final String imageUrl, final ImageCallback callback, final Object data) {
		// A hit calls back immediately on the caller's thread, not through the handler.
		Drawable drawable = imageFileCache.get(imageUrl);
		if (drawable != null) {
			callback.imageLoaded(drawable, data);
		} else {
			ExecutorServiceManager.getInstance().httpImageExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final Drawable drawable = loadImageFromUrl(imageUrl);
						if (drawable != null) {
							// Saved under the same URL key that the get above looks up.
							imageFileCache.save(imageUrl, drawable, "");
							handler.post(new Runnable() {
								@Override
								public void run() {
									callback.imageLoaded(drawable, data);
								}
							});
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
	}
	
	@Override
	public void loadByScale(String imageUrl, ImageCallback3 callback, int scale, Object data) {
	}
	
	@Override
	public void loadByScale(String imageUrl, ImageCallback2 callback, int scale, Object data) {
	}
	
	@Override
	public void loadNew(final String imageUrl, final ImageCallback callback, final Object data) {
		// 不缓存
		ExecutorServiceManager.getInstance().httpImageExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Never consults or fills imageFileCache, so every call downloads again.
					final Drawable drawable = loadImageFromUrl(imageUrl);
					if (drawable != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.imageLoaded(drawable, data);
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
	
	@Override
	public void clearCacheImages() {
		imageFileCache.clearCacheImages();
	}
	
	@Override
	public float getCacheSize() {
		return imageFileCache.getCacheSize();
	}
	
	@Override
	public void loadOptimize(final String imageUrl, final ImageCallback callback, final Object data) {
		// Same flow as load: a cache hit is answered synchronously, otherwise the image is
		// downloaded, cached and posted.
		Drawable drawable = imageFileCache.get(imageUrl);
		if (drawable != null) {
			callback.imageLoaded(drawable, data);
		} else {
			ExecutorServiceManager.getInstance().httpImageExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final Drawable drawable = loadImageFromUrl(imageUrl);
						if (drawable != null) {
							imageFileCache.save(imageUrl, drawable, "");
							handler.post(new Runnable() {
								@Override
								public void run() {
									callback.imageLoaded(drawable, data);
								}
							});
						}
						
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					
				}
			});
		}
	}
}
