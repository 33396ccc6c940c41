/*
 * Adapts Android's CountDownTimer to an ICountDownTimer listener, so callers supply a listener
 * instead of subclassing; each tick and the finish are passed on unchanged.
 */
package com.evmevia.wqzbsq.components;

import android.os.CountDownTimer;

import com.evmevia.wqzbsq.interfaces.ICountDownTimer;

/**
 * 倒计时：把onTick/onFinish转给ICountDownTimer
 */
public class CustomCountDownTimer extends CountDownTimer {

	private ICountDownTimer mListener;

	public CustomCountDownTimer(long millisInFuture, long countDownInterval,
			ICountDownTimer listener) {
		super(millisInFuture, countDownInterval);
		mListener = listener;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// With a null listener the timer still runs but reports nothing.
		if (mListener != null)
			mListener.onTick(millisUntilFinished);
	}

	@Override
	public void onFinish() {
		if (mListener != null)
			mListener.onFinish();
	}
}
