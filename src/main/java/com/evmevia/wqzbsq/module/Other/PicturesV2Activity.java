/*
 * Adds a text-on-image editing flow to a pager of template pictures. The make button locks the
 * pager and loads the text-free template image. It then opens a full-screen editor popup whose
 * text is copied into the page's ImageViewWithText when the popup closes. The action button
 * captures the edited view as a bitmap, shows it, and returns the buttons to the viewing state,
 * after which save, share and restore act on the result. dragImageView and mData are re-read from
 * the pager's viewMap and templateS2CList at currentPosition by the make, action, save and share
 * clicks; restore and the image view's events use the last values set. A layout listener on the
 * root view detects the soft keyboard from large height changes and forwards them to the editor.
 */
package com.evmevia.wqzbsq.module.Other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.interfaces.ImageCallback2;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.wqzbsq.utils.TLog;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.zgbq.R;

import java.util.List;

import uk.co.senab.photoview.ImageViewWithText;

/**
 * 图片显示界面
 */

public class PicturesV2Activity extends PicturesActivity implements ImageViewWithText.OnImageViewWithTextEventListener, View.OnLayoutChangeListener {

	/**
	 * Image view of a page, taken as child 0 of the pager's page group at currentPosition.
	 */
	ImageViewWithText	dragImageView = null;
	TemplateS2C	mData = null;
	/**
	 * Millisecond time of the last applied edit, set by the action button and used in the saved
	 * file name; before any edit it keeps this initial value.
	 */
	long mActionTime = 1234;
	/**
	 * Template list received as the "dataList" extra, indexed by pager position.
	 */
	List<TemplateS2C> templateS2CList = null;
	myPopupEditor popupEditor = null;
	private View activityRootView;
	/**
	 * A third of the display height; a root-view bottom change larger than this is treated as the
	 * keyboard opening or closing.
	 */
	private int keyHeight = 0;
	private XnwProgressDialog xnwDialog;

	@Override
	protected void onCreate(Bundle state) {

		super.onCreate(state);

		templateS2CList = (List<TemplateS2C>) getIntent().getSerializableExtra("dataList");
		for( TemplateS2C ss2c : templateS2CList)
			Log.d("oncreate", ss2c.TemplateMemo);

		// The fields below are set up only if the current page view already exists when the
		// activity is created.
		ViewGroup v = picturesPagerAdapter.viewMap.get(currentPosition);
		if (v != null) {
			dragImageView = (ImageViewWithText) v.getChildAt(0);
			mData = templateS2CList.get(currentPosition);
			// Warms the loader cache with the template image so the later load on edit can be
			// served from it.
			preDownImage(currentPosition);

			int h = this.getWindowManager().getDefaultDisplay().getHeight();
			// For example, a 1920 px tall display gives 640.
			keyHeight = h / 3;
			activityRootView = (View) findViewById(R.id.activity_photo_list);
			xnwDialog = new XnwProgressDialog(this, "");

		}
	}

