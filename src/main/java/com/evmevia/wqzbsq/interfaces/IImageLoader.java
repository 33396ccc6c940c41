/*
 * Contract for asynchronous image loaders: each method takes a source URL, a callback and an
 * opaque data object handed back to the callback, with variants sized by maxSize or by sample
 * scale, plus cache clearing and size.
 */
package com.evmevia.wqzbsq.interfaces;

public interface IImageLoader {
	
	//**根据maxSize加载图片，maxSize是指图片长宽的最大值 */
	public void load(String imageUrl, ImageCallback2 callback,int maxSize, Object data);
	
	//**根据scale加载图片 */
	public void loadByScale(String imageUrl, ImageCallback2 callback,int scale, Object data);
	/**
	 * Overload that reports a File through ImageCallback3 instead of a decoded Bitmap.
	 */
	public void loadByScale(String imageUrl, ImageCallback3 callback,int scale, Object data);
	
	/* 优化加载图片 */
	public void loadOptimize(final String imageUrl,final ImageCallback callback, final Object data);
	
	public void load(final String imageUrl,final ImageCallback callback, final Object data);
	
	public void clearCacheImages();
	
	public float getCacheSize();
	
	public void loadNew(final String imageUrl,final ImageCallback callback, final Object data);

}
