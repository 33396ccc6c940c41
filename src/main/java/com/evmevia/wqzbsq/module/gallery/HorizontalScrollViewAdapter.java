/*
 * Builds the item views for a horizontally scrolling gallery and records each item's pixel width,
 * so that scroll offsets can be turned into item positions. The constructor reads the screen size.
 * getView gives each image a quarter of the screen width, stores that width in mWidths, and passes
 * the height, position and width list to the image view along with its image address. The width
 * helpers sum mWidths, so they only count positions that getView has already produced.
 */
package com.evmevia.wqzbsq.module.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.module.Other.ImageViewAvoidBitmapEmpty;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.zgbq.R;

import java.util.ArrayList;
import java.util.List;

public class HorizontalScrollViewAdapter {
    public List<TemplateS2C> mDatas;
    /**
     * One width per position, filled by getView; any slot that getView has not reached yet holds
     * 0.
     */
    public List<Integer> mWidths = new ArrayList<Integer>();
    public List<Bitmap> mBitmapPool = new ArrayList<Bitmap>();
    public int mScreenWidth;

    final int padding = 4;

    private Context mContext;
    private LayoutInflater mInflater;
    int mViewHeight;

    public HorizontalScrollViewAdapter(Context context, List<TemplateS2C> mDatas) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mDatas = mDatas;

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        mScreenWidth = outMetrics.widthPixels;
        // Default height is a quarter of the screen until setViewHeight replaces it.
        mViewHeight = outMetrics.heightPixels/4;

        // The pool starts as eight null slots.
        for (int i=0; i<8; i++){
            mBitmapPool.add(null);
        }
    }

    public void setViewHeight(int viewHeight) {
        // Keeps the height 8 pixels smaller than the value passed in.
        mViewHeight = viewHeight - 8;
    }

    public int getTotalSubviewWidth() {
        int result = 0;
        for(Integer width : mWidths) {
            result += width;
        }
        return result;
    }

    /**
     * Sums the widths of all positions before index, so index must not exceed mWidths.size().
     */
    public int getLeftSubviewWidth(int index) {
        int result = 0;
        for (int i=index-1; i>=0; i--){
            result += mWidths.get(i);
        }
        return result;
    }

    /**
     * Returns a 1-based position. With widths of 270 and x=300, the left search checks the running
     * sum before adding each width and returns 3, since it first reaches 300 at 540. The right
     * search adds first and returns 2. If no sum reaches x, it returns the list size.
     */
    public int SearchViewPosition(int x, boolean searchleftview) {
        int result = 0;
        if (searchleftview) {
            for (int index = 0; index < mWidths.size(); index++) {
                if (result >= x) {
                    return index + 1;
                }
                result += mWidths.get(index);
            }
        }else{
            for (int index = 0; index < mWidths.size(); index++) {
                result += mWidths.get(index);
                if (result >= x) {
                    return index + 1;
                }
            }
        }
        return mWidths.size();
    }

    public int getCount() {
        return mDatas != null ? mDatas.size() : 0;
    }


    public Object getItem(int position) {
        return mDatas.get(position);
    }


    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.gallery_item,
                    parent, false);

            viewHolder.mImg = (ImageViewAvoidBitmapEmpty) convertView.findViewById(R.id.id_index_gallery_item_image);
            // index is set only when the view is first inflated, so a reused view keeps its first
            // position.
            viewHolder.index = position;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(mScreenWidth / 4, ViewGroup.LayoutParams.MATCH_PARENT);
        viewHolder.mImg.setLayoutParams(p);

        // grow the width list so that this position has a slot
        while(mWidths.size() <= position){
            mWidths.add(0);
        }
        mWidths.set(position, mScreenWidth / 4);

        if (mDatas != null) {
            ImageViewAvoidBitmapEmpty mImg = viewHolder.mImg;
            // The modulo wraps positions past the data size back onto the list.
            TemplateS2C item = mDatas.get(position % mDatas.size());
            viewHolder.mImg.setViewHeight(mViewHeight, position, mWidths);
            viewHolder.mImg.seturl(GG.configMgr.getImgServer() + UrlUtil.encodeUrlName(item.TemplateDemoUrl));
        }

        return convertView;
    }

    public Bitmap bitmap1;
    public Bitmap bitmap2;
    public Bitmap bitmap3;
    public Bitmap bitmap4;
    public Bitmap bitmap5;
    public Bitmap bitmap6;
    public Bitmap bitmap7;
    public Bitmap bitmap8;

    public class ViewHolder {
        ImageViewAvoidBitmapEmpty mImg;
        int index;
    }



}
