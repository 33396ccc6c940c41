/*
 * Resolves the app's image cache directories and persists key/value settings. The directory
 * getters pick a path under GG.configMgr's storage path when Utils reports external storage
 * available, otherwise under the app's internal files dir, and create it on demand. Settings live
 * in a Properties file named "config" inside the private app dir "config". Each set or remove
 * reads the whole file, changes it and rewrites it, so get() reflects every write at once. Call
 * getAppConfig first, since the instance methods need the context it stores.
 */
package com.evmevia.wqzbsq.config;

import android.content.Context;
import android.os.Environment;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * APP全局变量
 */
public class AppConfig {
	/**
	 * Created lazily; only the first caller's context is kept, and contexts passed to later
	 * getAppConfig calls are ignored.
	 */
	private static AppConfig appConfig;
	private Context mContext;
	private static final String APP_CONFIG = "config";
	public static final int DB_VERSION = 1;
	public static final String KEY_DOUBLE_CLICK_EXIT = "KEY_DOUBLE_CLICK_EXIT";
	public static final int EMOTION_ID = 100;
	public static String cacheDirName = "imageCache";// 缓存图片的文件名
	public static String unDelCacheDirName = "unDelImageCache";// 缓存图片的文件名（不用删除图片的空间）
	public static final String SAVE_DIR_NAME = "TempImages";
	/**
	 * Evaluated when the class is first loaded, so GG.main_app must already be set by then.
	 */
	public static final String STORAGE_PATH = GG.main_app.getExternalFilesDir(null).getAbsolutePath();
	public static final String DEFAULT_SAVE_FILE_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + "作个表情" + File.separator;
	
	public static String getImageSaveDir() {
		String imagePath = getExternalStorageImagePath();
		String memoryImagePath = memoryImagePath();
		File imageDir = null;
		/** 判断SD卡是否存在 */
		if (Utils.isExternalStorageAvailable()) {
			imageDir = new File(imagePath);
		} else {
			imageDir = new File(memoryImagePath);
		}
		// mkdirs also creates missing parents; the path is returned whether or not it succeeded.
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		return imageDir.getPath();
	}
	
	public static String getUnDelImageSaveDir() {
		String imagePath = GG.configMgr.getStoragePath() + File.separator
				+ unDelCacheDirName;
		String memoryImagePath = GG.main_app.getFilesDir().getPath()
				+ File.separator + unDelCacheDirName;
		File imageDir = null;
		/** 判断SD卡是否存在 */
		if (Utils.isExternalStorageAvailable()) {
			imageDir = new File(imagePath);
		} else {
			imageDir = new File(memoryImagePath);
		}
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		return imageDir.getPath();
	}
	
	public static String getExternalStorageImagePath() {
		return GG.configMgr.getStoragePath() + File.separator
				+ cacheDirName;
	}
	
	public static String memoryImagePath() {
		return GG.main_app.getFilesDir().getPath() + File.separator
				+ cacheDirName;
	}
	
	public static AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
			appConfig.mContext = context;
		}
		return appConfig;
	}
	
	public String get(String key) {
		Properties props = get();
		return (props != null) ? props.getProperty(key) : null;
	}
	
	/**
	 * Returns an empty Properties, not null, when the file is missing or unreadable, because the
	 * exception is swallowed; a first run therefore reads no settings.
	 */
	public Properties get() {
		FileInputStream fis = null;
		Properties props = new Properties();
		try {
			// 读取config目录中的文件，得到一个properties对象
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			fis = new FileInputStream(dirConf.getPath() + File.separator + APP_CONFIG);
			props.load(fis);
		} catch (Exception e) {
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return props;
	}
	
	/**
	 * Overwrites the whole file with p, so callers pass the full merged set obtained from get()
	 * rather than only the changed keys.
	 */
	private void setProps(Properties p) {
		FileOutputStream fos = null;
		try {
			// 把config建立为一个properties
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			File conf = new File(dirConf, APP_CONFIG);
			fos = new FileOutputStream(conf);
			
			p.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 保存多个setting
	 */
	public void set(Properties ps) {
		// Keys in ps override existing settings of the same name; all other settings are kept.
		Properties props = get();
		props.putAll(ps);
		setProps(props);
	}
	
	/**
	 * 设置一个config
	 */
	public void set(String key, String value) {
		Properties props = get();
		props.setProperty(key, value);
		setProps(props);
	}
	
	/**
	 * 删除一个或多个setting
	 */
	public void remove(String... key) {
		// With no keys given, the file is still rewritten, unchanged.
		Properties props = get();
		for (String k : key)
			props.remove(k);
		setProps(props);
	}
}
