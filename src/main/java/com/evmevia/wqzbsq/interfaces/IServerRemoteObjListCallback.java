/*
 * List form of the object callback; LoaderListManager passes null data for empty replies.
 */
package com.evmevia.wqzbsq.interfaces;

import java.util.List;

/**
 * 服务器返回列表的回调（主线程）
 */
public interface IServerRemoteObjListCallback<T> {
	public void onSucess(List<T> data, Object params);

	public void onFailure(Object params);
}
