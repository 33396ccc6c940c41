package com.evmevia.wqzbsq.interfaces;

import android.graphics.drawable.Drawable;

public interface ImageCallback {
	/**
	 * Receives the loaded drawable along with the object given to the load call.
	 */
	public void imageLoaded(Drawable imageDrawable, Object data);
}
