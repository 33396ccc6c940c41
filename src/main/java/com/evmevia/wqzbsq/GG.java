package com.evmevia.wqzbsq;

import com.evmevia.wqzbsq.components.DialogManager;
import com.evmevia.wqzbsq.loaders.LoaderManager;
import com.evmevia.wqzbsq.manager.AppManager;
import com.evmevia.wqzbsq.manager.ConfigManager;
import com.evmevia.wqzbsq.manager.SessionManager;
import com.evmevia.wqzbsq.manager.SharedPreferenceManager;
import com.evmevia.wqzbsq.module.homepage.TemplateSelectManager;
import com.evmevia.wqzbsq.module.version.VersionManager;

/**
 * 全局对象：应用实例和各个管理器。
 * The managers below need no Context when they are created: this class is initialised by the
 * line "GG.main_app = this" in MainApplication.onCreate, before main_app is assigned.
 * loaderMgr needs the application and a Looper, so Hook.initApp() sets it.
 */
public class GG {
	public static MainApplication main_app;

	public static ConfigManager configMgr = new ConfigManager();
	public static SessionManager sessionMgr = new SessionManager();
	public static SharedPreferenceManager sharedPreferenceMgr = new SharedPreferenceManager();
	public static VersionManager versionMgr = VersionManager.getInstance();
	public static LoaderManager loaderMgr;
	public static DialogManager dialogMgr = DialogManager.instance();
	public static TemplateSelectManager templateSelectMgr = TemplateSelectManager.getInstance();
	public static AppManager appManager = AppManager.getAppManager();

	// 应用是否在前台
	public static boolean isActive = false;
	// 是否从启动页进入
	public static String isOnLaunch = "false";
}
