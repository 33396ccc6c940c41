/*
 * Single-method callback that passes back an untyped result object.
 */
package com.evmevia.wqzbsq.interfaces;

/**
 * 通用结果回调
 */
public interface ICallbackResult {
	public void OnBackResult(Object result);
}
