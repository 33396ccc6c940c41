/*
 * Robolectric tests run MainActivity against a local TemplateServer whose JSON data the tests edit
 * in place. setUp snapshots that data and restore writes its top-level keys back after each test,
 * so edits made by one test do not leak into the next. start() runs the app's init hook, polls
 * until the ad config for key "200" meets a predicate, and only then builds MainActivity, so each
 * call sees the data as it was edited just before. The first test checks the shown banner, its
 * script bridge and the later update dialog; the second checks the cases where the banner stays
 * hidden or unloaded.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evmevia.wqzbsq.manager.Hook;
import com.evmevia.wqzbsq.module.advertisement.ADConfig;
import com.evmevia.wqzbsq.module.advertisement.AdvertisementActivity;
import com.evmevia.wqzbsq.module.homepage.MainActivity;
import com.evmevia.zgbq.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.function.Predicate;

import templateserver.TemplateServer;

/** The ad banner from the server's ad_config, and the "300" update message. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	private TemplateServer server;
	private JsonObject saved;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		// A deep copy, because the second test changes nested objects inside the "ads" array and a
		// shallow copy would share those objects.
		saved = server.data.deepCopy();
		// Stored and committed before any activity is built, so every screen built later reads the
		// flag already set.
		GG.sharedPreferenceMgr.putBoolean("AcceptDeclaration", true);
		GG.sharedPreferenceMgr.commit();
	}

	@After
	public void restore() {
		// Only keys present in the snapshot are replaced with their saved values; a top-level key
		// that a test adds would stay.
		for (String key : saved.keySet()) server.data.add(key, saved.get(key));
	}

	/** The app's start hook fetches ad_config; once the "200" entry is as expected, MainActivity starts. */
	private MainActivity start(Predicate<ADConfig> ready) throws Exception {
		Hook.instance().initApp();
		// Polled because initApp fetches ad_config in the background; the predicate lets a later
		// call wait for the freshly edited entry rather than accept the config left by an earlier
		// call.
		TestSupport.waitFor("ad configs", () -> AdvertisementActivity.ADConfigs != null
				&& ready.test(AdvertisementActivity.getADConfigByKeyCode("200")));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void bannerIsSizedLoadedClosableOpensLinksAndUpdateUsesTheAdMessage() throws Exception {
		// The version the server reports is the one the update dialog must quote at the end of
		// this test.
		server.setVersion("9.9", false);
		String uri = "http://127.0.0.1:" + server.port() + "/ad/banner.html";
		MainActivity main = start(c -> c != null);
		WebView ad = main.findViewById(R.id.ad_webview);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The banner's height is a quarter of the screen width, e.g. 120 px on a 480 px wide
		// screen.
		assertEquals(main.getResources().getDisplayMetrics().widthPixels / 4, ad.getLayoutParams().height);
		TestSupport.waitFor("ad page", () -> uri.equals(shadowOf(ad).getLastLoadedUrl()));

		// The page's script bridge is registered as "androidObj"; its methods are called directly
		// here, as page script would call them.
		MainActivity.JavaScriptObject js = (MainActivity.JavaScriptObject) shadowOf(ad).getJavascriptInterface("androidObj");
		js.showURL(uri + "?from=ad");
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(uri + "?from=ad", open.getDataString());
		js.closeme();
		// Idling runs the work that closing posts to the main thread; the banner is only gone
		// after that.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, ad.getVisibility());

		// Moves the main looper's clock two seconds ahead, so delayed work can run and bring up
		// the update dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestSupport.waitFor("update dialog", () -> TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing());
		assertEquals("发现新版本 9.9，马上更新吧！",
				((TextView) TestSupport.latestDialog().findViewById(R.id.txt_notice_content)).getText().toString());
	}

	@Test
	public void bannerStaysHiddenWithoutAUsableEntryAndUnloadedWhenThePageFails() throws Exception {
		// Runs AsyncTasks inline on the calling thread, so their results are in place before each
		// start() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		JsonObject banner = server.data.getAsJsonArray("ads").get(0).getAsJsonObject();
		banner.addProperty("Usefull", false);
		// An entry marked not usable leaves the banner hidden.
		assertEquals(View.GONE, start(c -> !c.getUsefull()).findViewById(R.id.ad_webview).getVisibility());
		banner.addProperty("Usefull", true);
		banner.addProperty("Uri", "");
		// A usable entry with an empty Uri also leaves it hidden.
		assertEquals(View.GONE, start(c -> c.getUsefull() && c.getUri().isEmpty()).findViewById(R.id.ad_webview).getVisibility());
		banner.addProperty("Uri", "{server}/ad/missing.html");
		// A page the server does not have: the banner is shown, but the shadow records no loaded
		// URL.
		WebView missing = start(c -> c.getUri().endsWith("missing.html")).findViewById(R.id.ad_webview);
		assertEquals(View.VISIBLE, missing.getVisibility());
		assertNull(shadowOf(missing).getLastLoadedUrl());
		// With the entry removed, the lookup for "200" yields null, which is what this last
		// predicate waits for.
		server.data.getAsJsonArray("ads").remove(0);
		assertEquals(View.GONE, start(c -> c == null).findViewById(R.id.ad_webview).getVisibility());
	}
}
