package com.evmevia.wqzbsq;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.evmevia.wqzbsq.module.homepage.MainActivity;
import com.evmevia.zgbq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import android.os.Looper;

/**
 * The start example (README's start command): Robolectric hosts the app as Android would. It starts
 * the stand-in template server, launches StartActivity, lets its count-down open MainActivity, runs
 * until the server's categories and templates show, and writes a PNG of each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		TestSupport.server();
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		System.out.println("splash: " + TestSupport.screenshot(start.get().getWindow().getDecorView(), "screen-start"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(start.get()).getNextStartedActivity();
		System.out.println("StartActivity finished: " + start.get().isFinishing() + ", next: " + next.getComponent().getClassName());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		if (TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing()) {
			System.out.println("first-run disclaimer: " + TestSupport.screenshot(TestSupport.latestDialog().getWindow().getDecorView(), "screen-disclaimer"));
			TestSupport.latestDialog().findViewById(R.id.btn_notice_ok).performClick();
		}
		final ListView types = main.findViewById(R.id.left_listview);
		TestSupport.waitFor("categories and templates", () -> types.getCount() > 0
				&& ((ListView) main.findViewById(R.id.pinnedListView)) != null
				&& ((ListView) main.findViewById(R.id.pinnedListView)).getCount() > 1);
		// Fresco fades pictures in once they are drawn: draw, let the clock run, draw again
		for (int i = 0; i < 3; i++) {
			TestSupport.screenshot(main.getWindow().getDecorView(), "screen-main");
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		}
		System.out.println("categories: " + types.getCount() + ", templates: "
				+ (((ListView) main.findViewById(R.id.pinnedListView)).getCount() - 1));
		System.out.println("home: " + TestSupport.screenshot(main.getWindow().getDecorView(), "screen-main"));
	}
}
