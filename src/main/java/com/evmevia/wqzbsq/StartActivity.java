/*
 * Splash screen: fades its layout from half to full opacity over 800 ms, records a statistics
 * event, sets the GG launch flags, then starts a countdown whose onFinish opens MainActivity and
 * finishes this screen. isFirstStartApp always returns false, so the countdown branch is always
 * taken.
 */
package com.evmevia.wqzbsq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.evmevia.wqzbsq.components.CustomCountDownTimer;
import com.evmevia.wqzbsq.interfaces.ICountDownTimer;
import com.evmevia.wqzbsq.manager.AppManager;
import com.evmevia.wqzbsq.module.Other.BaseActivity;
import com.evmevia.wqzbsq.module.Statistics.MyStatistics;
import com.evmevia.wqzbsq.module.homepage.MainActivity;
import com.evmevia.wqzbsq.utils.Utils;
import com.evmevia.zgbq.R;

/**
 * 应用启动主程序入口
 */
public class StartActivity extends BaseActivity implements ICountDownTimer {

	private static final int _1MB = 1048576; // 1 * 1024 * 1024;

	private ImageView image1;

	private boolean isGotoLogin = true;

	private boolean isServerBack = false;

	/**
	 * False while the countdown runs, set true by onFinish just before navigating.
	 */
	private boolean timeOver;

	private CustomCountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 透明度渐变
		View view = View.inflate(this, R.layout.start_activity, null);
		setContentView(view);

		AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
		aa.setDuration(800);
		view.startAnimation(aa);

		MyStatistics.statBaohuo(this);

		GG.isOnLaunch = "true";

		image1 = (ImageView) this.findViewById(R.id.imageView1);
		GG.isActive = true;
		Utils.showMemoryInfo();
		startCountDown();
	}

	private void startCountDown() {
		// 如果不是第一次打开应用进入这个分支
		if (!isFirstStartApp()) {
			showStartPage();
			timeOver = false;

			// This activity is the ICountDownTimer listener, so the timer's onFinish drives
			// navigation.
			timer = new CustomCountDownTimer(500, 500,
					this);
			timer.start();
		}
	}

	public void gotoNextActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from MainActivity does not
		// return here.
		finish();
	}

	@Override
	public void onTick(long millisUntilFinished) {

	}

	@Override
	public void onFinish() {
		timeOver = true;
		gotoNextActivity();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A relaunch carrying FLAG_ACTIVITY_CLEAR_TOP closes the splash instead of restarting it.
		if ((Intent.FLAG_ACTIVITY_CLEAR_TOP & intent.getFlags()) != 0) {
			finish();
		}
	}

	private void showStartPage() {
	}

	/**
	 * 检测应用是否为第一次被启动
	 * 
	 * @return true or false
	 */
	private boolean isFirstStartApp() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Leaving before the count-down ends must not open MainActivity.
		timer.cancel();
		// Removes this screen from AppManager's activity tracking.
		AppManager.getAppManager().removeActivity(this);
	}
}
