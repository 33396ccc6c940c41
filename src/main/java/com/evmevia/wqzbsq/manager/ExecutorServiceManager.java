/*
 * Lazily creates one shared holder of two fixed thread pools whose threads are daemon threads,
 * numbered from 1 within each pool, such as server-1. getInstance is synchronized so concurrent
 * first calls get the same holder.
 */
package com.evmevia.wqzbsq.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 线程池：图片下载与服务器请求各用一个固定大小的池（守护线程，不阻止进程结束）
 */
public class ExecutorServiceManager {

	private static ExecutorServiceManager instance;

	/** 图片下载、Fresco 回调 */
	public final ExecutorService httpImageExecutorService = Executors
			.newFixedThreadPool(5, new DaemonThreadFactory("http-image"));

	/** 服务器请求（ServerLoader、LoaderListManager） */
	public final ExecutorService serverExecutorService = Executors
			.newFixedThreadPool(3, new DaemonThreadFactory("server"));

	public static synchronized ExecutorServiceManager getInstance() {
		if (instance == null) {
			instance = new ExecutorServiceManager();
		}
		return instance;
	}

	private static class DaemonThreadFactory implements ThreadFactory {
		private final String name;
		private int count = 0;

		DaemonThreadFactory(String name) {
			this.name = name;
		}

		@Override
		public synchronized Thread newThread(Runnable r) {
			// count is changed only under synchronized, so names stay unique within a pool even
			// when threads are created concurrently.
			Thread thread = new Thread(r, name + "-" + (++count));
			thread.setDaemon(true);
			return thread;
		}
	}
}
