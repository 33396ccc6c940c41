/*
 * Maps string ids to files through soft references held in a synchronized map, so the garbage
 * collector may clear a file while its key stays.
 */
package com.evmevia.wqzbsq.loaders;

import com.evmevia.wqzbsq.interfaces.IImageFileCache3;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageFileCache3 implements IImageFileCache3{
	
	/** 使用软引用缓存 **/
	public static Map<String, SoftReference<File>> imageCache= null;
	
	public ImageFileCache3(){
		// The map is static and replaced here, so every instance shares it and constructing
		// another one discards all earlier entries.
		imageCache= Collections.synchronizedMap(new HashMap<String, SoftReference<File>>());
	}
	
	@Override
	public void put(String id, File file) {
		imageCache.put(id, new SoftReference<File>(file));
	}
	
	@Override
	public File get(String id) {
		File bitmapfile=null;
		SoftReference<File> ref=null;
		if(!imageCache.containsKey(id)){
			return null;
		}
		ref = imageCache.get(id);
		// Null when the reference was cleared, so get can return null while contain is true.
		bitmapfile = ref.get();
		return bitmapfile;
	}
	
	@Override
	public void remove(String id) {
		if(imageCache.containsKey(id)){
			imageCache.remove(id);
		}
	}
	
	@Override
	public boolean contain(String id) {
		return imageCache.containsKey(id);
	}
	
	@Override
	public void clearCacheImages() {
		imageCache.clear();
	}
	
	@Override
	public float getCacheSize() {
		// Counts entries, cleared ones included, not bytes.
		return imageCache.size();
	}
}