	/**
	 * Puts the view into moving mode, shows only the action button, and resets the view's
	 * transform and text position, then opens the editor. The popup is opened on a later pass of
	 * the main looper rather than inside this call.
	 */
	private void beginEdit(){
		dragImageView.setMode(ImageViewWithText.MODE_MODING);
		switchbuttonstatus (false);
		dragImageView.restore();
		dragImageView.initXY();

		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				popupMenu();
			}
		});
	}
	@Override
	public void initView() {
		super.initView();
		findViewById(R.id.pictures_tv_count).setVisibility(View.GONE);
		findViewById(R.id.btn_zhizuo).setVisibility(View.VISIBLE);
		findViewById(R.id.iv_restore).setOnClickListener(this);
		findViewById(R.id.btn_action).setOnClickListener(this);
		findViewById(R.id.btn_zhizuo).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Layout changes arriving before any editor has been created are ignored by
		// onLayoutChange.
		activityRootView.addOnLayoutChangeListener(this);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
							   int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if (popupEditor == null) return;
		// Example with keyHeight 640: bottom going from 1920 to 1100 is a drop of 820, so the
		// keyboard is reported as 840 px; bottom going back from 1100 to 1920 dismisses the
		// editor. Zero bottoms, as on the first layout, are skipped.
		if (oldBottom != 0 && bottom != 0 &&(oldBottom - bottom > keyHeight)) {
			//open
			popupEditor.notifyKeyboardHeight(oldBottom - bottom + 20);

		} else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
			//close
			popupEditor.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.topbar_right || v.getId() == R.id.btn_zhizuo) {
			// Locks paging so the page being edited cannot change; switchbuttonstatus(true) or a
			// failed template load unlocks it.
			vp.setLocked(true);
			ViewGroup pageView = picturesPagerAdapter.viewMap.get(currentPosition);
			if (pageView != null) {
				dragImageView = (ImageViewWithText) pageView.getChildAt(0);
				mData = templateS2CList.get(currentPosition);
				dragImageView.setListener(this);
				//自定义事件处理
				if (!dragImageView.IsModified()) {
					// An unmodified page first swaps in the text-free template image; a page that
					// already holds an edit is edited in place.
					displayNotextImageAndPopupMenu();
				} else {
					beginEdit();
				}
			}
		} else if (v.getId() == R.id.btn_action) {
			ViewGroup pageView = picturesPagerAdapter.viewMap.get(currentPosition);
			if (pageView != null) {
				dragImageView = (ImageViewWithText) pageView.getChildAt(0);
				mData = templateS2CList.get(currentPosition);
				// Captures the edited view into modifiedImage, shows it as the page image, then
				// clears both captured fields once the view holds the bitmap.
				prepareLocalBitmap();
				dragImageView.setImageBitmap(modifiedImage);
				dragImageView.setMode(ImageViewWithText.MODE_SILENCE);
				dragImageView.restore();
				dragImageView.SetModified(true);
				modifiedImage = null;
				modifiedImageURL = null;
				switchbuttonstatus (true);
				if (null != popupEditor)
					popupEditor.setEditText("");
				// Edits saved after the same action share this timestamp in their file name.
				mActionTime = System.currentTimeMillis();
			}
		} else if(v.getId() == R.id.iv_save){
			ViewGroup pageView = picturesPagerAdapter.viewMap.get(currentPosition);
			if (pageView != null) {
				dragImageView = (ImageViewWithText) pageView.getChildAt(0);
				mData = templateS2CList.get(currentPosition);
				prepareLocalBitmap();
				// Saving captures the view again, so it stores what is currently drawn.
				saveImageToGallery(this, modifiedImage);
			}
		} else if(v.getId() == R.id.iv_restore){
			if (null != popupEditor)
				popupEditor.setEditText("");
			// Clears the editor text as well, so reopening the editor after a restore starts
			// empty.
			restoreImageView();
		} else if(v.getId() == R.id.iv_share){
			ViewGroup pageView = picturesPagerAdapter.viewMap.get(currentPosition);
			if (pageView != null) {
				dragImageView = (ImageViewWithText) pageView.getChildAt(0);
				mData = templateS2CList.get(currentPosition);
				prepareLocalBitmap();
				// Sharing works from a fresh capture of the current page.
				popupShareProduct();
			}
		}else {
			super.onClick( v );
		}
	}

	/**
	 * Loads only to fill the cache; the bitmap is not shown, and a failed load is reported through
	 * TLog.
	 */
	protected void preDownImage(int position){
		final TemplateS2C mTmpData = templateS2CList.get(position);
		GG.loaderMgr.loadImageByHttpByScale(
				GG.configMgr.getEmptyImgServer() + "/" + UrlUtil.encodeUrlName(mTmpData.TemplateUrl),
				new ImageCallback2() {
					@Override
					public void imageLoaded(Bitmap bitmap, Object obj) {
						if (bitmap == null) {
							TLog.postCatchedException(null, "Can't Find Image");
						} else {
							Log.i("imageLoaded", "only for cache!");
						}
					}
				}, 1, null);
	}

	protected void displayNotextImageAndPopupMenu(){
		// The dialog is hidden on both the success and failure paths; a failure frees the pager.
		xnwDialog.show();
		// Template URL is the empty-image server, a slash, then the encoded TemplateUrl; on
		// success the template replaces the page image and editing begins.
		GG.loaderMgr.loadImageByHttpByScale(
				GG.configMgr.getEmptyImgServer() + "/" + UrlUtil.encodeUrlName(mData.TemplateUrl),
				new ImageCallback2() {
					@Override
					public void imageLoaded(Bitmap bitmap, Object obj) {
						if (bitmap != null) {
							dragImageView.setImageBitmap( bitmap );
							beginEdit();
							xnwDialog.hide();
						}else {
							xnwDialog.hide();
							vp.setLocked(false);
							Toast.makeText(PicturesV2Activity.this, "网络链接错误，请修复网络链接后再测试！", Toast.LENGTH_SHORT).show();
						}
					}
				}, 1, null);
	}

	/**
	 * Gets this activity's shared editor, copies the editor text into the image when it closes,
	 * and passes the view's current zoom as the font scale plus a snapshot of the view before
	 * showing it full screen.
	 */
	protected void popupMenu(){
		LayoutInflater inflater = LayoutInflater.from(PicturesV2Activity.this);
		View view = inflater.inflate(R.layout.popup_editor, null);
		popupEditor = myPopupEditor.getInstance( PicturesV2Activity.this, view );
		// PopupWindow needs a background drawable for outside touches to be delivered and dismiss
		// it.
		popupEditor.setBackgroundDrawable(new BitmapDrawable());
		popupEditor.setOutsideTouchable(true);
		popupEditor.setFocusable(true);
		view.setFocusableInTouchMode(true); 
		popupEditor.setOnDismissListener( new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				dragImageView.setText(popupEditor.getResult());
			}
		} );
		popupEditor.setFontScale( dragImageView.getScale() );
		// Resize mode lets the keyboard shrink the layout, which produces the height change
		// onLayoutChange measures.
		popupEditor.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
		popupEditor.setCurrentBitmap( dragImageView.copyBitmapFromView(false) );
		popupEditor.showAtLocation((View) findViewById( R.id.activity_photo_list ), Gravity.LEFT | Gravity.TOP, 0, 0);		
	}
	/**
	 * true shows share, save and make and frees the pager (the viewing state); false shows only the
	 * action button (the editing state). Restore is hidden in both.
	 */
	protected void switchbuttonstatus ( boolean init ){
		if (init)
		{
			vp.setLocked(false);
			findViewById(R.id.iv_restore).setVisibility(View.GONE);
			findViewById(R.id.iv_share).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_save).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_action).setVisibility(View.GONE);
			findViewById(R.id.btn_zhizuo).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.iv_restore).setVisibility(View.GONE);
			findViewById(R.id.iv_share).setVisibility(View.GONE);
			findViewById(R.id.iv_save).setVisibility(View.GONE);
			findViewById(R.id.btn_action).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_zhizuo).setVisibility(View.GONE);
		}
	}
	/**
	 * Turns line mode off and redraws before enabling the drawing cache and capturing, then
	 * disables the cache again. A null capture leaves modifiedImage null; modifiedImageURL
	 * receives whatever BitmapUtil returns for that bitmap.
	 */
	protected void prepareLocalBitmap() {
		dragImageView.setLineMode(false);
		dragImageView.invalidate();
		dragImageView.setDrawingCacheEnabled(true);
		Bitmap copy = dragImageView.copyBitmapFromView(true);
		modifiedImage = copy == null ? null : Bitmap.createBitmap(copy);
		dragImageView.setDrawingCacheEnabled(false);
		modifiedImageURL = BitmapUtil.saveImageToGallery(this, modifiedImage,
				null);
	}

	protected void saveImageToGallery(Context context, Bitmap bmp) {
		int tid = mData.TemplateId;
		// For example, TemplateId 42 with the initial time gives "42_1234_.jpg".
		String file_name = tid + "_" + mActionTime + "_.jpg";
		// The toast is shown only when BitmapUtil returns a non-null result.
		if (BitmapUtil.saveImageToGallery(context, bmp, file_name) != null)
			Toast.makeText(this, "已保存至相册！", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onEvent(int EventCode) {
		// Cancel from the image view discards the edit; edit reopens the text editor.
		if (ImageViewWithText.EVENT_CANCEL == EventCode)
		{
			restoreImageView();
		}
		else if ( ImageViewWithText.EVENT_EDIT == EventCode){
			popupMenu();
		}
	}

	/**
	 * Returns to silent, unmodified viewing state and reloads the demo image straight into the
	 * view; here the server and encoded TemplateDemoUrl are joined without a slash.
	 */
	protected void restoreImageView()
	{
		dragImageView.setMode(ImageViewWithText.MODE_SILENCE);
		dragImageView.restore();
		dragImageView.SetModified(false);
		switchbuttonstatus (true);
		modifiedImage = null;
		GG.loaderMgr.loadImageByHttpByScale(
				GG.configMgr.getImgServer()+UrlUtil.encodeUrlName(mData.TemplateDemoUrl),
				dragImageView, 1, null);
	}
}
