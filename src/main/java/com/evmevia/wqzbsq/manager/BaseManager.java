package com.evmevia.wqzbsq.manager;

/**
 * 管理器基类
 */
public abstract class BaseManager {

	// 清除管理器保存的数据
	public abstract void clearData();
}
