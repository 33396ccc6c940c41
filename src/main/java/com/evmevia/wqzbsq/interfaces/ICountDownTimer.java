/*
 * Listener that CustomCountDownTimer forwards each tick and the finish to.
 */
package com.evmevia.wqzbsq.interfaces;

/**
 * 倒计时回调
 */
public interface ICountDownTimer {
	public void onTick(long millisUntilFinished);

	public void onFinish();
}
