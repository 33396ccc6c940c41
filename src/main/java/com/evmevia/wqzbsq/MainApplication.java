/*
 * Sets up process-wide state when the app starts: onCreate stores this object and the application
 * context in statics (and in GG.main_app) so code without a Context can reach them, initializes
 * the Fresco image pipeline and Bugly crash reporting, registers an activity lifecycle logger,
 * then loads configuration and runs Hook initialization. An exception from the configuration or
 * Hook step is printed and swallowed, so startup still completes. The remaining methods are
 * helpers: string-resource formatting, memory-event logging and a foreground check over the
 * running process list.
 */
package com.evmevia.wqzbsq;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.tencent.bugly.crashreport.CrashReport;
import com.evmevia.wqzbsq.base.BaseApplication;
import com.evmevia.wqzbsq.manager.Hook;
import com.evmevia.wqzbsq.utils.StringFormat;
import com.evmevia.wqzbsq.utils.TLog;

import java.util.Iterator;
import java.util.List;

public class MainApplication extends BaseApplication {

	/**
	 * Application context captured in onCreate; null until then.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getInstance returns this object to anything the later initialization
		// steps call.
		mInstance = this;

		context = getApplicationContext();

		GG.main_app = this;

		// Fresco must be initialized before any Fresco-backed view is inflated; here it uses
		// buffer memory chunks and the Java image transcoder.
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
		// Tencent Bugly
		CrashReport.initCrashReport(getApplicationContext(), "900023636",
				false);

		registerLifecycleCallbacks();
		// loadConfig runs before Hook.instance().initApp(); if loadConfig throws, initApp is
		// skipped, and either failure only prints a stack trace.
		try {
			// 加载注册表
			GG.configMgr.loadConfig();
			Hook.instance().initApp();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static MainApplication mInstance;

	public static MainApplication getInstance() {
		return mInstance;
	}

	public static Context getContext() {
		return context;
	}

	// 注册Activity生命周期回调
	private void registerLifecycleCallbacks() {
		registerActivityLifecycleCallbacks(new BaseActivityLifecycleCallbacks());
	}

	// 根据ID和格式化参数生成字串
	public String getStringById(int id, Object... formater) {
		// Resolves the resource and formats it with the platform's String.format rules via
		// Context.getString.
		return getString(id, formater);
	}

	// 根据格式化格式和参数获取字串
	public String getStringByFormat(int id, Object... args) {
		// Unlike getStringById, the arguments are applied by StringFormat.format; the initial
		// empty string is always replaced.
		String txt = "";
		Resources res = getResources();
		String fmt = res.getString(id);
		txt = StringFormat.format(fmt, args);
		return txt;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		TLog.error("onLowMemory", "onLowMemory");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		TLog.error("OnTrimMemory", "level:" + level);
	}

	public void onAppForground() {

	}

	public void onAppBackground() {

	}

	/**
	 * Returns true only if some running process is named exactly like the package and reports
	 * IMPORTANCE_FOREGROUND; a process at IMPORTANCE_VISIBLE, for example, yields false, as does a
	 * null process list.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs every activity lifecycle event under one tag with the activity's package and local
	 * class name; it keeps no state and changes nothing.
	 */
	class BaseActivityLifecycleCallbacks implements
			Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity,
				Bundle savedInstanceState) {
			TLog.log("ActivityLifecycleCallbacks",
					"onActivityCreated:" + activity.getPackageName() + "<->"
							+ activity.getLocalClassName());

		}

		@Override
		public void onActivityStarted(Activity activity) {
			TLog.log("ActivityLifecycleCallbacks",
					"onActivityStarted:" + activity.getPackageName() + "<->"
							+ activity.getLocalClassName());
		}

		@Override
		public void onActivityResumed(Activity activity) {
			TLog.log("ActivityLifecycleCallbacks",
					"onActivityResumed:" + activity.getPackageName() + "<->"
							+ activity.getLocalClassName());
		}

		@Override
		public void onActivityPaused(Activity activity) {
			TLog.log("ActivityLifecycleCallbacks",
					"onActivityPaused" + activity.getPackageName() + "<->"
							+ activity.getLocalClassName());
		}

		@Override
		public void onActivityStopped(Activity activity) {
			TLog.log("ActivityLifecycleCallbacks",
					"onActivityStopped:" + activity.getPackageName() + "<->"
							+ activity.getLocalClassName());
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity,
				Bundle outState) {
			TLog.log("ActivityLifecycleCallbacks",
					"onActivitySaveInstanceState:" + activity.getPackageName()
							+ "<->" + activity.getLocalClassName());
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			TLog.log("ActivityLifecycleCallbacks",
					"onActivityDestroyed:" + activity.getPackageName() + "<->"
							+ activity.getLocalClassName());
		}
	}
}
