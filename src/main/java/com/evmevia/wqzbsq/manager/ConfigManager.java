/*
 * Reads server_host and server_port from the config.properties asset on first use and builds the
 * API, image and empty-image base URLs from them. Assets and storage are reached through
 * GG.main_app, so calls must come after it is set.
 */
package com.evmevia.wqzbsq.manager;

import com.evmevia.wqzbsq.GG;
import com.evmevia.wqzbsq.utils.TLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 应用配置：读取 assets/config.properties（server_host、server_port），给出服务器地址
 */
public class ConfigManager {

	private static final String CONFIG_FILE = "config.properties";

	private Properties properties;

	/**
	 * 加载配置文件；读取失败时只记录日志，地址将没有主机和端口
	 */
	public void loadConfig() {
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = GG.main_app.getAssets().open(CONFIG_FILE);
			props.load(in);
		} catch (IOException e) {
			TLog.error("ConfigManager", "can't read " + CONFIG_FILE + ": " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Assigned even after a read failure, so the empty set is kept and the file is not read
		// again on later calls.
		properties = props;
	}

	/** http://host:port/ */
	private String getServer() {
		if (properties == null) {
			loadConfig();
		}
		return "http://" + properties.getProperty("server_host", "") + ":"
				+ properties.getProperty("server_port", "") + "/";
	}

	/** POST 接口地址，如 getServerUrl("zbsq_goZB") */
	public String getServerUrl(String name) {
		return getServer() + "api/" + name;
	}

	/** 图片地址前缀，调用方直接接上文件名 */
	public String getImgServer() {
		return getServer() + "img/";
	}

	/** 无文字图片地址前缀，调用方接上 "/" + 文件名 */
	public String getEmptyImgServer() {
		return getServer() + "empty";
	}

	public String getStoragePath() {
		File dir = GG.main_app.getExternalFilesDir(null);
		if (dir == null) {
			dir = GG.main_app.getFilesDir();
		}
		return dir.getAbsolutePath();
	}
}
