/*
 * Loads images through the Fresco pipeline and hands decoded Bitmaps to ImageCallback2 on the
 * thread that built the loader. setSubscribe starts a fetch and delivers each result Bitmap, or
 * null on failure, on the httpImageExecutorService thread. loadByScale copies that Bitmap, while
 * load instead re-reads the downloaded file from Fresco's disk cache via setImageByMaxSize,
 * shrinking it by a power-of-two sample size. Every callback is posted through the shared Handler,
 * so the loader must be constructed on a thread with a Looper, such as the main thread.
 */
package com.evmevia.wqzbsq.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.evmevia.wqzbsq.components.fresco.FrescoUtil;
import com.evmevia.wqzbsq.interfaces.ICallbackResult;
import com.evmevia.wqzbsq.interfaces.IImageLoader;
import com.evmevia.wqzbsq.interfaces.ImageCallback;
import com.evmevia.wqzbsq.interfaces.ImageCallback2;
import com.evmevia.wqzbsq.interfaces.ImageCallback3;
import com.evmevia.wqzbsq.manager.ExecutorServiceManager;
import com.evmevia.wqzbsq.utils.TLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FrescoImageLoader implements IImageLoader {
	private Context context;
	/**
	 * new Handler() binds to the constructing thread's Looper, and every imageLoaded call in this
	 * class runs there.
	 */
	private final Handler handler = new Handler();
	
	public FrescoImageLoader(Context context) {
		this.context = context;
	}
	
	@Override
	public void loadByScale(String imageUrl, ImageCallback3 callback,
			int scale, Object data) {
		
	}
	
	/**
	 * A copy of the pipeline result is passed on, since the pipeline may recycle its own bitmap once
	 * its reference is closed; on failure both arguments to imageLoaded are null.
	 */
	@Override
	public void loadByScale(String imageUrl, final ImageCallback2 callback,
			final int scale, final Object obj) {
		
		final Uri uri = Uri.parse(imageUrl);
		try {
			// Runs on the executor thread inside setSubscribe's try block, before the pipeline
			// reference is closed.
			ICallbackResult callbackResult = new ICallbackResult() {
				@Override
				public void OnBackResult(Object result) {
					if (result == null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.imageLoaded(null, null);
							}
						});
					} else {
						final Bitmap bitmap = ((Bitmap) result).copy(((Bitmap) result).getConfig(), false);
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.imageLoaded(bitmap, obj);
							}
						});
					}
				}
			};
			// Fresco can report progressive scans as separate results, so imageLoaded may fire
			// more than once for one request.
			setSubscribe(callbackResult, uri);
		} catch (Exception e) {
			TLog.postCatchedException(e, "FrescoImageLoader-loadByScale error: "+imageUrl);
		}
	}
	
	/**
	 * 根据比例取得缓存中的图片
	 */
	private boolean setImageByScale(Uri uri, final ImageCallback2 callback, int scale, Object obj){
		// Returns true only when the file decoded to a non-null Bitmap; the callback is posted
		// even when decoding gives null, and not at all when the image isn't reported downloaded
		// or its bounds aren't positive.
		boolean isOk = false;
		if (FrescoUtil.isImageDownloaded(uri)) {
			File cacheFile = FrescoUtil.getCachedImageOnDisk(uri);
			BitmapFactory.Options option = new BitmapFactory.Options();
			// The bounds-only pass reads width and height without allocating pixels, so files that
			// don't decode as images are rejected cheaply.
			option.inJustDecodeBounds = true;
			if (cacheFile == null || !cacheFile.exists()) {
				TLog.postCatchedException(null, "loadImageByScale:"+uri.toString()+" --- file not exists in cache.");
				return false;
			}
			
			try {
				FileInputStream in = new FileInputStream(cacheFile);
				BitmapFactory.decodeStream(in, null, option);
				in.close();
				final int width_tmp = option.outWidth;
				final int height_tmp = option.outHeight;
				if (width_tmp > 0 && height_tmp > 0) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// For example, scale 4 on a 1000x800 image decodes to about 250x200.
					opt.inSampleSize = scale;
					in = new FileInputStream(cacheFile);
					final Bitmap scaledBitmap = BitmapFactory.decodeStream(in, null, opt);
					in.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.imageLoaded(scaledBitmap, obj);
						}
					});
					if (scaledBitmap == null) {
						TLog.postCatchedException(null, "loadImageByScale:"+uri.toString()+" not ");
					}else{
						isOk = true;
					}
				}
			} catch (IOException e) {
				TLog.postCatchedException(e,"loadImageByScale:"+uri.toString() +" --- FileNotFoundException.");
				
			}
		}
		return isOk;
	}
	
	/**
	 * 取得指定图片
	 * @param maxSize 图片长宽的最大值
	 */
	@Override
	public void load(final String imageUrl, final ImageCallback2 callback,
			final int maxSize, final Object data) {
		final Uri uri = Uri.parse(imageUrl);
		// Tries Fresco's disk cache first; false means nothing usable came from it, though a null
		// Bitmap may already have been posted.
		boolean isImageDownloaded = setImageByMaxSize(uri, callback, maxSize, data);
		if (!isImageDownloaded) {
			// 本地没有，从网上下载
			try {
				ICallbackResult callbackResult = new ICallbackResult() {
					@Override
					public void OnBackResult(Object obj) {
						// Ignores the decoded Bitmap and re-reads the disk cache; on fetch failure
						// obj is null and this same retry runs, and if the file is still not
						// reported downloaded the callback is never called.
						setImageByMaxSize(uri, callback, maxSize, data);
					}
				};
				setSubscribe(callbackResult, uri);
			} catch (Exception e) {
				TLog.postCatchedException(e, "FrescoImageLoader-load error: "+imageUrl);
			}
		}
	}
	
	@Override
	public void load(String imageUrl, ImageCallback callback, Object data) {
		
	}
	
	@Override
	public void loadNew(String imageUrl, ImageCallback callback, Object data) {
		
	}
	
	@Override
	public void loadOptimize(String imageUrl, ImageCallback callback,
			Object data) {
	
	}
	
	@Override
	public void clearCacheImages() {
		
	}
	
	@Override
	public float getCacheSize() {
		return 0;
	}
	
	/**
	 * Subscriber callbacks run on httpImageExecutorService, not the UI thread, and OnBackResult
	 * receives the pipeline's own Bitmap, valid only until the reference is closed right after it
	 * returns.
	 */
	private void setSubscribe(final ICallbackResult callbackResult, final Uri uri) {
		DataSubscriber dataSubscriber =
				new BaseDataSubscriber<CloseableReference<CloseableBitmap>>() {
			@Override
			public void onNewResultImpl(
					DataSource<CloseableReference<CloseableBitmap>> dataSource) {
				// Intermediate progressive results are still delivered, only logged.
				if (!dataSource.isFinished()) {
					TLog.error("Not yet finished - this is just another progressive scan.");
				}
				// getResult can be null; then OnBackResult is not called for this event.
				CloseableReference<CloseableBitmap> imageReference = dataSource.getResult();
				if (imageReference != null) {
					try {
						CloseableBitmap image = imageReference.get();
						Bitmap bmp = image.getUnderlyingBitmap();
						callbackResult.OnBackResult(bmp);
					} finally {
						// Closing releases the pipeline's hold on the bitmap, so OnBackResult must
						// copy anything it keeps past this point.
						imageReference.close();
					}
				}
			}
			
			@Override
			public void onFailureImpl(
					DataSource dataSource) {
				TLog.postCatchedException(dataSource.getFailureCause(),"loadByScale---DataSubscriber failed.");
				// Failure reaches the consumer as a null result.
				callbackResult.OnBackResult(null);
			}
		};
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();
		DataSource<CloseableReference<CloseableImage>>
				dataSource = imagePipeline.fetchDecodedImage(imageRequest, context);
		
		dataSource.subscribe(dataSubscriber, ExecutorServiceManager.getInstance().httpImageExecutorService);
	}
	
	/**
	 * Halves the sides until both are strictly below maxSize, decodes the disk-cached file at that
	 * sample size and posts the Bitmap, even a null one; returns true only for a non-null Bitmap.
	 * maxSize must be positive: with 0 or less the halved sizes reach 0 and the loop never exits.
	 */
	public boolean setImageByMaxSize(final Uri uri, final ImageCallback2 callback, final int maxSize, final Object obj) {
		boolean isOk = false;
		if (FrescoUtil.isImageDownloaded(uri)) {
			File cacheFile = FrescoUtil.getCachedImageOnDisk(uri);
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			if (cacheFile == null || !cacheFile.exists()) {
				TLog.postCatchedException(null, "loadImageByScale:"+uri.toString()+" --- file not exists in cache.");
				return false;
			}
			
			try {
				FileInputStream in = new FileInputStream(cacheFile);
				BitmapFactory.decodeStream(in, null, option);
				in.close();
				int width_tmp = option.outWidth;
				int height_tmp = option.outHeight;
				int scale = 1;
				if (width_tmp > 0 && height_tmp > 0) {
					// Example with maxSize 500 and a 1200x900 image: 600x450 at scale 2 still has
					// 600 not below 500, so 300x225 at scale 4 ends the loop and inSampleSize is
					// 4. A side equal to maxSize still halves.
					while (true) {
						if (width_tmp < maxSize && height_tmp < maxSize) {
							break;
						}
						width_tmp /= 2;
						height_tmp /= 2;
						scale *= 2;
					}
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize = scale;
					in = new FileInputStream(cacheFile);
					final Bitmap scaledBitmap = BitmapFactory.decodeStream(in, null, opt);
					in.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.imageLoaded(scaledBitmap, obj);
						}
					});
					if (scaledBitmap == null) {
						TLog.postCatchedException(null, "loadImageByScale:"+uri.toString()+" not ");
					}else{
						isOk = true;
					}
				}
			} catch (IOException e) {
				TLog.postCatchedException(e,"loadImageByScale:"+uri.toString() +" --- FileNotFoundException.");
				
			}
		}
		return isOk;
	}
}
