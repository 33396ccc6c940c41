/*
 * Small 80 by 88 dp popup offering save and share, kept as one instance per activity. A tap
 * records the choice in mSelectindex and closes the popup, so the value can be read after
 * dismissal: -1 means nothing chosen, 0 share, 1 save.
 */
package com.evmevia.wqzbsq.module.Other;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.evmevia.zgbq.R;

public class myDropdownMenu extends PopupWindow implements View.OnClickListener{

	private static myDropdownMenu popup_menu_instance = null;
	private Activity mActivity;
	private View mContView;
	public int mSelectindex = -1;
	
	private myDropdownMenu( Activity activity, View contentView)
	{
		super( contentView, dip2px(activity, 80),dip2px(activity, 88));
		mActivity = activity;
		mContView = contentView;
		mContView.findViewById(R.id.popup_save).setOnClickListener(this);
		mContView.findViewById(R.id.dropdown_share).setOnClickListener(this);		
	}
	
	public synchronized static myDropdownMenu getInstance( Activity parent, View v )
	{
		// A new instance is built only when none exists or the activity differs; for the same
		// activity the first content view is reused and v is ignored.
		if (null == popup_menu_instance || !popup_menu_instance.mActivity.equals(parent))
		{
			popup_menu_instance = new myDropdownMenu(parent, v);
		}
		// Reset on every request so a dismissal without a tap reads as -1.
		popup_menu_instance.mSelectindex = -1;
		return popup_menu_instance;
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.popup_save: 
			mSelectindex = 1;
			dismiss();
		break;
		case R.id.dropdown_share: 
			mSelectindex = 0;
			dismiss();
		break;
		}
		
	}
	private static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel; at density 2.0, 80 dp gives 160.5 and becomes 160.
		return (int) (dpValue * scale + 0.5f);
	}
}
