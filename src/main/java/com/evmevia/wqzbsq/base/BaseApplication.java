/*
 * Stores the application Context statically in onCreate, so the static showToast can show short
 * toasts without a Context argument.
 */
package com.evmevia.wqzbsq.base;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * MainApplication的父类：保存应用Context并提供全局Toast
 */
public class BaseApplication extends Application {

	private static Context _context;

	@Override
	public void onCreate() {
		super.onCreate();
		_context = getApplicationContext();
	}

	// 显示短提示（需在主线程调用）
	public static void showToast(String message) {
		// Does nothing before onCreate has run, or for null or empty text.
		if (_context == null || TextUtils.isEmpty(message))
			return;
		Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
	}
}
