/*
 * Replaces the server round trip with on-device text: submit places the typed text on the image
 * view and switches to the result buttons. Share and save capture the view's drawing as a bitmap
 * written to the gallery, and the returned path becomes modifiedImageURL.
 */
package com.evmevia.wqzbsq.module.Other;

import android.graphics.Bitmap;
import android.os.Bundle;

import uk.co.senab.photoview.ImageViewWithText;

public class PhotoListV2Activity extends PhotoListActivity implements ImageViewWithText.OnImageViewWithTextEventListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		dragImageView.setListener(this);
	}
	
	@Override
	public void goZB (String inputText){
		this.dragImageView.initXY();
		this.dragImageView.setText(inputText);
		
		switchbuttonstatus(false);
	}
	
	@Override
	protected void prepareLocalBitmap (){
		this.dragImageView.setDrawingCacheEnabled(true);
		modifiedImage = Bitmap.createBitmap(this.dragImageView.getDrawingCache());
		this.dragImageView.setDrawingCacheEnabled(false);
		modifiedImageURL = BitmapUtil.saveImageToGallery(this, modifiedImage, null);
	}

	@Override
	public void onEvent(int EventCode) {
		// 2001: the image view was restored
		if (ImageViewWithText.EVENT_CANCEL == EventCode){
			// The view's cancel event undoes a submit locally.
			this.dragImageView.setText("");
			switchbuttonstatus(true);
			modifiedImage = null;
		}
	}
	
}
