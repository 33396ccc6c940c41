/*
 * Receives the parsed object or a failure, plus the caller's params.
 */
package com.evmevia.wqzbsq.interfaces;

/**
 * 服务器返回对象的回调（主线程）
 */
public interface IServerRemoteObjCallback {
	public void onSucess(Object data, Object params);

	public void onFailure(Object params);
}
