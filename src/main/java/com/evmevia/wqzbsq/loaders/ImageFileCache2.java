/*
 * Stores bitmaps under string ids in a synchronized map of soft references. The garbage collector
 * may reclaim a bitmap under memory pressure, while its key stays in the map until it is removed.
 */
package com.evmevia.wqzbsq.loaders;

import android.graphics.Bitmap;

import com.evmevia.wqzbsq.interfaces.IImageFileCache2;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageFileCache2 implements IImageFileCache2 {

	/** 使用软引用缓存 **/
	private Map<String, SoftReference<Bitmap>> imageCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	@Override
	public void put(String id, Bitmap bitmap) {
		// A null bitmap is stored as well; get then returns null for that id.
		imageCache.put(id, new SoftReference<Bitmap>(bitmap));
	}

	@Override
	public Bitmap get(String id) {
		SoftReference<Bitmap> ref = imageCache.get(id);
		// A reclaimed entry yields null here, while contain still reports true.
		return ref == null ? null : ref.get();
	}

	@Override
	public void remove(String id) {
		// Removal is the only way a key leaves the map; reclaimed bitmaps leave their keys behind.
		imageCache.remove(id);
	}

	@Override
	public boolean contain(String id) {
		return imageCache.containsKey(id);
	}
}
