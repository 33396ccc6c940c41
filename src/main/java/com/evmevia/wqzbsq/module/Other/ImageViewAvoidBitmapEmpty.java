/*
 * ImageView that recovers when drawing fails: onDraw catches the exception, clears the bitmap and
 * requests the image again from GG.loaderMgr using the URL last passed to seturl. When the bitmap
 * arrives, the view is sized to the height given to setViewHeight with the bitmap's aspect ratio,
 * padded, and the resulting width is stored at mPosition in the shared mWidths list. setViewHeight
 * therefore has to be called before seturl.
 */
package com.evmevia.wqzbsq.module.Other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.interfaces.ImageCallback2;

import java.util.List;

/**
 * 绘制出现异常时清空并重新加载图片的ImageView
 */
public class ImageViewAvoidBitmapEmpty extends ImageView {
    //图片的外边距
    final int padding = 4;
    //记录目标View的高度
    int mViewHeight;
    //记录位置
    int mPosition;
    //记录图片加载路径
    String mstrUrl;
    //记录View的宽度，加载完成后设置
    List<Integer> mWidths = null;

    public ImageViewAvoidBitmapEmpty(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            ResetBitmap(true);
        }
    }

    /**
     * Does nothing when load is false.
     */
    public void ResetBitmap(boolean load) {
        if (load) {
            setImageBitmap(null);//先清空再加载
            if (load)
                loadbitmap();
        }
    }

    public void seturl(String url) {
        mstrUrl = url;
        loadbitmap();
    }

    //设置目标的高度
    public void setViewHeight(int viewHeight, int position, List<Integer> widths) {
        mViewHeight = viewHeight;
        mWidths = widths;
        mPosition = position;
    }

    private void loadbitmap() {
        GG.loaderMgr.loadImageByHttpByScale(mstrUrl, new ImageCallback2() {
            @Override
            public void imageLoaded(Bitmap bitmap, Object obj) {
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                    int bmw = bitmap.getWidth(), bmh = bitmap.getHeight();
                    // Width follows the bitmap's aspect ratio with integer division. For example,
                    // a 400x200 bitmap with mViewHeight 100 gives 100*400/200 = 200 pixels.
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(mViewHeight * bmw / bmh, mViewHeight);
                    ImageViewAvoidBitmapEmpty.this.setPadding(padding, padding, padding, padding);
                    setLayoutParams(p);
                    ImageViewAvoidBitmapEmpty.this.setLayoutParams(p);
                    //记录对应位置View的宽度
                    while (mWidths.size() <= mPosition)
                        mWidths.add(0);
                    // The list is first padded with zeros up to mPosition so set never goes out of
                    // range. For example, an empty list with position 2 becomes [0,0,0] before
                    // index 2 is overwritten.
                    mWidths.set(mPosition, mViewHeight * bmw / bmh);
                }
            }
        }, 1, null);
    }
}
