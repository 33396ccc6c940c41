/*
 * Full-screen focusable popup for typing the caption of an image. Each keystroke in the EditText
 * is mirrored into a TextViewEx preview over a snapshot of the image, and the preview shrinks as
 * the text grows. One instance is kept per activity. The caller sets the font scale and bitmap,
 * then showAtLocation sizes the preview font, shows the window and raises the keyboard.
 * notifyKeyboardHeight resizes the image to full screen width at the bitmap's aspect ratio.
 * Tapping any of three views or the field losing focus dismisses, which also hides the keyboard;
 * getResult returns the typed text.
 */
package com.evmevia.wqzbsq.module.Other;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.evmevia.zgbq.R;

import uk.co.senab.photoview.TextViewEx;

public class myPopupEditor extends PopupWindow implements View.OnClickListener{

	private static myPopupEditor popup_menu_instance = null;
	private Activity mActivity;
	private View mContView;
	private TextViewEx tv_editor;
	private EditText et_editor;
	public boolean firstShow = true;
	private float bottomheight = 0;
	/**
	 * Height that keeps the bitmap's aspect ratio at full screen width; computed in
	 * setCurrentBitmap and applied in notifyKeyboardHeight.
	 */
	private int imageviewheight = 0;
	/**
	 * Multiplied by 26 to give the preview text size; set from the image view's zoom scale.
	 */
	private float fontscale = 80;
	
	private myPopupEditor( Activity activity, View contentView)
	{
		super( contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		mActivity = activity;
		mContView = contentView;
		tv_editor = (TextViewEx) mContView.findViewById(R.id.tv_editor);
		mContView.findViewById(R.id.popup_product).setOnClickListener(this);
		mContView.findViewById(R.id.linetop).setOnClickListener(this);
		mContView.findViewById(R.id.btn_edit_finish).setOnClickListener(this);
		et_editor = (EditText) mContView.findViewById(R.id.et_editor);
		et_editor.addTextChangedListener( mTextWatcher );
		et_editor.setOnFocusChangeListener( new View.OnFocusChangeListener() {
	        

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// losing focus closes the editor
				if ( !(et_editor.hasFocus()) ){
					mContView.findViewById(R.id.popup_product).performClick();
				}
			}
	    }
		); 	
	}

    TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;
		private int editStart;
		private int editEnd;
		// Copies every change into the preview as it happens.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
			tv_editor.setText(s);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void afterTextChanged(Editable s) {
			// shrink the preview text when it needs more than three lines
			int lines = tv_editor.CalculateLines( s.toString() );
			// The preview is scaled down only above three lines. For example, 5 lines gives a
			// scale of 0.6; three lines or fewer restore the full scale.
			if (lines > 3)
				tv_editor.setScale( 3.0f / lines );
			else
				tv_editor.setScale( 1.0f );
		}
	};
	
	public synchronized static myPopupEditor getInstance( Activity parent, View v )
	{
		// Same per-activity reuse as the other popups; firstShow is reset only when a new instance
		// is built.
		if (null == popup_menu_instance || !popup_menu_instance.mActivity.equals(parent))
		{
			popup_menu_instance = new myPopupEditor(parent, v);
			popup_menu_instance.firstShow = true;
		}
		return popup_menu_instance;
	}

	public void setCurrentBitmap(Bitmap currentBitmap )
	{
		// bitmap
		ImageView iv = (ImageView) mContView.findViewById(R.id.imageView1 );
		iv.setImageBitmap(currentBitmap);
		WindowManager wm = (WindowManager) mActivity
				.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics outMetrics = new DisplayMetrics(); 
		wm.getDefaultDisplay().getMetrics(outMetrics); 
		int screenWidth = outMetrics.widthPixels; 

		int bmw = currentBitmap.getWidth();
		int bmh = currentBitmap.getHeight();
		
		// Integer arithmetic; a 1080 px wide screen and an 800 by 600 bitmap give 810.
		imageviewheight = screenWidth * bmh / bmw;
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.popup_product: 
		case R.id.linetop:
		case R.id.btn_edit_finish:
			dismiss();
		break;
		}
		
	}
	@Override
	public void dismiss() {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the window closes.
		if ( imm != null && imm.isActive()) {
			imm.hideSoftInputFromWindow( et_editor.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		super.dismiss();
	}
	
	String getResult(){
		return et_editor.getText().toString();
	}
	public void showAtLocation (View parent, int gravity, int x, int y)
	{
		mContView.findViewById(R.id.popup_product).setVisibility(View.VISIBLE);
		// For example, a scale of 1.5 gives a size of 39.
		tv_editor.setTextSize( fontscale *26);
		super.showAtLocation(parent, gravity, x, y);
		popupInputMethodWindow();
		Log.d("debug", "showAtLocation");
	}
	/**
	 * Posted with zero delay so focus and the keyboard request run after the popup window has been
	 * shown.
	 */
	private void popupInputMethodWindow() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				et_editor.setFocusable( true );
				et_editor.setFocusableInTouchMode( true );
				et_editor.requestFocus();
				et_editor.findFocus();
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput( et_editor,
						0);
				Log.d("debug", "popupInputMethodWindow");
			}
		}, 0);
	}
	
	public void setEditText( String strText)
	{
		et_editor.setText(strText);
	}
	
	public void notifyKeyboardHeight (final int height) 
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				bottomheight = height;
					WindowManager wm =  (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
					 
					DisplayMetrics outMetrics = new DisplayMetrics(); 
					wm.getDefaultDisplay().getMetrics(outMetrics); 
					int screenWidth = outMetrics.widthPixels; 
					
					
					RelativeLayout.LayoutParams  p = new RelativeLayout.LayoutParams(screenWidth,imageviewheight);
					ImageView iv = (ImageView) mContView.findViewById(R.id.imageView1 );
					// New layout params apply on the next layout pass, so the width and height
					// logged below still reflect the previous layout.
					iv.setLayoutParams(p);
					
					int w = iv.getWidth();
					int h = iv.getHeight();

		            Log.d("notifyKeyboardHeight", "w="+ w +
                             "h=" + h );
					Log.d("debug", "notifyKeyboardHeight");
			}
		}, 0);
	}
	
	public void setFontScale( float fScale )
	{
		fontscale = fScale;
	}
	
}
