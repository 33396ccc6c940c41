/*
 * Checks push registration and message handling through the MiPushClient and PushMessageReceiver
 * classes under Robolectric. setUp unregisters push and stores the declaration flag. push()
 * broadcasts a MiPushMessage to the app's own package, drains the main looper and returns any
 * activity started. logged() checks the level of the first matching line under the MSGPushReceiver
 * tag. The one test covers registration and alias from MainActivity, alias set by the register
 * result alone, failure logs for an empty topic and an unregistered alias, and what an arrived and
 * a clicked message each do.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.evmevia.wqzbsq.module.Other.MSGPushUtil;
import com.evmevia.wqzbsq.module.homepage.MainActivity;
import com.evmevia.zgbq.R;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** Push messages through the Xiaomi push stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// Each test starts unregistered, so the registration seen below comes from MainActivity.
		MiPushClient.unregisterPush(app);
		// Committed before any activity is built, so MainActivity finds the flag already true.
		GG.sharedPreferenceMgr.putBoolean("AcceptDeclaration", true);
		GG.sharedPreferenceMgr.commit();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent push(String action, String kind, String content) {
		// setPackage limits delivery to the app's own receivers. The message kind rides along as
		// an extra and may be null.
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage(content))
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE_KIND, kind));
		idle();
		// getNextStartedActivity takes the next started activity off the queue and returns null
		// when none was started.
		return shadowOf(app).getNextStartedActivity();
	}

	private boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MSGPushReceiver")) {
			// Only the first line containing the text decides. Its level must be ERROR when the
			// text mentions "failed" and INFO otherwise.
			if (item.msg.contains(text)) return item.type == (text.contains("failed") ? Log.ERROR : Log.INFO);
		}
		return false;
	}

	@Test
	public void mainRegistersSetsTheTopicAliasAndHandlesNotifications() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		String regId = MiPushClient.getRegId(main);
		assertNotNull(regId);
		assertTrue(logged("register mipush success, regid: " + regId));
		assertEquals(Collections.singletonList("zgbq"), MiPushClient.getAllAlias(main));
		assertTrue(logged("set alias zgbq success."));

		// the "register" result alone (not the direct call in startPushService) sets the alias again
		MiPushClient.unsetAlias(main, "zgbq", null);
		// Right after registerPush the alias is still empty. It reappears only once the looper
		// runs and the register result is handled.
		MiPushClient.registerPush(main, MSGPushUtil.APP_ID, MSGPushUtil.APP_KEY);
		assertTrue(MiPushClient.getAllAlias(main).isEmpty());
		idle();
		assertEquals(Collections.singletonList("zgbq"), MSGPushUtil.getInstance().getAllAlias());

		MSGPushUtil.getInstance().setTopic("");
		idle();
		// The two spaces come from the empty topic inside the logged message.
		assertTrue(logged("set topic  failed, error code: 1, reason: empty argument"));
		// After the push service stops, setting an alias fails as not registered.
		MSGPushUtil.getInstance().stopPushService();
		MSGPushUtil.getInstance().setAlias("x");
		idle();
		assertTrue(logged("set alias x failed, error code: 2, reason: not registered"));

		// Cleared so the check below sees only broadcasts caused by this message.
		shadowOf(app).clearBroadcastIntents();
		// An arrived message starts no activity but sends a "Main_Const_Receive_Msg" broadcast.
		assertNull(push(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, null, "hi"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "Main_Const_Receive_Msg".equals(i.getAction())));

		Intent open = push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, PushMessageReceiver.KIND_NOTIFICATION_CLICKED, "hello");
		// The clicked action comes from the string resource, and it resolves to StartActivity.
		assertEquals(app.getString(R.string.msgpush_clicked_action), open.getAction());
		assertEquals("hello", open.getStringExtra("msg_content"));
		assertEquals(StartActivity.class.getName(),
				app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		// Empty content adds no "msg_content" extra. NEW_TASK is set because the receiver starts
		// the activity from a non-activity context.
		open = push(PushMessageReceiver.ACTION_RECEIVE_MESSAGE, PushMessageReceiver.KIND_NOTIFICATION_CLICKED, "");
		assertFalse(open.hasExtra("msg_content"));
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
