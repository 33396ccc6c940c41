/*
 * Checks start-up: the application object has set up Fresco, the configuration and the loader
 * manager, and StartActivity fades its content in and then hands over to MainActivity.
 * MainActivity's first-run disclaimer stores AcceptDeclaration in shared preferences when
 * accepted, is not shown again once stored, and finishes the activity when refused.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.animation.Animation;
import android.widget.TextView;

import com.evmevia.wqzbsq.module.homepage.MainActivity;
import com.evmevia.zgbq.R;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Launch and the first-run disclaimer. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchInitialisesTheAppFadesInAndOpensMainAfterTheCountDown() throws Exception {
		TestSupport.server();
		assertTrue(Fresco.hasBeenInitialized());
		// API names resolve to a server on the loopback address, the local server.
		assertTrue(GG.configMgr.getServerUrl("get_list_template").startsWith("http://127.0.0.1:"));
		assertNotNull(GG.loaderMgr);

		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).create();
		Animation fade = ((android.view.ViewGroup) start.get().findViewById(android.R.id.content)).getChildAt(0).getAnimation();
		assertEquals(800, fade.getDuration());
		// Nothing is started on create, so the hand-over waits for the countdown.
		assertNull(shadowOf(start.get()).getNextStartedActivity());
		start.start().resume().visible();

		// Running 500 ms of main-looper time fires the delayed start of MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent next = shadowOf(start.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.get().isFinishing());
	}

	@Test
	public void disclaimerIsAcceptedOnceAndExitEndsTheApp() throws Exception {
		TestSupport.server();
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(first.getString(R.string.statement),
				((TextView) dialog.findViewById(R.id.txt_notice_content)).getText().toString());
		dialog.findViewById(R.id.btn_notice_ok).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(GG.sharedPreferenceMgr.getBoolean("AcceptDeclaration", false));

		// With the flag stored, a fresh MainActivity shows no dialog.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());

		// Clearing and committing the flag brings the dialog back for the refusal case.
		GG.sharedPreferenceMgr.putBoolean("AcceptDeclaration", false);
		GG.sharedPreferenceMgr.commit();
		MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_notice_cancel).performClick();
		assertTrue(refused.isFinishing());
		// Refusing leaves the flag false, so the dialog would show again on the next launch.
		assertFalse(GG.sharedPreferenceMgr.getBoolean("AcceptDeclaration", false));
	}
}
