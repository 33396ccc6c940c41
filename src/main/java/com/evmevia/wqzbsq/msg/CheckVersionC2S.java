/*
 * Request body carrying the app's version string and name for the version check.
 */
package com.evmevia.wqzbsq.msg;

import com.evmevia.wqzbsq.bean.Entity;

/**
 * 版本检查请求（version_url）
 */
public class CheckVersionC2S extends Entity {

	private static final long serialVersionUID = 1L;

	public String version;
	public String appname;
}
