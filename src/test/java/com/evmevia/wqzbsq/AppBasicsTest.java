/*
 * Robolectric tests for app-wide pieces: back-key exit on MainActivity and NetworkActivity,
 * AppConfig's properties file and picture folders, the variants of the dialog manager, the wait
 * and progress dialogs, and the device info built by AndroidInfoUtils. Each test builds its own
 * activities. The helpers shown and click check a notice dialog's texts and buttons, and the
 * listeners under test record their labels in the shared ran list, which click compares against
 * the expected labels and then empties.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.module.Other.NetworkActivity;
import com.evmevia.wqzbsq.module.Other.XnwProgressDialog;
import com.evmevia.wqzbsq.module.homepage.MainActivity;
import com.evmevia.wqzbsq.utils.AndroidInfoUtils;
import com.evmevia.zgbq.R;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/** Double back, the settings store, dialogs and device info. */
@RunWith(RobolectricTestRunner.class)
public class AppBasicsTest {
	private Application app;
	/**
	 * Labels appended by the test's ok and cancel listeners; click clears it after each check, so
	 * each check sees only what one dialog ran.
	 */
	private final List<String> ran = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Called only for its effect; the returned server is not used in these tests.
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		GG.sharedPreferenceMgr.putBoolean("AcceptDeclaration", true);
		GG.sharedPreferenceMgr.commit();
	}

	/**
	 * Sends a full press, down then up, and reports only whether the down event was handled.
	 */
	private static boolean back(Activity a) {
		boolean handled = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return handled;
	}

	@Test
	public void secondBackWithinTwoSecondsEndsTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NetworkActivity other = Robolectric.buildActivity(NetworkActivity.class).setup().get();
		// The first back press is handled and shows a toast, but does not finish.
		assertTrue(back(main));
		assertEquals("再按一次退出程序", TestSupport.lastToast());
		assertFalse(main.isFinishing());
		// 2100 ms is past the two-second window, so the next press counts as a first press again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(back(main));
		assertFalse(main.isFinishing());
		// 1500 ms later is inside the window, so this press ends the app.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(back(main));
		assertTrue(main.isFinishing());
		// Exiting finishes the other open screen too, not only MainActivity.
		assertTrue(other.isFinishing());

		NetworkActivity net = Robolectric.buildActivity(NetworkActivity.class).setup().get();
		// On NetworkActivity two presses with no time between them close the screen.
		assertTrue(back(net));
		assertFalse(net.isFinishing());
		assertTrue(back(net));
		assertTrue(net.isFinishing());
	}

	@Test
	public void appConfigKeepsPropertiesInThePrivateConfigFileAndMakesPictureFolders() throws Exception {
		AppConfig config = AppConfig.getAppConfig(app);
		config.set("a", "1");
		Properties more = new Properties();
		more.setProperty("b", "2");
		config.set(more);
		assertEquals("1", config.get("a"));
		// remove takes the key out of the file as well, not only out of memory.
		config.remove("a");
		assertNull(config.get("a"));
		Properties file = new Properties();
		// The properties live in a file named "config" inside the app's private "config"
		// directory.
		try (FileInputStream in = new FileInputStream(new File(app.getDir("config", Context.MODE_PRIVATE), "config"))) {
			file.load(in);
		}
		// Only b=2 is left: set(Properties) merged the new key and remove persisted the deletion
		// of a.
		assertEquals("{b=2}", file.toString());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File images = new File(GG.configMgr.getStoragePath(), "imageCache");
		File kept = new File(GG.configMgr.getStoragePath(), "unDelImageCache");
		File internal = new File(app.getFilesDir(), "imageCache");
		for (File dir : new File[] {images, kept, internal}) {
			// The folders are deleted first, deepest entries first because of the reverse sort, so
			// the getters below must create them.
			if (dir.exists()) Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		// With external storage mounted, both folders sit under the configured storage path.
		assertEquals(images.getPath(), AppConfig.getImageSaveDir());
		assertEquals(kept.getPath(), AppConfig.getUnDelImageSaveDir());
		assertTrue(images.isDirectory() && kept.isDirectory());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, pictures fall back to the app's internal files directory.
		assertEquals(internal.getPath(), AppConfig.getImageSaveDir());
		assertTrue(internal.isDirectory());
	}

	/**
	 * Checks the newest dialog: it is showing, it has the message and the ok text, and it has
	 * either the given cancel text or, when cancel is null, a hidden cancel button.
	 */
	private Dialog shown(int message, String ok, String cancel) {
		Dialog d = TestSupport.latestDialog();
		assertTrue(d.isShowing());
		assertEquals(app.getString(message), ((TextView) d.findViewById(R.id.txt_notice_content)).getText().toString());
		TextView okButton = d.findViewById(R.id.btn_notice_ok), cancelButton = d.findViewById(R.id.btn_notice_cancel);
		assertEquals(ok, okButton.getText().toString());
		if (cancel == null) assertEquals(View.GONE, cancelButton.getVisibility());
		else assertEquals(cancel, cancelButton.getText().toString());
		return d;
	}

	/**
	 * Clicks a button, asserts that the dialog closed and that exactly the expected labels ran, in
	 * order, then empties ran.
	 */
	private void click(Dialog d, int button, String... expected) {
		d.findViewById(button).performClick();
		assertFalse(d.isShowing());
		assertEquals(List.of(expected), ran);
		ran.clear();
	}

	@Test
	public void dialogManagerVariantsShowTheirTextsAndRunTheirListeners() {
		NetworkActivity a = Robolectric.buildActivity(NetworkActivity.class).setup().get();
		View.OnClickListener ok = v -> ran.add("ok"), cancel = v -> ran.add("cancel");

		GG.dialogMgr.showDialogCustom(a, R.string.no_network, ok);
		// With only an ok listener given, the default buttons are 确定 and 取消, and cancel runs no
		// listener.
		click(shown(R.string.no_network, "确定", "取消"), R.id.btn_notice_cancel);
		GG.dialogMgr.showDialogCustom(a, R.string.no_network, R.string.agree, R.string.exit, ok);
		Dialog d = shown(R.string.no_network, "同意", "退出");
		// Button texts can come from string ids; with no warning text the warning line stays
		// hidden.
		assertEquals(View.GONE, d.findViewById(R.id.txt_warn_content).getVisibility());
		click(d, R.id.btn_notice_ok, "ok");
		// Ids of -1 keep the default button texts, while a warning string shows the warning line.
		GG.dialogMgr.showDialogCustomByMsg(a, app.getString(R.string.loading), "warn", -1, -1, ok);
		d = shown(R.string.loading, "确定", "取消");
		assertEquals("warn", ((TextView) d.findViewById(R.id.txt_warn_content)).getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.txt_warn_content).getVisibility());
		click(d, R.id.btn_notice_ok, "ok");

		GG.dialogMgr.showDialogCustom(a, R.string.loading, ok, cancel);
		// The variant with two listeners labels its buttons 是 and 否.
		click(shown(R.string.loading, "是", "否"), R.id.btn_notice_cancel, "cancel");
		GG.dialogMgr.showDialogCustomByMsg(a, app.getString(R.string.exit), ok, cancel);
		click(shown(R.string.exit, "是", "否"), R.id.btn_notice_ok, "ok");

		// The ok-only variant hides the cancel button.
		GG.dialogMgr.showDialogCustomByOk(a, R.string.no_network, ok);
		click(shown(R.string.no_network, "确定", null), R.id.btn_notice_ok, "ok");
		GG.dialogMgr.showDialogCustomByOkLongText(a, R.string.statement, ok);
		d = shown(R.string.statement, "确定", null);
		// The long-text variant left-aligns the message; the mask drops the vertical gravity bits.
		assertEquals(Gravity.LEFT, ((TextView) d.findViewById(R.id.txt_notice_content)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		click(d, R.id.btn_notice_ok, "ok");

		// The full variant also sets the dialog's title.
		GG.dialogMgr.showDialog(a, R.string.declaration, R.string.statement, R.string.agree, R.string.exit, Gravity.CENTER, ok, cancel);
		d = shown(R.string.statement, "同意", "退出");
		assertEquals(app.getString(R.string.declaration), ((TextView) d.findViewById(R.id.title)).getText().toString());
		click(d, R.id.btn_notice_cancel, "cancel");
	}

	@Test
	public void waitDialogIsReusedUntilHiddenAndXnwProgressDialogShowsItsMessage() {
		ActivityController<NetworkActivity> c = Robolectric.buildActivity(NetworkActivity.class).setup();
		NetworkActivity a = c.get();
		ProgressDialog wait = a.showWaitDialog();
		assertTrue(wait.isShowing() && a.isWaitingEx());
		assertEquals(app.getString(R.string.loading), shadowOf(wait).getMessage().toString());
		// While it is showing, the wait dialog is reused and only its message changes.
		assertSame(wait, a.showWaitDialog("again"));
		assertEquals("again", shadowOf(wait).getMessage().toString());
		a.hideWaitDialog();
		assertFalse(wait.isShowing() || a.isWaiting());
		// After hiding, the next call builds a new dialog.
		assertNotSame(wait, a.showWaitDialog(R.string.no_network));
		a.hideWaitDialog();

		XnwProgressDialog xnw = new XnwProgressDialog(a, "请稍候");
		xnw.show();
		assertTrue(xnw.isShowing());
		WindowManager.LayoutParams lp = xnw.getWindow().getAttributes(); // centred across the screen
		assertEquals((a.getWindowManager().getDefaultDisplay().getWidth() - lp.width) / 2, lp.x);
		assertEquals("请稍候", ((TextView) xnw.findViewById(R.id.textView1)).getText().toString());
		// Idling lets the posted start of the spinner animation run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((AnimationDrawable) ((ImageView) xnw.findViewById(R.id.imageView1)).getDrawable()).isRunning());
		xnw.dismiss();
		assertFalse(xnw.isShowing());
		// An empty message hides the text line.
		assertEquals(View.GONE, new XnwProgressDialog(a, "").findViewById(R.id.textView1).getVisibility());

		ProgressDialog open = a.showWaitDialog();
		c.destroy(); // a closed screen dismisses its wait dialog and shows none later
		assertFalse(open.isShowing());
		assertNull(a.showWaitDialog());
	}

	@Test
	public void commonInfosCarryMetaDataVersionDisplayAndWifiIp() {
		NetworkActivity a = Robolectric.buildActivity(NetworkActivity.class).setup().get();
		WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0A01A8C0;
		shadowOf(wifi).setDhcpInfo(dhcp);
		long before = System.currentTimeMillis();
		StringBuilder infos = new StringBuilder();
		for (NameValuePair pair : AndroidInfoUtils.getCommonInfos(a)) {
			// TIME is checked as a range, because its exact value depends on the clock.
			if (pair.getName().equals("TIME")) {
				long time = Long.parseLong(pair.getValue());
				assertTrue(time >= before && time <= System.currentTimeMillis());
			} else infos.append(pair.getName()).append('=').append(pair.getValue()).append(';');
		}
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		// The expected string fixes both the order and the value of every pair except TIME.
		assertEquals("PCODE=1;CID=official;PID=zgbq;IMEI=null;IP=192.168.1.10;VER=1.0;PHONE=null;APP_NAME=作个表情;DM="
				+ dm.widthPixels + "x" + dm.heightPixels + ";", infos.toString());
		assertEquals("1.0", AndroidInfoUtils.getVersion(app));
		assertEquals("192.168.1.10", AndroidInfoUtils.getAndroidIP(a));
		shadowOf(wifi).setDhcpInfo(new DhcpInfo()); // Wi-Fi on but not connected: the mobile network's IP
		assertNotEquals("0.0.0.0", AndroidInfoUtils.getAndroidIP(a));
		wifi.setWifiEnabled(false);
		assertNotEquals("0.0.0.0", AndroidInfoUtils.getAndroidIP(a));
		assertFalse(wifi.isWifiEnabled()); // the IP getter leaves Wi-Fi off
	}
}
