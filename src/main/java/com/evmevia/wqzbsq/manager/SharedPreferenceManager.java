/*
 * Wraps the app's private preferences file. Reads go straight to SharedPreferences, while puts
 * collect on one lazily created editor until commit writes them synchronously and drops the
 * editor, so the next put starts a new batch.
 */
package com.evmevia.wqzbsq.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmevia.wqzbsq.GG;

/**
 * SharedPreferences "zgbq" 的读写；put 的值在 commit 之后才保存
 */
public class SharedPreferenceManager {

	private static final String PREFS_NAME = "zgbq";

	/** 从第一次 put 到 commit 之间使用同一个 editor */
	private SharedPreferences.Editor editor;

	/**
	 * Read each time, since GG.main_app is set only in Application.onCreate.
	 */
	private SharedPreferences getPreferences() {
		return GG.main_app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getEditor() {
		if (editor == null) {
			editor = getPreferences().edit();
		}
		return editor;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		getEditor().putBoolean(key, value);
	}

	public long getLong(String key, long defValue) {
		return getPreferences().getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		getEditor().putLong(key, value);
	}

	public boolean contains(String key) {
		return getPreferences().contains(key);
	}

	public boolean commit() {
		// With nothing pending there is nothing to write, so it reports success.
		if (editor == null) {
			return true;
		}
		boolean result = editor.commit();
		// Cleared even when commit returns false, so values that failed to save are not retried by
		// the next commit.
		editor = null;
		return result;
	}
}
