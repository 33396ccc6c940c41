/*
 * Full-screen focusable popup menu with up to five entries, kept as one instance per activity.
 * Each entry is wired only if the inflated layout contains it. A tap records a code in
 * mSelectindex and closes the popup: 0 for product view or cancel, 1 save, 2 album, 3 camera. The
 * code is reset to 0 on each getInstance, so a dismissal without a tap reads the same as cancel.
 */
package com.evmevia.wqzbsq.module.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evmevia.zgbq.R;

public class myPopupMenu extends PopupWindow implements View.OnClickListener{

	private static myPopupMenu popup_menu_instance = null;
	private Activity mActivity;
	private View mContView;
	public int mSelectindex = 0;
	
	private myPopupMenu( Activity activity, View contentView)
	{
		super( contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true );
		mActivity = activity;
		mContView = contentView;
		View v = null;
		// Layouts may omit entries, so each lookup is checked before a listener is attached.
		v = mContView.findViewById(R.id.popup_save);
		if (null != v)
			v.setOnClickListener(this);
		
   		v = mContView.findViewById(R.id.popup_cancel);
		if (null != v)
			v.setOnClickListener(this);
		
		v = mContView.findViewById(R.id.popup_product_view);
		if (null != v)
			v.setOnClickListener(this);
		
		v = mContView.findViewById(R.id.popup_album);
		if (null != v)
			v.setOnClickListener(this);
		
		v = mContView.findViewById(R.id.popup_camera);
		if (null != v)
			v.setOnClickListener(this);
	}
	
	public synchronized static myPopupMenu getInstance( Activity parent, View v )
	{
		// A new instance is built only when none exists or the activity differs; otherwise v is
		// ignored.
		if (null == popup_menu_instance || !popup_menu_instance.mActivity.equals(parent))
		{
			popup_menu_instance = new myPopupMenu(parent, v);
		}
		popup_menu_instance.mSelectindex = 0;
		return popup_menu_instance;
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.popup_product_view: 
			mSelectindex = 0;
			dismiss();
		break;
		case R.id.popup_save: 
			mSelectindex = 1;
			dismiss();
		break;
		case R.id.popup_camera: 
			mSelectindex = 3;
			dismiss();
		break;
		case R.id.popup_album: 
			mSelectindex = 2;
			dismiss();
		break;
		case R.id.popup_cancel: 
			mSelectindex = 0;
			dismiss();
		break;
		}
		
	}
	
	public void showAtLocation (View parent, int gravity, int x, int y)
	{
		// The content view must contain popup_product, which is made visible before every show.
		mContView.findViewById(R.id.popup_product).setVisibility(View.VISIBLE);
		super.showAtLocation(parent, gravity, x, y);
	}
}
