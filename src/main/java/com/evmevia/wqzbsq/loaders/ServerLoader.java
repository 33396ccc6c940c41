/*
 * Runs server requests on the shared server thread pool and delivers their outcomes on the main
 * thread. request is the single path: it calls LoaderManager.loadFromServerByUrl in the
 * background, records whether the call threw, and posts onReply or onError to the main looper.
 * Each load overload wraps the caller's callback in a ServerReply that checks for an empty reply
 * and may parse it with Gson; every path other than success ends in onFailure.
 */
package com.evmevia.wqzbsq.loaders;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.evmevia.wqzbsq.interfaces.IServerRemoteObjCallback;
import com.evmevia.wqzbsq.interfaces.IServerStringCallback;
import com.evmevia.wqzbsq.manager.ExecutorServiceManager;
import com.evmevia.wqzbsq.utils.TLog;

/**
 * 服务器数据加载：LoaderManager.loadFromServerByUrl 在 serverExecutorService 上执行，
 * 结果（或失败）通过主线程的 Handler 交给回调。
 * 异常或空结果（isServerResultNotEmpty 为 false）→ onFailure(params)。
 */
public class ServerLoader implements IServerLoader {

	/** 请求结果在主线程上的处理 */
	interface ServerReply {
		void onReply(String result);

		void onError();
	}

	/**
	 * POSTs json to url off the main thread, then calls reply on the main thread: onReply with the
	 * server's answer, or onError when the request threw.
	 */
	static void request(final String url, final String json, final ServerReply reply) {
		ExecutorServiceManager.getInstance().serverExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				String result = null;
				// failed is tracked separately from result, so a null result still goes to onReply
				// to be judged there rather than being treated as an error.
				boolean failed = false;
				try {
					result = LoaderManager.getInstance().loadFromServerByUrl(url,
							json == null ? null : new StringBuffer(json));
				} catch (Exception e) {
					failed = true;
					TLog.error("ServerLoader", url + " : " + e.getMessage());
				}
				// Copied into final locals so the anonymous main-thread runnable can capture them.
				final String finalResult = result;
				final boolean finalFailed = failed;
				// A new Handler on the main looper for each request; posting through it is what
				// makes every callback run on the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (finalFailed) {
							reply.onError();
						} else {
							reply.onReply(finalResult);
						}
					}
				});
			}
		});
	}

	@Override
	public void load(String mURLPath, String RequestJson,
			final IServerStringCallback serverCallBack, final Object params) {
		request(mURLPath, RequestJson, new ServerReply() {
			@Override
			public void onReply(String result) {
				if (LoaderManager.getInstance().isServerResultNotEmpty(result)) {
					serverCallBack.onSucess(result, params);
				} else {
					serverCallBack.onFailure(params);
				}
			}

			@Override
			public void onError() {
				serverCallBack.onFailure(params);
			}
		});
	}

	@Override
	public void load(String mURLPath, String RequestJson,
			final IServerRemoteObjCallback serverCallBack, final Class<?> cls,
			final Object params) {
		request(mURLPath, RequestJson, new ServerReply() {
			@Override
			public void onReply(String result) {
				if (!LoaderManager.getInstance().isServerResultNotEmpty(result)) {
					serverCallBack.onFailure(params);
					return;
				}
				Object data;
				try {
					// fromJson with a Class returns an instance of cls; a malformed reply throws
					// and is reported as a failure instead of reaching onSucess.
					data = new Gson().fromJson(result, cls);
				} catch (Exception e) {
					TLog.postCatchedException(e, "ServerLoader parse: " + result);
					serverCallBack.onFailure(params);
					return;
				}
				serverCallBack.onSucess(data, params);
			}

			@Override
			public void onError() {
				serverCallBack.onFailure(params);
			}
		});
	}

	/**
	 * Same as the form without an Activity; the callbacks already run on the main thread.
	 */
	@Override
	public void load(Activity mActivity, String mURLPath, String RequestJson,
			IServerRemoteObjCallback serverCallBack, Class<?> cls, Object params) {
		load(mURLPath, RequestJson, serverCallBack, cls, params);
	}
}
