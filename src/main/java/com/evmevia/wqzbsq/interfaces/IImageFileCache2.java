/*
 * Bitmap cache keyed by a string id; ImageFileCache2 implements it with soft references.
 */
package com.evmevia.wqzbsq.interfaces;

import android.graphics.Bitmap;

/**
 * Cache of bitmaps keyed by id.
 */
public interface IImageFileCache2 {

	public abstract void put(String id, Bitmap bitmap);

	public abstract Bitmap get(String id);

	public abstract void remove(String id);

	public abstract boolean contain(String id);
}
