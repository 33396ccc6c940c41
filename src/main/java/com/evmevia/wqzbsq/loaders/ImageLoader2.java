/*
 * Loads images by URL on a shared background executor and hands each result to a callback on the
 * thread that built the loader. Each fetch path checks its cache under an id derived from the URL,
 * then a local file from FileCache, and only then downloads the URL into that file and decodes it.
 * The two Bitmap paths share one per-instance cache and differ in how they pick the sample size.
 * The file path uses a static cache shared by all instances and returns the downloaded file
 * itself. Construct on a thread with a Looper, since the Handler binds to it.
 */
package com.evmevia.wqzbsq.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.evmevia.wqzbsq.interfaces.IImageFileCache2;
import com.evmevia.wqzbsq.interfaces.IImageFileCache3;
import com.evmevia.wqzbsq.interfaces.IImageLoader;
import com.evmevia.wqzbsq.interfaces.ImageCallback;
import com.evmevia.wqzbsq.interfaces.ImageCallback2;
import com.evmevia.wqzbsq.interfaces.ImageCallback3;
import com.evmevia.wqzbsq.manager.ExecutorServiceManager;
import com.evmevia.wqzbsq.utils.TLog;
import com.evmevia.wqzbsq.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader2 implements IImageLoader{
	
	/**
	 * Static, so every ImageLoader2 shares these file entries; ClearCache empties it without
	 * needing an instance.
	 */
	private final static IImageFileCache3 imageFileCache3 = new ImageFileCache3();
	/**
	 * Per-instance cache for both Bitmap paths, kept apart by the id suffixes "maxSize" and
	 * "scale".
	 */
	private final IImageFileCache2 imageFileCache = new ImageFileCache2();
 
	private FileCache fileCache;
	
	private Context context;
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so all callbacks run on
	 * that thread, usually the UI thread.
	 */
	private final Handler handler = new Handler();

	final int REQUIRED_SIZE = 70;

	public ImageLoader2(Context context) {
		this.context = context;
		fileCache = new FileCache(context);
	}

	@Override
	public void load(String imageUrl, ImageCallback callback , Object obj) {
		
	}
	
	/**
	 * 按缩放比例加载图片
	 */
	@Override
	public void loadByScale(final String imageUrl,
			final ImageCallback2 callback, final int scale, final Object obj) {
		// Network and decoding run off the calling thread. A failed fetch reaches the callback as
		// a null Bitmap, but an exception escaping getBitmapByScale skips the callback entirely.
		ExecutorServiceManager.getInstance().httpImageExecutorService
		.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap bitmap = getBitmapByScale(imageUrl, scale);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.imageLoaded(bitmap, obj);
						}
					});
				} catch (Exception e) {
					TLog.postCatchedException(e, "");
				}
			}
		});		
	}
	
	
	@Override
	public void loadByScale(final String imageUrl,
			final ImageCallback3 callback, final int scale, final Object obj) {
		// Same flow as the Bitmap variant, but the callback receives the File from
		// getBitmapFileByHeight, or null on failure.
		ExecutorServiceManager.getInstance().httpImageExecutorService
		.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final File file = getBitmapFileByHeight(imageUrl, scale);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.imageLoaded(file, obj);
						}
					});
				} catch (Exception e) {
					TLog.postCatchedException(e, "");
				}
			}
		});		
	}
	
	
	
	@Override
	public void load(final String imageUrl, final ImageCallback2 callback, final int maxkb , final Object obj) {
		// Here maxkb is passed to decodeFile, which compares it with pixel dimensions, not
		// kilobytes.
		ExecutorServiceManager.getInstance().httpImageExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				try{
					final Bitmap bitmap = getBitmap(imageUrl, maxkb);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.imageLoaded(bitmap, obj);
						}
					});
				}catch(Exception e){
					TLog.postCatchedException(e, "");
				}
			}
		});		

	}
	
	private Bitmap getBitmap(String url, int maxkb) {
		// The suffix keeps this entry separate from getBitmapByScale's entry for the same URL, so
		// each path caches its own decoded size.
		String id = url + "maxSize";
		// from SD cache
		if (imageFileCache.contain(id)) {
			Bitmap b = imageFileCache.get(id);
			// An id that is present but yields null is dropped so it is not hit again, and the
			// code falls through to the file and network.
			if (b != null)
				return b;
			else {
				//为空要从文件缓存里清除
				imageFileCache.remove(id);
			}
		}
		// from web
		File f = fileCache.getFile(id);
		// A missing file is created empty so the download has a target; an existing file is
		// decoded first, and only a failed decode leads to re-downloading.
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				TLog.postCatchedException(e, "file Id:" + id);
			}
		}else{
			Bitmap b = decodeFile(f, maxkb);
			if (b != null) {
				imageFileCache.put(id, b);
				return b;
			}
		}
		
		//new file
		try {
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl
					.openConnection();
			// 30 s limits on connecting and reading keep an unreachable host from holding an
			// executor thread indefinitely.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn
					.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			// The finally closes both streams and disconnects even if the copy fails; that
			// exception then reaches the outer catch and the method returns null.
			try {
				Utils.CopyStream(is, os);
			} finally {
				os.close();
				is.close();
				conn.disconnect();
			}
			Bitmap bitmap = decodeFile(f , maxkb);
			if(bitmap != null){
				imageFileCache.put(id, bitmap);
			}else{
				// Download succeeded but the bytes did not decode; the null is still returned to
				// the caller.
				TLog.postCatchedException(null, "After http request, Can't find:" + id);
			}
			return bitmap;
		} catch (Exception ex) {
			TLog.postCatchedException(ex, "url:" + url);
			return null;
		}
	}
	
	
	private Bitmap getBitmapByScale(String url, int scale) {
		// Same three-stage lookup as getBitmap, but decoding uses the caller's sample size instead
		// of a computed one.
		String id = url + "scale";
		// from SD cache
		if (imageFileCache.contain(id)) {
			Bitmap b = imageFileCache.get(id);
			if (b != null)
				return b;
			else {
				//为空要从文件缓存里清除
				imageFileCache.remove(id);
			}
		}
		// from web
		File f = fileCache.getFile(id);
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				TLog.postCatchedException(e, "file Id:" + id);
			}
		}else{
			Bitmap b = decodeFileByScale(f, scale);
			if (b != null) {
				imageFileCache.put(id, b);
				return b;
			}
		}
		
		//new file
		try {
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl
					.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn
					.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			try {
				Utils.CopyStream(is, os);
			} finally {
				os.close();
				is.close();
				conn.disconnect();
			}
			Bitmap bitmap = decodeFileByScale(f , scale);
			if(bitmap != null){
				imageFileCache.put(id, bitmap);
			}
			return bitmap;
		} catch (Exception ex) {
			TLog.postCatchedException(ex, "url" + url);
			return null;
		}
	}
	
	
	private File getBitmapFileByHeight(String url, int scale) {
		// The raw URL is the id here, so this path shares FileCache's file with no other path.
		String id = url ;
		// from SD cache
		if (imageFileCache3.contain(id)) {
			File cachedFile = imageFileCache3.get(id);
			if (cachedFile != null)
				return cachedFile;
			else {
				//为空要从文件缓存里清除
				imageFileCache3.remove(id);
			}
		}
		// from web
		File f = fileCache.getFile(id);
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				TLog.postCatchedException(e, "file Id:" + id);
			}
		}else{
			// decodeFileByHight returns its argument, so any existing file is cached and returned
			// without a network request, and scale does not affect the result.
			File decodedFile = decodeFileByHight(f, scale);
			if (decodedFile != null) {
				imageFileCache3.put(id, decodedFile);
				return decodedFile;
			}
		}
		
		//new file
		try {
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl
					.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn
					.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			try {
				Utils.CopyStream(is, os);
			} finally {
				os.close();
				is.close();
				conn.disconnect();
			}
			File decodedFile = decodeFileByHight(f , scale);
			if(decodedFile != null){
				imageFileCache3.put(id, decodedFile);
			}
			return decodedFile;
		} catch (Exception ex) {
			TLog.postCatchedException(ex, "url" + url);
			return null;
		}
	}
	
	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f, int maxSize) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// First pass reads only the header dimensions; the stream is then reopened because
			// this pass consumed it.
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			// Non-positive dimensions mean BitmapFactory could not read the header, so the file is
			// not treated as an image.
			if (width_tmp <= 0 || height_tmp <= 0)
				return null;
			int scale = 1;
			
			
			// Halves both sides until either falls below maxSize. Example 1000x800 with maxSize
			// 200: 500x400 (2), 250x200 (4), 125x100 (8), then 125 < 200 stops, giving scale 8.
			while (true) {
				if (width_tmp < maxSize || height_tmp < maxSize)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// Decodes every scale-th pixel per side, so scale 8 gives a bitmap of about 125x100.
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			return bitmap;
		} catch (IOException e) {
			TLog.postCatchedException(e, "file:" + (f == null? "" : f.getName()));
		}
		return null;
	}
	@Override
	public void loadNew(String imageUrl, ImageCallback callback, Object obj) {
	}
	
	private File decodeFileByHight(File f, int scale) {
		return f;
	}
	
	
	/**
	 * Unlike decodeFile, the caller's scale is used directly as inSampleSize; BitmapFactory rounds
	 * it down to a power of two, and values of 1 or less decode at full size.
	 */
	public static Bitmap decodeFileByScale(File f, int scale) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			if (width_tmp <= 0 || height_tmp <= 0)
				return null;

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			return bitmap;
		} catch (IOException e) {
			TLog.postCatchedException(e, "file:" + (f == null? "" : f.getName()));
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			System.gc();
		}
		return null;
	}

	@Override
	public void clearCacheImages() {
		
	}
	
	/**
	 * Clears only the shared file cache used by getBitmapFileByHeight; the per-instance Bitmap
	 * caches are untouched.
	 */
	public static void ClearCache(){
		imageFileCache3.clearCacheImages();
	}
	
	@Override
	public void loadOptimize(String imageUrl, ImageCallback callback, Object obj) {
	}

	@Override
	public float getCacheSize() {
		return 0.0f;
	}
	
}
