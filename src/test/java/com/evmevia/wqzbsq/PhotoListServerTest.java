/*
 * Runs PhotoListActivity against the local template server. open builds the intent MainActivity
 * would send and waits for the demo picture and, when signs are given, for the first sign's old
 * text. Making a picture sends the typed words as JSON in the request's d field; sentD checks that
 * the last call was zbsq_goZB and decodes that field. The server's picture then replaces the demo
 * until restore brings the demo back. Empty input, a failed call, an empty sign list and a
 * NOT_SIGN template, which sends no request, are covered too.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.module.Other.PhotoListActivity;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.zgbq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;

import templateserver.TemplateServer;

/** PhotoListActivity's words drawn by the server (zbsq_listSign, zbsq_goZB). */
@RunWith(RobolectricTestRunner.class)
public class PhotoListServerTest {
	private TemplateServer server;
	private PhotoListActivity activity;

	@Before
	public void startServer() throws Exception {
		server = TestSupport.server();
	}

	/** Opens the screen as MainActivity does, and waits for the demo picture (and the sign list, if any). */
	private void open(int id, String demo, String key, String... signs) throws Exception {
		// The template carries only the id, the demo name and the key.
		TemplateS2C t = new TemplateS2C();
		t.TemplateId = id;
		t.TemplateDemoUrl = demo;
		t.TemplateKey = key;
		ArrayList<String> urls = new ArrayList<>();
		urls.add(GG.configMgr.getImgServer() + demo);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoListActivity.class)
				.putExtra("TemplateS2C", t).putExtra("TypeName", "动漫").putExtra("urls", urls).putExtra("currentPosition", 0);
		activity = Robolectric.buildActivity(PhotoListActivity.class, intent).setup().get();
		// With no signs passed, only the demo picture is waited for.
		TestSupport.waitFor("demo picture and signs", () -> picture() != null
				&& (signs.length == 0 || text(R.id.tv_oldtext).equals(signs[0])));
	}

	private Bitmap picture() {
		ImageView view = activity.findViewById(R.id.iv_logo);
		// Returns null until the view holds a bitmap drawable.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int shown(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private String sentD() throws Exception {
		assertEquals("zbsq_goZB", server.lastApi);
		// Takes everything after "&d=" (the +3 skips those characters) and URL-decodes it, so d
		// must be the last field of the body.
		return URLDecoder.decode(server.lastBody.substring(server.lastBody.indexOf("&d=") + 3), "UTF-8");
	}

	@Test
	public void oneSignIsDrawnByTheServerThenRestored() throws Exception {
		open(1001, "火影 鸣人.jpg", "ZB", "我要成为火影");
		Bitmap demo = picture();
		// With a single sign, the sign selector stays hidden.
		assertEquals(View.GONE, shown(R.id.sv_selectbutton));
		((EditText) activity.findViewById(R.id.tv_name)).setText("WWWWWWWWWWWW");
		activity.findViewById(R.id.btn_action).performClick();
		TestSupport.waitFor("the server's picture", () -> shown(R.id.iv_restore) == View.VISIBLE);
		// The sign id 11 comes from the server's sign list for template 1001.
		assertEquals("{\"TemplateId\":1001,\"SignList\":[{\"SignId\":11,\"SignText\":\"WWWWWWWWWWWW\"}]}", sentD());
		Bitmap made = picture();
		assertEquals(300, made.getWidth());
		// the typed words reach past the demo's sign text (x 20..164 at y 180): dark pixels there now
		int dark = 0;
		// In x 200 to 289 and y 160 to 181, every demo pixel has a low byte, the blue channel,
		// above 80, and more than 20 pixels of the made picture fall below 80.
		for (int x = 200; x < 290; x++) {
			for (int y = 160; y < 182; y++) {
				dark += (made.getPixel(x, y) & 0xff) < 80 ? 1 : 0;
				assertTrue((demo.getPixel(x, y) & 0xff) > 80);
			}
		}
		assertTrue(dark > 20);
		assertEquals(View.VISIBLE, shown(R.id.iv_share));
		assertEquals(View.GONE, shown(R.id.btn_action));

		// a real tap on the made picture opens its menu, whose 保存到相册 writes it
		EditorV3Test.tap(activity.findViewById(R.id.iv_logo), 150, 100);
		PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(menu != null && menu.isShowing());
		menu.getContentView().findViewById(R.id.popup_save).performClick();
		// Matches the template id, 13 digits and "_.jpg".
		File[] saved = new File(AppConfig.DEFAULT_SAVE_FILE_PATH).listFiles((dir, name) -> name.matches("1001_\\d{13}_\\.jpg"));
		assertEquals(1, saved.length);
		SaveToGalleryTest.assertSaved(saved[0], "火影 鸣人.jpg", 300, 200);

		activity.findViewById(R.id.iv_restore).performClick();
		assertEquals(View.VISIBLE, shown(R.id.btn_action));
		assertEquals(View.GONE, shown(R.id.iv_restore));
		// Restoring brings back a bitmap equal to the demo.
		TestSupport.waitFor("the demo picture again", () -> picture().sameAs(demo));
	}

	@Test
	public void severalSignsKeepTheirOwnTextAndTheImeMakes() throws Exception {
		open(1002, "onepiece demo.jpg", "ZB", "路飞");
		LinearLayout buttons = activity.findViewById(R.id.rl_selectbutton);
		EditText input = activity.findViewById(R.id.tv_name);
		assertEquals(View.VISIBLE, shown(R.id.sv_selectbutton));
		// Two signs give two buttons, with the first selected.
		assertEquals(2, buttons.getChildCount());
		assertTrue(buttons.getChildAt(0).isSelected());
		input.setText("A");
		// Switching signs keeps each sign's words: the second shows its old text and an empty
		// input, and going back restores "A".
		buttons.getChildAt(1).performClick();
		assertEquals("我是要成为海贼王的男人", text(R.id.tv_oldtext));
		assertEquals("", input.getText().toString());
		assertFalse(buttons.getChildAt(0).isSelected());
		input.setText("B");
		buttons.getChildAt(0).performClick();
		assertEquals("A", input.getText().toString());
		// The IME action makes the picture just as the button does.
		input.onEditorAction(EditorInfo.IME_NULL);
		TestSupport.waitFor("the server's picture", () -> shown(R.id.iv_restore) == View.VISIBLE);
		// Both signs are sent in id order, each with its own words.
		assertEquals("{\"TemplateId\":1002,\"SignList\":[{\"SignId\":21,\"SignText\":\"A\"},{\"SignId\":22,\"SignText\":\"B\"}]}", sentD());

		// the selected sign's words cleared before making again are no longer sent
		activity.findViewById(R.id.iv_restore).performClick();
		// The first sign (21) is selected and now empty, so only sign 22 is sent.
		input.setText("");
		activity.findViewById(R.id.btn_action).performClick();
		TestSupport.waitFor("the second picture", () -> shown(R.id.iv_restore) == View.VISIBLE);
		assertEquals("{\"TemplateId\":1002,\"SignList\":[{\"SignId\":22,\"SignText\":\"B\"}]}", sentD());
	}

	@Test
	public void statusZeroEmptySignListAndNotSign() throws Exception {
		open(1001, "火影 鸣人.jpg", "ZB", "我要成为火影");
		activity.findViewById(R.id.btn_action).performClick();
		// With no words typed, the make ends in this toast, with no wait dialog and the button
		// still shown.
		TestSupport.waitFor("status 0", () -> "请输入要写的文字".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isWaitingEx());
		assertEquals(View.VISIBLE, shown(R.id.btn_action));

		// a failed call (here offline) hides the wait dialog too, so the next make goes out
		ConnectivityManager cm = GG.main_app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.findViewById(R.id.btn_action).performClick();
		// The wait dialog shows as soon as the button is clicked, before the call fails.
		assertTrue(activity.isWaitingEx());
		TestSupport.waitFor("the failed call", () -> !activity.isWaitingEx());
		shadowOf(cm).setActiveNetworkInfo(online);
		((EditText) activity.findViewById(R.id.tv_name)).setText("鸣人");
		activity.findViewById(R.id.btn_action).performClick();
		TestSupport.waitFor("the server's picture", () -> shown(R.id.iv_restore) == View.VISIBLE);

		// Template 3002 has no signs; its empty sign list is logged as a failure under the tag
		// awaited below.
		open(3002, "nosign.jpg", "ZB");
		TestSupport.waitFor("the empty sign list", () -> ShadowLog.getLogsForTag("zbsq_goZB, size=").stream()
				.anyMatch(l -> l.msg.equals("failure!!!")));
		activity.findViewById(R.id.btn_action).performClick();
		assertEquals("签名列表为空，请返回主界面重新进入！", ShadowToast.getTextOfLatestToast());

		// With lastApi cleared, any request made while opening 1003 would show up in it.
		server.lastApi = null;
		open(1003, "conan.jpg", "NOT_SIGN");
		assertEquals(View.VISIBLE, shown(R.id.topbar_right));
		assertEquals(View.GONE, shown(R.id.rl_action));
		assertNull(server.lastApi);
		// a real press held past the long-press timeout
		EditorV3Test.touch(activity.findViewById(R.id.iv_logo), MotionEvent.ACTION_DOWN, 150, 100);
		// The press is held for 800 ms of looper time and then released, which opens the picture's
		// menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		EditorV3Test.touch(activity.findViewById(R.id.iv_logo), MotionEvent.ACTION_UP, 150, 100);
		assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
	}
}
