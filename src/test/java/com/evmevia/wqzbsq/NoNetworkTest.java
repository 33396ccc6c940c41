/*
 * Covers MainActivity without a network, simulated by setting the shadow ConnectivityManager's
 * active network info to null and later restoring the saved one. Losing the network starts
 * NetworkActivity; networkScreen waits for that intent and builds the screen from it. pull makes a
 * real drag on a SwipeRefreshLayout so the screens' own refresh listeners run. Refreshing while
 * still offline keeps the network screen open with a toast; once online, it finishes and the home
 * screen loads, or reloads its chosen type.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evmevia.wqzbsq.module.Other.NetworkActivity;
import com.evmevia.wqzbsq.module.homepage.MainActivity;
import com.evmevia.wqzbsq.module.homepage.TemplateSelectData;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.zgbq.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** No network. */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {
	private ConnectivityManager cm;
	private NetworkInfo online;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TemplateSelectData.getInstance().setTemplateTypeVoList(null);
		MainActivity.mState = MainActivity.STATE_NONE;
		// A stored acceptance keeps the disclaimer dialog from opening over the home screen.
		GG.sharedPreferenceMgr.putBoolean("AcceptDeclaration", true);
		GG.sharedPreferenceMgr.commit();
		GG.isActive = true;
		cm = GG.main_app.getSystemService(ConnectivityManager.class);
		// The working network info is saved so the tests can go back online.
		online = cm.getActiveNetworkInfo();
	}

	@After
	public void tearDown() {
		// Clears the cached types again so the next test's activity loads from the server.
		TemplateSelectData.getInstance().setTemplateTypeVoList(null);
	}

	@Test
	public void offlineCallOpensNetworkScreenWhoseRefreshOnlineClosesItAndHomeLoads() throws Exception {
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NetworkActivity net = networkScreen();
		assertEquals("您的手机没有网络可用！", TestSupport.lastToast());

		pull(net.findViewById(R.id.swiperefreshlayout));
		// Still offline, the refresh only shows no_network and leaves the screen open.
		assertEquals(net.getString(R.string.no_network), TestSupport.lastToast());
		assertFalse(net.isFinishing());

		shadowOf(cm).setActiveNetworkInfo(online);
		pull(net.findViewById(R.id.swiperefreshlayout));
		assertTrue(net.isFinishing());
		ListView types = main.findViewById(R.id.left_listview);
		// Closing the network screen lets the home screen load all five types.
		TestSupport.waitFor("types", () -> types.getAdapter() != null && types.getAdapter().getCount() == 5);
	}

	@Test
	public void reconnectAfterLoadReloadsTheChosenType() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView types = main.findViewById(R.id.left_listview);
		ListView list = main.findViewById(R.id.pinnedListView);
		// A count of 4 is three templates plus the footer; after picking 明星 it drops to 3, two
		// plus the footer.
		TestSupport.waitFor("home", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		types.performItemClick(types.getChildAt(1), 1, 1); // 明星: 2 templates
		TestSupport.waitFor("type 2", () -> list.getAdapter().getCount() == 3);

		shadowOf(cm).setActiveNetworkInfo(null);
		pull(main.findViewById(R.id.swiperefreshlayout));
		NetworkActivity net = networkScreen();
		shadowOf(cm).setActiveNetworkInfo(online);
		pull(net.findViewById(R.id.swiperefreshlayout));
		TestSupport.waitFor("reloaded", () -> main.getString(R.string.refresh_over).equals(TestSupport.lastToast()));
		assertEquals(3, list.getAdapter().getCount());
		// Ids of the second type are in the 2000s: 2002 / 1000 = 2.
		assertEquals(2, ((TemplateS2C) list.getAdapter().getItem(0)).TemplateId / 1000);
	}

	private static NetworkActivity networkScreen() throws Exception {
		Intent[] open = new Intent[1];
		// The lambda stores the started intent in the array so it can be checked after the wait.
		TestSupport.waitFor("NetworkActivity", () -> (open[0] = shadowOf(GG.main_app).getNextStartedActivity()) != null);
		assertEquals(NetworkActivity.class.getName(), open[0].getComponent().getClassName());
		// each receiving activity's start reuses the network screen already in the task
		int reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		// Only the two reuse flags are masked, so other flags may also be set.
		assertEquals(reuse, open[0].getFlags() & reuse);
		return Robolectric.buildActivity(NetworkActivity.class, open[0]).setup().get();
	}

	/** A finger drags the view down and lifts. */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 10, moves through 40 and 200 to 400, and lifts there, 20 ms
		// apart and 390 px in all.
		int[] ys = {10, 40, 200, 400, 400};
		for (int i = 0; i < ys.length; i++) {
			// The first event is DOWN, the last (i == 4) is UP, and the rest are MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		// The spinner's settle animation, whose end calls onRefresh, ends only in a drawn frame (the
		// last one after the animation's end), and the host's window never draws: draw three.
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 3; i++) {
			// The first frame is drawn at the current time and the next two 500 ms apart, so the
			// last falls after the animation's end.
			ShadowSystemClock.advanceBy(Duration.ofMillis(i == 0 ? 0 : 500));
			// View animations read the frame time from the attach info's mDrawingTime, so it is
			// moved to the advanced clock before each draw.
			ReflectionHelpers.setField(ReflectionHelpers.getField(v, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			v.draw(c);
		}
		// Idling runs work the refresh posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
