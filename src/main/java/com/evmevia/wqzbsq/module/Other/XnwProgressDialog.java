/*
 * Translucent, title-less busy dialog showing an optional message beside a looping animated
 * drawable. Both constructors set isModel false before building the UI, so the window is always
 * sized and centred by hand. Its width is eight times async_image_width and its height
 * async_image_height, with top-left gravity plus offsets that centre it. show and isShowing
 * swallow exceptions from the base dialog, isShowing returning false; dismiss stops the animation
 * and prints any failure instead of throwing.
 */
package com.evmevia.wqzbsq.module.Other;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.zgbq.R;

public class XnwProgressDialog extends Dialog {
	private TextView textView1;
	private AnimationDrawable animation;
	private Context context;
	private boolean isModel;
	public XnwProgressDialog(Context context, int id) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		// Must be set before initUi, which reads it to decide whether to size and place the
		// window.
		isModel = false;
		initUi(context.getString(id));
	}

	public XnwProgressDialog(Context context, String message) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		isModel = false;
		initUi(message);
	}
	
	public void setDialogText(String str) {
		try {
			textView1.setText(str);
		} catch (NullPointerException e) {

		}
	}
	public void initUi(String msg) {
		super.setContentView(R.layout.xnw_progress_dialog_layout);
		if (!isModel) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			Window dialogWindow = this.getWindow();
			dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = this.context.getResources().getDimensionPixelOffset(R.dimen.async_image_width)* 8;
			lp.height = this.context.getResources().getDimensionPixelOffset(R.dimen.async_image_height);
			// For example, a 1080 px wide screen and an 800 px dialog give x = 140.
			lp.x = (width-lp.width) / 2;
			lp.y = (height-lp.height) / 2;
			dialogWindow.setAttributes(lp);
			setCanceledOnTouchOutside(true);
		}
		textView1 = (TextView)findViewById(R.id.textView1);
		// A null or empty message hides the text view, leaving only the animation.
		if (msg != null && !"".equals(msg)) {
			textView1.setText(msg);
		} else {
			textView1.setVisibility(View.GONE);
		}
		ImageView imageView = (ImageView) this.findViewById(R.id.imageView1);
		try {
			animation = (AnimationDrawable) this.context.getResources().getDrawable(R.drawable.xnw_progress_dialog);
			imageView.setImageDrawable(animation);
			animation.setCallback(imageView);
			animation.setVisible(true, true);
			// Starting is posted so it runs on a later pass, once the image view is attached;
			// AnimationDrawable.start does not run before that.
			imageView.post(new Starter());
			setCancelable(true);
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean isShowing() {
		try {
			return super.isShowing();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void show() {
		try {
			super.show();
		} catch (Exception e) {

		}
	}
	
	@Override
	public void dismiss() {
		try {
			// The animation is stopped before the dialog closes.
			if (animation.isRunning()) {
				animation.stop();
			}
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class Starter implements Runnable {
		public void run() {
			animation.start();
		}
	}
}
