/*
 * Holds the session id in memory; null is stored as an empty string.
 */
package com.evmevia.wqzbsq.manager;

/**
 * 会话：保存发往服务器的 Session id
 */
public class SessionManager {

	private String ssid = "";

	/** 未设置时为 "" */
	public String getSSID() {
		return ssid;
	}

	public void setSSID(String ssid) {
		this.ssid = ssid == null ? "" : ssid;
	}
}
