/*
 * Lets the user put text on a template picture. A text editor pops up over the screen, and the
 * text it returns is drawn onto the image view. onCreate wires the buttons and asks the loader for
 * the blank template early. The make button (or the top-bar right button) puts the view into
 * editing mode and posts the popup. Dismissing the popup hands its text to the image view, and the
 * action button bakes the view into a bitmap. The root view's layout changes are read as the soft
 * keyboard opening or closing: the popup gets the keyboard height, or is dismissed. Every button
 * state change goes through switchbuttonstatus.
 */
package com.evmevia.wqzbsq.module.Other;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.interfaces.ImageCallback2;
import com.evmevia.wqzbsq.utils.TLog;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.zgbq.R;

import uk.co.senab.photoview.ImageViewWithText;

public class PhotoListV3Activity extends PhotoListActivity implements ImageViewWithText.OnImageViewWithTextEventListener, View.OnLayoutChangeListener {

	myPopupEditor popupEditor;
	
	@Override
	protected boolean DecideSign(){
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dragImageView.setListener(this);
		activityRootView = findViewById(R.id.activity_photo_list);
		// keyHeight is one third of the display height. For example, a 1920 px display gives 640,
		// so only a layout shrink or growth of more than 640 px counts as the keyboard moving.
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();//屏幕高度
		keyHeight = screenHeight / 3;//判断界面是否被顶的高度
		
		((ImageView)findViewById(R.id.btn_zhizuo)).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_zhizuo).setOnClickListener(this);
		findViewById(R.id.iv_save).setOnClickListener(this);
		preDownImage();
	}
	protected void preDownImage(){
		// Same URL that displayNotextImage requests: the empty-image server plus the encoded
		// TemplateUrl. The callback only logs, so this call does not touch the screen.
		GG.loaderMgr.loadImageByHttpByScale(GG.configMgr.getEmptyImgServer()+"/"+UrlUtil.encodeUrlName(mData.TemplateUrl), new ImageCallback2(){
			@Override
			public void imageLoaded(Bitmap bitmap, Object param) {
				if(bitmap==null){
					// A failed download is reported through TLog; the user sees nothing here.
					TLog.postCatchedException(null, "Can't Find Image");
				}
				else
				{
					Log.i("imageLoaded","only for cache!");
				}
			}
		},1,null);
	}
	@Override
	protected void getSignList() {
		
	}
	protected void displayNotextImage(){
		GG.loaderMgr.loadImageByHttpByScale(GG.configMgr.getEmptyImgServer()+"/"+UrlUtil.encodeUrlName(mData.TemplateUrl), dragImageView,1,null);
	}

	@Override
	protected void displayButton() {

	}

	@Override
	public void onClick(View v) {
		// The top-bar right button and the make button both enter editing.
		if (v.getId() == R.id.topbar_right || v.getId() == R.id.btn_zhizuo) {
			dragImageView.setMode(ImageViewWithText.MODE_MODING);
			switchbuttonstatus(false);
			dragImageView.restore();
			dragImageView.initXY();
			// Only a view with no applied text is switched to the text-free template. Once text
			// has been applied, the current picture stays, so a further edit builds on it.
			if(!dragImageView.IsModified()){
				displayNotextImage();
			}
			
			Handler handle = new Handler(); 
			Runnable runnable = new Runnable() { 
			public void run() { 
				popupMenu();
				} 
			};
			// A zero-delay post runs popupMenu after this click handler returns, not inside it.
			handle.postDelayed(runnable, 0);

		} 
		else if (v.getId() == R.id.btn_action) {
			// The view's current rendering becomes its new image, so the text is fixed into the
			// bitmap. The view is then marked modified, the cached picture and its URL are
			// cleared, and the editor text is reset so the next edit starts empty.
			prepareLocalBitmap();
			dragImageView.setImageBitmap(modifiedImage);
			dragImageView.setMode(ImageViewWithText.MODE_SILENCE);	
			dragImageView.restore();
			dragImageView.SetModified(true);
			modifiedImage = null;
			modifiedImageURL = null;
			switchbuttonstatus(true);
			if(popupEditor!=null)popupEditor.setEditText("");
			// Records when text was last applied.
			mActionTime = System.currentTimeMillis();
		} 
		else if (v.getId() == R.id.iv_save) {
			// The view is rendered again before saving, so the saved picture matches what is on
			// screen.
			prepareLocalBitmap();
			saveImageToGallery(this,modifiedImage);
		}
		else if (v.getId() == R.id.iv_restore)
		{
			if(popupEditor!=null)popupEditor.setEditText("");
			super.onClick(v);
		}
		else {
			super.onClick(v);
		}
	}
	
	@Override
	public void goZB(String inputText) {
		dragImageView.setMode(ImageViewWithText.MODE_MODING);
		switchbuttonstatus(false);
	}
	
	@Override
	protected void prepareLocalBitmap(){
		// Line mode is switched off and the view invalidated before the copy is taken from the
		// drawing cache, which is enabled only around the copy.
		dragImageView.setLineMode(false);
		dragImageView.invalidate();
	    dragImageView.setDrawingCacheEnabled(true);	        
	    modifiedImage = Bitmap.createBitmap(dragImageView.copyBitmapFromView(true));		
	    dragImageView.setDrawingCacheEnabled(false);
	    
		// The rendered picture is written to the gallery at once with a null name, and the
		// returned value is kept as modifiedImageURL.
		modifiedImageURL = BitmapUtil.saveImageToGallery(this, modifiedImage,null);		
	}
	
	@Override
	protected void restoreImageView(){
		// Cancelling leaves editing, clears the modified flag and reloads the demo image from the
		// normal image server, not the empty-image one.
		dragImageView.setMode(ImageViewWithText.MODE_SILENCE);
		dragImageView.restore();
		dragImageView.SetModified(false);
		switchbuttonstatus(true);
		modifiedImage = null;
		GG.loaderMgr.loadImageByHttpByScale(GG.configMgr.getImgServer()+UrlUtil.encodeUrlName(mData.TemplateDemoUrl), dragImageView,1,null);
	}
	
	@Override
	public void onEvent(int EventCode) {
		//2001：恢复原图；2002：弹出编辑框
		if(ImageViewWithText.EVENT_CANCEL == EventCode) {
			restoreImageView();		
		}else if (ImageViewWithText.EVENT_EDIT == EventCode)
		{popupMenu();}
	}	
	
	protected void popupMenu() {
		View view = LayoutInflater.from(this).inflate(R.layout.popup_editor , null ); 
		// A fresh view is inflated on every call and passed to getInstance.
		popupEditor = myPopupEditor.getInstance ( this, view); 
		Drawable d = new BitmapDrawable(); 
		popupEditor.setBackgroundDrawable (d);
		popupEditor.setOutsideTouchable(true);
		popupEditor.setFocusable (true);
		view.setFocusableInTouchMode(true);
		
		popupEditor.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss() {
				// The editor's result reaches the image view only on dismissal, whether from an
				// outside touch or from onLayoutChange seeing the keyboard close.
				dragImageView.setText(popupEditor.getResult());
			}
		});
		// Passes the image view's current zoom so the text size in the popup follows it.
		popupEditor.setFontScale(dragImageView.getScale()); 
		
		//解决键盘覆盖问题
		popupEditor.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); //识别软键盘高度时需要  
		
		// The popup is given the last rendered picture if there is one; otherwise a copy taken
		// from the view with the flag set to false.
		if(modifiedImage!=null){popupEditor.setCurrentBitmap(modifiedImage);}
		else {popupEditor.setCurrentBitmap(dragImageView.copyBitmapFromView(false));}
		popupEditor.showAtLocation((View) findViewById(R.id.activity_photo_list), Gravity.TOP|Gravity.LEFT, 0, 0);
	}
		
	@Override
	protected void switchbuttonstatus(boolean init){
		// The parent is always called with false; this class then sets its own five buttons. True
		// shows share, save and make. False shows only the action button. Restore is hidden in
		// both cases.
		super.switchbuttonstatus(false);
		if(init){
			findViewById(R.id.iv_restore).setVisibility(View.GONE);
			findViewById(R.id.iv_share).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_save).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_action).setVisibility(View.GONE);
			findViewById(R.id.btn_zhizuo).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.iv_restore).setVisibility(View.GONE);
			findViewById(R.id.iv_share).setVisibility(View.GONE);
			findViewById(R.id.iv_save).setVisibility(View.GONE);
			findViewById(R.id.btn_action).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_zhizuo).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {

		super.onResume();
		// The layout listener is attached on each resume.
		activityRootView.addOnLayoutChangeListener(this);
	}
	private View activityRootView;
	protected int screenHeight = 0;//屏幕高度
	private int keyHeight = 0;//软件盘弹起后所占高度阀值
	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if(popupEditor==null)return;
        //可见区域缩小超过阈值，认为软键盘弹起
        if( oldBottom != 0 && bottom != 0 &&(oldBottom - bottom > keyHeight)){
        	popupEditor.notifyKeyboardHeight(oldBottom - bottom+20);
        } 
        //可见区域增大超过阈值，认为软键盘收起
        else if(oldBottom != 0 && bottom != 0 &&(bottom - oldBottom > keyHeight)){
        	popupEditor.dismiss();	
        } 
	}
}
