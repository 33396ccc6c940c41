/*
 * Receives the raw server reply text or a failure, plus the caller's params.
 */
package com.evmevia.wqzbsq.interfaces;

/**
 * 服务器返回原始字串的回调（主线程）
 */
public interface IServerStringCallback {
	public void onSucess(String result, Object params);

	public void onFailure(Object params);
}
