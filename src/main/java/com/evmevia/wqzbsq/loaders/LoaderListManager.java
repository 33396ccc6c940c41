/*
 * Fetches a JSON array from a server endpoint and turns it into a List of the given element class.
 * The request goes through ServerLoader.request, so the work runs on the server pool and every
 * callback runs on the main thread. The Entity overload serializes its entity with Gson and
 * delegates to the string overload.
 */
package com.evmevia.wqzbsq.loaders;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evmevia.wqzbsq.bean.Entity;
import com.evmevia.wqzbsq.interfaces.IServerRemoteObjListCallback;
import com.evmevia.wqzbsq.utils.TLog;

import java.util.List;

/**
 * 加载服务器返回的列表（JSON 数组 → List<T>），回调在主线程执行。
 * 空结果（"" 或 "[]"）→ onSucess(null, params)：各调用方把 null 当作“无数据”处理；
 * 请求异常或解析失败 → onFailure(params)。
 */
public class LoaderListManager<T> {

	public void loaderServerObjList(Activity mActivity, String mURLPath,
			Entity reqEntity, IServerRemoteObjListCallback<T> serverCallBack,
			Class<T> cls, Object params) {
		loaderServerObjList(mActivity, mURLPath, new Gson().toJson(reqEntity),
				serverCallBack, cls, params);
	}

	public void loaderServerObjList(Activity mActivity, String mURLPath,
			String reqJsonParams, final IServerRemoteObjListCallback<T> serverCallBack,
			final Class<T> cls, final Object params) {
		ServerLoader.request(mURLPath, reqJsonParams, new ServerLoader.ServerReply() {
			@Override
			public void onReply(String result) {
				if (!LoaderManager.getInstance().isServerResultNotEmpty(result)) {
					serverCallBack.onSucess(null, params);
					return;
				}
				List<T> list;
				try {
					// TypeToken.getParameterized builds the type List<cls> at run time, because T
					// is erased and List<T>.class cannot be written.
					list = new Gson().fromJson(result,
							TypeToken.getParameterized(List.class, cls).getType());
				} catch (Exception e) {
					TLog.postCatchedException(e, "LoaderListManager parse: " + result);
					serverCallBack.onFailure(params);
					return;
				}
				serverCallBack.onSucess(list, params);
			}

			@Override
			public void onError() {
				serverCallBack.onFailure(params);
			}
		});
	}
}
