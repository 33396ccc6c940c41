/*
 * Runs the same editing screen on a local picture file named by the "path" extra instead of a
 * downloaded template, so the template download and the text-free template display are turned off.
 * displayImage decodes the file scaled down to fit the view, and cancelling reloads the file at
 * full size. Saved pictures are named from the time the screen opened and the time text was last
 * applied.
 */
package com.evmevia.wqzbsq.module.Other;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.wqzbsq.utils.Utils;
import com.evmevia.zgbq.R;

import java.io.File;

import uk.co.senab.photoview.ImageViewWithText;

public class PhotoListV4Activity extends PhotoListV3Activity implements ImageViewWithText.OnImageViewWithTextEventListener, View.OnLayoutChangeListener   {
	String mLocalPath;
	long mOpenTime = 4567L;
	@Override
	protected boolean DecideSign(){	return true; }
	@Override
	protected void preDownImage(){
		//不需要下载空模板
	}
	@Override
	protected void displayNotextImage(){
	}
	// 设置标题
	@Override
	protected void setTitle(Intent inIntent) {
		((TextView) findViewById(R.id.topbar_title)).setText("制作");
		// Overwrites the 4567 default with the moment the intent was read.
		mLocalPath = inIntent.getStringExtra("path");
		mOpenTime  = System.currentTimeMillis();
		String typename = inIntent.getStringExtra("TypeName");
		if(typename.equalsIgnoreCase("album")||typename.equalsIgnoreCase("camera"))
		{
			// For album or camera sources only, the root layout goes fullscreen when the device
			// model name starts with the seven-character prefix checked here. The length test
			// keeps substring within bounds.
			if(android.os.Build.MODEL.length()>=7&&android.os.Build.MODEL.substring(0,7).equalsIgnoreCase("Coolpad"))
			{
				((LinearLayout)findViewById(R.id.activity_photo_list)).setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		}
	}

	@Override
	protected void displayImage(boolean isSample) {	
		Bitmap _bitmap = null;
		String url = null;
		if(dragImageView!=null){
			_bitmap = decodePicForImageView(dragImageView, new File(mLocalPath));
			url = mLocalPath;
			dragImageView.setImageBitmap(_bitmap);
			// Without needSign the decoded picture always becomes modifiedImage. With needSign,
			// that happens only when isSample is false, and the buttons then switch to the single
			// action button, because switchbuttonstatus receives false.
			if(!needSign){modifiedImage = _bitmap;modifiedImageURL = url;	}
			if(needSign &&!isSample){modifiedImage = _bitmap;modifiedImageURL = url;	}
			if(needSign &&!isSample){switchbuttonstatus(isSample);}
		}
	}
	private Bitmap decodePicForImageView(ImageView imageView,File file) {        
		//最好要获取当前的ImageView的高宽
		int imageViewWidth = imageView.getWidth();
		int imageViewHeight = imageView.getHeight();
		// A size under 100 px is treated as not yet laid out. The width then falls back to the
		// display width, and the height to the visible frame height minus 224 dp.
		if(imageViewWidth<100)
		{
			imageViewWidth = getWindowManager().getDefaultDisplay().getWidth();
		}
		if(imageViewHeight<100)
		{
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			imageViewHeight = frame.height() - (int)Utils.convertDip2Pixels(this, 224);
		}
		
		//获取当前图片的高宽
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the picture's dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int bitmapWidth = options.outWidth;
		int bitmapHeight = options.outHeight;
		//计算比例，也就是缩放大小 imageViewWidth/bitmapWidth与imageViewHeight/bitmapHeight哪个小就取哪个，否则图片就会放不下
		int widthRatio = bitmapWidth / imageViewWidth;
		int heightRatio = bitmapHeight / imageViewHeight;
		int scaleFactor = heightRatio > widthRatio ? heightRatio:widthRatio;
		options.inSampleSize = scaleFactor;
		options.inPurgeable = true;
		options.inJustDecodeBounds = false;

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		} catch (Exception e) {e.printStackTrace();}
		return bitmap;
	}
	@Override
	protected void statistic(){
		Log.d("statistic()","1顶顶顶顶");
	}
	@Override
	protected void saveImageToGallery (Context context, Bitmap bmp){
		// For example, an open time of 1000 and an action time of 2000 give "1000_2000_.jpg". The
		// toast appears whatever the save returns.
		String fileName = mOpenTime+"_"+mActionTime+"_.jpg";
		BitmapUtil.saveImageToGallery(context, bmp,fileName);
		Toast.makeText(this, "已保存至相册！", Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void restoreImageView(){
		dragImageView.setMode(ImageViewWithText.MODE_SILENCE);
		dragImageView.restore();
		dragImageView.SetModified(false);
		switchbuttonstatus(true);
		modifiedImage = null;
		// Unlike displayImage, cancelling decodes the file without any sampling.
		Bitmap _bitmap = BitmapFactory.decodeFile(mLocalPath, null);
		String url = mLocalPath;
		if(dragImageView!=null){dragImageView.setImageBitmap(_bitmap);}
	}
}
