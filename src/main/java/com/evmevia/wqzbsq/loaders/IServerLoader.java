/*
 * Three entry points: a raw string result, a result parsed into cls, and the same with an
 * Activity. params is opaque to the loader and is handed back unchanged to the callback.
 */
package com.evmevia.wqzbsq.loaders;

import android.app.Activity;

import com.evmevia.wqzbsq.interfaces.IServerRemoteObjCallback;
import com.evmevia.wqzbsq.interfaces.IServerStringCallback;

/**
 * 服务器数据加载：请求在后台线程发出，回调在主线程执行
 */
public interface IServerLoader {

	public void load(String mURLPath, String RequestJson,
			IServerStringCallback serverCallBack, Object params);

	public void load(String mURLPath, String RequestJson,
			IServerRemoteObjCallback serverCallBack, Class<?> cls, Object params);

	public void load(Activity mActivity, String mURLPath, String RequestJson,
			IServerRemoteObjCallback serverCallBack, Class<?> cls, Object params);
}
