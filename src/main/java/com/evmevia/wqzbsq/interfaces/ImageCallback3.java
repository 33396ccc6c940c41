/*
 * Callback receiving a loaded image file plus the caller's opaque data object.
 */
package com.evmevia.wqzbsq.interfaces;

import java.io.File;

public interface ImageCallback3 {
	public void imageLoaded(File imageFile, Object data);
}
