/*
 * Logs the call through TLog, then records the "baohuo" event through MobclickAgent for the given
 * Activity.
 */
package com.evmevia.wqzbsq.module.Statistics;

import android.app.Activity;

import com.evmevia.wqzbsq.utils.TLog;
import com.umeng.analytics.MobclickAgent;

/**
 * 统计
 */
public class MyStatistics {

	/**
	 * 启动（保活）统计：友盟事件先存在本地，有网络时才上报
	 */
	public static void statBaohuo(Activity activity) {
		TLog.log("MyStatistics", "statBaohuo");
		MobclickAgent.onEvent(activity, "baohuo");
	}
}
