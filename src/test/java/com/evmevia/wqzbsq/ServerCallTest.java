/*
 * Tests the app's server layer, GG.loaderMgr and GG.templateSelectMgr, against TemplateServer from
 * TestSupport. Reply records what the callbacks hand back, and await blocks until either success
 * or failure marks it done. The tests cover the request body form with session, platform, version
 * and URL-encoded JSON; object and list replies; an empty list; a non-200 answer; a server that
 * never answers; no network; and the empty-result checks with their toasts. After each test the
 * session id is cleared so it cannot leak into the next.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evmevia.wqzbsq.interfaces.IServerRemoteObjCallback;
import com.evmevia.wqzbsq.interfaces.IServerRemoteObjListCallback;
import com.evmevia.wqzbsq.msg.GoZBC2S;
import com.evmevia.wqzbsq.msg.GoZBS2C;
import com.evmevia.wqzbsq.msg.TemplateS2C;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.List;

import templateserver.TemplateServer;

/** LoaderManager.loadFromServerByUrl, ServerLoader and LoaderListManager against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallTest {
	private TemplateServer server;
	private Activity activity;

	/** Records what the app's server layer hands back. */
	static class Reply implements IServerRemoteObjCallback, IServerRemoteObjListCallback {
		/**
		 * volatile so flags written by a callback on another thread become visible to the waiting
		 * loop.
		 */
		volatile boolean done, failed;
		Object result, params;

		public void onSucess(Object o, Object p) { result = o; params = p; done = true; }
		public void onSucess(List l, Object p) { result = l; params = p; done = true; }
		public void onFailure(Object p) { params = p; failed = done = true; }
	}

	private static Reply await(Reply r) throws Exception {
		TestSupport.waitFor("the server's reply", () -> r.done);
		return r;
	}

	@Before
	public void start() throws Exception {
		server = TestSupport.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void noSession() {
		GG.sessionMgr.setSSID("");
	}

	@Test
	public void bodyReachesTheServerAndRepliesBecomeObjectsAndLists() throws Exception {
		GG.sessionMgr.setSSID("s-1");
		GoZBC2S msg = new GoZBC2S();
		msg.TemplateId = 2002;
		// add(41, text) becomes one SignList entry, {SignId 41, SignText}.
		msg.add(41, "你好 +1");
		Reply r = new Reply();
		// "p" travels through unchanged as the params of the callback.
		GG.loaderMgr.loaderServerObj(activity, GG.configMgr.getServerUrl("zbsq_goZB"), msg, r, GoZBS2C.class, "p");
		await(r);
		assertEquals("p", r.params);
		assertEquals("1", ((GoZBS2C) r.result).Status);
		int ver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		// Expected body: session, "plat=android", the package versionCode and d, the URL-encoded
		// JSON. URLEncoder turns the space into "+" and the "+" into "%2B".
		assertEquals("Session=s-1&plat=android&ver=" + ver + "&d=" + URLEncoder.encode(
				"{\"TemplateId\":2002,\"SignList\":[{\"SignId\":41,\"SignText\":\"你好 +1\"}]}", "UTF-8"), server.lastBody);

		GG.templateSelectMgr.reqTemplateList(activity, 2, 1, r = new Reply());
		List<?> list = (List<?>) await(r).result;
		assertEquals(2001, ((TemplateS2C) list.get(0)).TemplateId);
		assertEquals(2002, ((TemplateS2C) list.get(1)).TemplateId);
		// This list call comes back empty and counts as success with a null result, not as a
		// failure.
		GG.templateSelectMgr.reqTemplateList(activity, 4, 1, r = new Reply());
		assertFalse(await(r).failed);
		assertNull(r.result);
	}

	@Test
	public void non200AnswerThrowsToastsAndFails() throws Exception {
		String url = GG.configMgr.getServerUrl("no_such_api");
		try {
			// An unknown API name gets a non-200 answer and throws.
			GG.loaderMgr.loadFromServerByUrl(url, new StringBuffer("{}"));
			fail();
		} catch (Exception e) {
			assertEquals("服务器连接超时", e.getCause().getMessage());
		}
		// The toasts are posted to the main looper, so it is drained before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("服务器请求超时，请稍后再试"));
		assertTrue(ShadowToast.showedToast("网络通信失败，请您稍后再试"));
		Reply r = new Reply();
		// The same failing URL through loaderServerObj ends in onFailure, still carrying the
		// params.
		GG.loaderMgr.loaderServerObj(activity, url, "{}", r, GoZBS2C.class, "p");
		assertTrue(await(r).failed);
		assertEquals("p", r.params);
	}

	@Test
	public void aServerThatNeverAnswersTimesOut() throws Exception {
		// Port 0 picks a free port. Connections can be made but nothing is ever answered, so the
		// read must time out.
		try (ServerSocket stalled = new ServerSocket(0)) {
			Exception[] thrown = new Exception[1];
			Thread call = new Thread(() -> {
				try {
					GG.loaderMgr.loadFromServerByUrl("http://127.0.0.1:" + stalled.getLocalPort() + "/x", new StringBuffer("{}"));
				} catch (Exception e) {
					thrown[0] = e;
				}
			});
			// As a daemon the thread cannot keep the JVM alive if it hangs, and join caps the wait
			// at 40 s.
			call.setDaemon(true);
			call.start();
			call.join(40000);
			assertFalse(call.isAlive());
			assertTrue(thrown[0].getCause() instanceof SocketTimeoutException);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络通信失败，请您稍后再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkNothingIsSent() throws Exception {
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Cleared so any request sent would show up here.
		server.lastBody = null;
		try {
			GG.loaderMgr.loadFromServerByUrl(GG.configMgr.getServerUrl("get_list_templateType"), new StringBuffer("{}"));
			fail();
		} catch (Exception e) {
			// With no network the message sits on the exception itself, not on its cause.
			assertEquals("没有网络", e.getMessage());
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您的手机没有网络可用！", ShadowToast.getTextOfLatestToast());
		assertNull(server.lastBody);
	}

	@Test
	public void emptyResults() {
		// An empty string or "[]" is empty without a toast, null toasts, and a non-empty array
		// passes.
		assertFalse(GG.loaderMgr.isServerResultNotEmpty(""));
		assertFalse(GG.loaderMgr.isServerResultNotEmpty("[]"));
		assertNull(ShadowToast.getLatestToast());
		assertTrue(GG.loaderMgr.isServerResultNotEmpty("[{\"TypeId\":1}]"));
		assertFalse(GG.loaderMgr.isServerResultNotEmpty(null));
		assertEquals("服务器返回NULL", ShadowToast.getTextOfLatestToast());
	}
}
