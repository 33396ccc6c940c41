/*
 * A horizontal strip of template thumbnails for one category. Tapping an item opens a picture
 * viewer, and scrolling moves a progress indicator and updates a "current/total" label.
 * showTemplateListDetail must run first: it stores the list and the indicator id, reveals the
 * section's views, builds the adapter and passes it to initDatas. onScrolling then places the
 * indicator and asks the adapter which position is visible, and handleStop hides the label. The
 * Context passed to the constructor must be an Activity, because every view lookup casts it to
 * one.
 */
package com.evmevia.zgbq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.module.Other.PicturesActivity;
import com.evmevia.wqzbsq.module.Other.PicturesV2Activity;
import com.evmevia.wqzbsq.module.gallery.HorizontalScrollViewAdapter;
import com.evmevia.wqzbsq.module.gallery.NewHorizontalScrollView;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.wqzbsq.utils.UrlUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GalleryHorizontalScrollView extends NewHorizontalScrollView{

	public GalleryHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
	}

	final boolean define_debug=true;
	private Context mContext=null;
	private List<TemplateS2C> currentList=null;
	TextView mPositionTextView;
	/**
	 * Must be called before the first scroll, because onScrolling and handleStop use
	 * mPositionTextView directly.
	 */
	public void setPositionTextView(TextView view) {
		mPositionTextView=view;
	}
    GalleryHorizontalScrollView mHorizontalScrollView=null;
    int mProgressId=0;
	/**
	 * The int arguments are view ids looked up in the hosting Activity: llresid and dividerresid
	 * are shown, rlprogressresid is hidden, tvresid receives typeName, and progressresid is kept
	 * for onScrolling.
	 */
	public void showTemplateListDetail(int index1, int llresid, int tvresid,int progressresid,int rlprogressresid,int dividerresid,final String typeName, final List<TemplateS2C> templateS2CList) {
		currentList=templateS2CList;
		mProgressId=progressresid;
		((Activity) mContext).findViewById(llresid).setVisibility(View.VISIBLE);		
		((Activity) mContext).findViewById(dividerresid).setVisibility(View.VISIBLE);		
		((Activity) mContext).findViewById(rlprogressresid).setVisibility(View.GONE);		
		final TextView tvType= (TextView) ((Activity) mContext).findViewById(tvresid);		
		tvType.setText(typeName);		
		mHorizontalScrollView=this;
        mAdapter = new HorizontalScrollViewAdapter(mContext, currentList);
        // The adapter gets the view's current height, which is 0 if this runs before the view has
        // been laid out.
        mAdapter.setViewHeight(mHorizontalScrollView.getHeight());
        //设置滚动回调函数
        mHorizontalScrollView
                .setCurrentImageChangeListener(new CurrentImageChangeListener() {
                    @Override
                    public void onCurrentImgChanged(int position, View viewIndicator) {
                    }
                });
        //设置选中的回调函数，单击
        mHorizontalScrollView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                    	// The click position wraps modulo the list size: with 5 items, position 7
                    	// selects item 2. An empty list makes the modulo throw
                    	// ArithmeticException.
                    	TemplateS2C data=templateS2CList.get(position%templateS2CList.size());
        				Intent myIntent = new Intent(mContext, PicturesV2Activity.class);
        				myIntent.putExtra("TemplateS2C", data);
        				myIntent.putExtra("TypeName", typeName);
        				// The viewer receives the URL list and the whole data list in the same
        				// order, plus the raw position, so it can page through all items; the
        				// result comes back to the Activity under REQUEST_CODE_PICTURES.
        				myIntent.putExtra("urls",getImageURLs());
        				myIntent.putExtra("dataList", (Serializable) templateS2CList);
        				myIntent.putExtra("currentPosition", position);
        				((Activity) mContext).startActivityForResult(myIntent, PicturesActivity.REQUEST_CODE_PICTURES);			
                    }
                });
        mHorizontalScrollView.initDatas(mAdapter);
	}
	@Override
	protected void onScrolling(int scrollX, int width, boolean left) {
		//scrollX 当前偏移量
		//width 内容总宽度
		if (width<=getWidth()) {
		    ((Activity) mContext).findViewById(mProgressId).setVisibility(View.INVISIBLE);		
		}
		else if (width-getWidth()<scrollX){
		    ((Activity) mContext).findViewById(mProgressId).setVisibility(View.INVISIBLE);					
		}
		else{
			int tt=(getWidth()*scrollX/(width-getWidth()));
    		final View view= ((Activity) mContext).findViewById(mProgressId);		
			final RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams)view.getLayoutParams();
			int indicatorWidth=p.width;
			// The scroll fraction is mapped onto the free track space. With a view 1000 wide,
			// content 3000 and an indicator 200 wide, scrollX 1000 gives (1000-200)*1000/2000 =
			// 400 as the left margin.
			int margin=(getWidth()-indicatorWidth)*scrollX/(width-getWidth());
			p.setMargins(margin, p.topMargin,p.rightMargin, p.bottomMargin);
	        view.setLayoutParams(p);
		    view.setVisibility(View.VISIBLE);
		}
		Log.d("onScrolling", "scrollX="+scrollX+"width="+width);
		int currentposition=0;
		// When left is true the lookup uses the right edge (scrollX plus the adapter's
		// mScreenWidth) with false; otherwise it uses the left edge with true. Either way the
		// label reads position/count, such as 3/12.
		if (left) {
			currentposition=mAdapter.SearchViewPosition(scrollX+mAdapter.mScreenWidth, false);
			mPositionTextView.setText((currentposition)+"/"+mAdapter.getCount());
		} else {
			currentposition=mAdapter.SearchViewPosition(scrollX, true);					
			mPositionTextView.setText((currentposition)+"/"+mAdapter.getCount());
		}
		mPositionTextView.setVisibility(VISIBLE);
	}
	@Override
	protected void handleStop(View v) {
		mPositionTextView.setVisibility(INVISIBLE);
	}
	/**
	 * Builds one URL per item in currentList order: the image server prefix plus the encoded
	 * TemplateDemoUrl. This keeps index i aligned with the dataList extra.
	 */
	private ArrayList<String> getImageURLs() {
		ArrayList<String> result=new ArrayList<String>();
		for (int i = 0; i < currentList.size(); i++) {
			TemplateS2C data=currentList.get(i);
        	String url=UrlUtil.encodeUrlName(data.TemplateDemoUrl);
			result.add(GG.configMgr.getImgServer()+url);
		}
		return result;
	}
}
