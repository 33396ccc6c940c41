package com.evmevia.wqzbsq.interfaces;

import android.graphics.drawable.Drawable;

/**
 * Cache of drawables keyed by URL, with a bulk clear and a size query.
 */
public interface IImageFileCache {

	public abstract Drawable get(String url);

	public abstract void save(String url, Drawable drawable, String fileName);

	public abstract void clearCacheImages();

	public abstract float getCacheSize();
}
