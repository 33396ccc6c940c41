/*
 * Tests MainActivity's version check against the "version" entry of the shared template server.
 * Each test sets that entry with setVersion(name, forced), opens MainActivity, waits for a notice
 * dialog containing the expected text and presses its buttons. assertInstalled waits for the
 * install intent and compares the saved APK byte for byte with the server's download/zgbq.apk.
 * setUp keeps a copy of the entry and restore puts it back, because other test classes use the
 * same server. setUp also resets the app's shared state so every test starts like a fresh launch.
 */
package com.evmevia.wqzbsq;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.manager.DownloadService;
import com.evmevia.wqzbsq.module.Other.NetworkActivity;
import com.evmevia.wqzbsq.module.homepage.MainActivity;
import com.evmevia.wqzbsq.module.version.DownloadDailog;
import com.evmevia.zgbq.R;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import templateserver.TemplateServer;

/** Version check and update. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
	private TemplateServer server;
	/**
	 * A deep copy, because tests change the entry in place (for example its AppUrl), and a plain
	 * reference would restore the changed object.
	 */
	private JsonElement version;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		version = server.data.get("version").deepCopy();
		// Accepting the declaration keeps the first-run disclaimer from opening and becoming the
		// latest dialog.
		GG.sharedPreferenceMgr.putBoolean("AcceptDeclaration", true);
		GG.sharedPreferenceMgr.commit();
		GG.isActive = false; // the app is just starting: MainActivity's first resume checks
		GG.versionMgr.setIsUpdating(false);
		// Removing an earlier APK means the byte comparison in assertInstalled proves that this
		// test downloaded it.
		new File(AppConfig.DEFAULT_SAVE_FILE_PATH, "zgbq.apk").delete();
	}

	@After
	public void restore() {
		// Writes to server.data are synchronized on the server, as in the tests.
		synchronized (server) {
			server.data.add("version", version);
		}
	}

	@Test
	public void optionalUpdateDownloadsInTheBackgroundAndInstalls() throws Exception {
		server.setVersion("2.0", false);
		Robolectric.buildActivity(MainActivity.class).setup();
		dialogSaying("2.0").findViewById(R.id.btn_notice_ok).performClick();
		// For an optional update, OK starts DownloadService. Robolectric does not run started
		// services, so the test builds it and calls startCommand (flags 0, start id 1).
		Intent service = shadowOf(GG.main_app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		assertInstalled();
	}

	@Test
	public void forcedUpdateInstallsWithProgressAndAsksAgainOnReturnWhereCancelExits() throws Exception {
		server.setVersion("2.0", true);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		String forced = GG.main_app.getString(R.string.version_down_notice_1, "2.0");
		dialogSaying(forced).findViewById(R.id.btn_notice_ok).performClick();
		// A forced update shows a DownloadDailog instead, which reaches 100 and closes once the
		// install starts.
		DownloadDailog progress = (DownloadDailog) TestSupport.latestDialog();
		assertInstalled();
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pb_download)).getProgress());
		assertFalse(progress.isShowing());

		// leaving the app and coming back checks again; a forced update skips the 30 s limit
		importance(IMPORTANCE_CACHED);
		// The process list reads as cached before stop and as foreground before restart; after
		// stop GG.isActive is false, so the resume counts as a return to the app.
		main.pause().stop();
		assertFalse(GG.isActive);
		importance(IMPORTANCE_FOREGROUND);
		main.restart().resume();
		Dialog again = dialogSaying(forced);
		// A second open activity shows that cancel finishes it as well, not only MainActivity.
		NetworkActivity other = Robolectric.buildActivity(NetworkActivity.class).setup().get();
		again.findViewById(R.id.btn_notice_cancel).performClick();
		assertTrue(main.get().isFinishing());
		assertTrue(other.isFinishing());
	}

	@Test
	public void sameVersionIsNewestRepeatWithin30sIsSkippedAndFailureToasts() throws Exception {
		server.setVersion("1.0", false);
		// With isActive already true, MainActivity's first resume does not check by itself (see
		// setUp), so only the explicit calls below check.
		GG.isActive = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GG.versionMgr.checkNewVersion(main, true);
		TestSupport.waitFor("newest", () -> main.getString(R.string.already_is_newest).equals(TestSupport.lastToast()));
		assertNull(TestSupport.latestDialog());

		server.setVersion("2.0", false);
		// This call adds no dialog and no toast: it falls inside the 30 s limit.
		GG.versionMgr.checkNewVersion(main, true); // within 30 s: skipped
		// Backdating the last check by 31 s lets the next check pass the limit.
		GG.sharedPreferenceMgr.putLong("updateTime", System.currentTimeMillis() - 31000);
		GG.sharedPreferenceMgr.commit();
		synchronized (server) {
			// A string instead of an object makes the check fail and toast version_check_failed.
			server.data.addProperty("version", "broken");
		}
		GG.versionMgr.checkNewVersion(main, true);
		TestSupport.waitFor("failure", () -> main.getString(R.string.version_check_failed).equals(TestSupport.lastToast()));
		assertNull(TestSupport.latestDialog());
		// Two toasts: "newest" and the failure; the skipped call added none.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void versionPartsCompareAsNumbersAndAFailedForcedDownloadClosesItsProgress() throws Exception {
		// With 1.9 installed and 1.10 offered, the update dialog appears only if each part is
		// compared as a number (10 > 9); compared as text, "1.10" sorts before "1.9".
		shadowOf(GG.main_app.getPackageManager()).getInternalMutablePackageInfo(GG.main_app.getPackageName()).versionName = "1.9";
		server.setVersion("1.10", true);
		synchronized (server) {
			// missing.apk is not on the server, so the forced download fails.
			server.data.getAsJsonObject("version").addProperty("AppUrl", "{server}/download/missing.apk");
		}
		Robolectric.buildActivity(MainActivity.class).setup();
		dialogSaying(GG.main_app.getString(R.string.version_down_notice_1, "1.10")).findViewById(R.id.btn_notice_ok).performClick();
		Dialog progress = TestSupport.latestDialog();
		assertTrue(progress instanceof DownloadDailog);
		TestSupport.waitFor("download failed", () -> !progress.isShowing());
		assertEquals(GG.main_app.getString(R.string.down_failed), TestSupport.lastToast());
	}

	private Dialog dialogSaying(String text) throws Exception {
		TestSupport.waitFor("dialog " + text, () -> {
			Dialog d = TestSupport.latestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.txt_notice_content) != null
					&& ((TextView) d.findViewById(R.id.txt_notice_content)).getText().toString().contains(text);
		});
		return TestSupport.latestDialog();
	}

	private void assertInstalled() throws Exception {
		Intent[] install = new Intent[1];
		// A one-element array holds the result, since the lambda cannot assign a local variable;
		// each poll takes the next started activity from Robolectric's queue.
		TestSupport.waitFor("install", () -> (install[0] = shadowOf(GG.main_app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertEquals(new File(AppConfig.DEFAULT_SAVE_FILE_PATH, "zgbq.apk"), apk);
		assertArrayEquals(Files.readAllBytes(new File(server.root, "download/zgbq.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	private void importance(int importance) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
				GG.main_app.getPackageName(), android.os.Process.myPid(), null);
		p.importance = importance;
		shadowOf((ActivityManager) GG.main_app.getSystemService(ActivityManager.class))
				.setProcesses(Collections.singletonList(p));
	}
}
