/*
 * Contract for a cache mapping string ids to files, with lookup, removal, membership, clearing and
 * a size figure.
 */
package com.evmevia.wqzbsq.interfaces;

import java.io.File;

public  interface IImageFileCache3 {
	
	public abstract void put(String id, File file);
	  
	public abstract File get(String id);
	
	public abstract void remove(String id);
	
	public abstract boolean contain(String id);
	
	public abstract void clearCacheImages();
	
	public abstract float getCacheSize();

}
