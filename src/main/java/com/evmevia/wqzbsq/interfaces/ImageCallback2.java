package com.evmevia.wqzbsq.interfaces;

import android.graphics.Bitmap;

public interface ImageCallback2 {
	/**
	 * Receives the loaded bitmap (null on failure) along with the object given to the load call.
	 */
	public void imageLoaded(Bitmap imageBitmap, Object data);
}
