/*
 * Checks that saving from each screen writes the picture on show as a JPEG under
 * AppConfig.DEFAULT_SAVE_FILE_PATH, and checks BitmapUtil.saveImageToGallery on its own. template
 * builds a screen's intent, target deletes the expected file first, and shown waits for the
 * picture. assertSaved checks the success toast, the size and a colour match at the centre against
 * the served image. The first test saves from PhotoListActivity's long-click menu,
 * PhotoListV3Activity's save button and PicturesActivity's save button. The second checks naming,
 * the media-scanner broadcast and null or empty input.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.module.Other.BitmapUtil;
import com.evmevia.wqzbsq.module.Other.PhotoListActivity;
import com.evmevia.wqzbsq.module.Other.PhotoListV3Activity;
import com.evmevia.wqzbsq.module.Other.PicturesActivity;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.zgbq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Saving the shown picture to the gallery from each screen. */
@RunWith(RobolectricTestRunner.class)
public class SaveToGalleryTest {

	@Before
	public void server() throws Exception {
		TestSupport.server();
	}

	static Intent template(Class<?> screen, int id, String demo, String key, String type) {
		TemplateS2C t = new TemplateS2C();
		t.TemplateId = id;
		t.TemplateDemoUrl = demo;
		// replace swaps every ".jpg" in the name, so "conan.jpg" becomes "conan_empty.jpg".
		t.TemplateUrl = demo.replace(".jpg", "_empty.jpg");
		t.TemplateKey = key;
		return new Intent(GG.main_app, screen).putExtra("TemplateS2C", t).putExtra("TypeName", type);
	}

	static File target(String name) {
		File f = new File(AppConfig.DEFAULT_SAVE_FILE_PATH, name);
		// The file is deleted so an earlier run's file can't satisfy the checks. The File is still
		// returned for assertSaved to read.
		f.delete();
		return f;
	}

	static void shown(Activity a, ImageView view) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestSupport.waitFor("picture of " + a, () -> view.getDrawable() != null);
	}

	/** The file is the toast-announced JPEG of the served picture (same colour at its centre). */
	static void assertSaved(File f, String served, int w, int h) throws Exception {
		// The latest toast must be exactly the success text, not merely one of several shown.
		assertEquals("已保存至相册！", TestSupport.lastToast());
		Bitmap saved = BitmapFactory.decodeFile(f.getPath());
		// A width or height of 0 skips that check, because the saved value is compared with
		// itself.
		assertEquals(w > 0 ? w : saved.getWidth(), saved.getWidth());
		assertEquals(h > 0 ? h : saved.getHeight(), saved.getHeight());
		Bitmap ref = BitmapFactory.decodeFile(new File(TestSupport.server().root, "img/" + served).getPath());
		// Centre pixels only. For a 300x200 picture that is (150, 100).
		int a = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2), b = ref.getPixel(ref.getWidth() / 2, ref.getHeight() / 2);
		// The summed RGB differences must be under 24 to allow for JPEG loss. Differences of 10, 8
		// and 5 sum to 23 and pass.
		assertTrue(Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b)) < 24);
	}

	@Test
	public void eachSavePathWritesTheShownPictureAsJpeg() throws Exception {
		File f = target("1003_1234_.jpg");
		PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class,
				template(PhotoListActivity.class, 1003, "conan.jpg", "NOT_SIGN", "动漫")).setup().get();
		ImageView logo = list.findViewById(R.id.iv_logo);
		shown(list, logo);
		// The long click opens the popup whose save entry is clicked next.
		logo.performLongClick();
		shadowOf(GG.main_app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_save).performClick();
		assertSaved(f, "conan.jpg", 300, 200);

		f = target("10001_1234_.jpg");
		PhotoListV3Activity v3 = Robolectric.buildActivity(PhotoListV3Activity.class,
				template(PhotoListV3Activity.class, 10001, "熊猫头 斗图.jpg", "ZB", "表情")).setup().get();
		shown(v3, v3.findViewById(R.id.iv_logo));
		v3.findViewById(R.id.iv_save).performClick();
		// Zeros skip the size check for this screen.
		assertSaved(f, "熊猫头 斗图.jpg", 0, 0);

		f = target("E781ABE5BDB120E9B8A3E4BABA.jpg");
		String img = GG.configMgr.getImgServer();
		Intent urls = new Intent(GG.main_app, PicturesActivity.class).putExtra("currentPosition", 0).putExtra("TypeName", "动漫")
				.putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList(img + "%E7%81%AB%E5%BD%B1%20%E9%B8%A3%E4%BA%BA.jpg", img + "conan.jpg")));
		PicturesActivity pager = Robolectric.buildActivity(PicturesActivity.class, urls).setup().get();
		// The first page's picture is child 0 of the pager's child 0.
		shown(pager, (ImageView) ((ViewGroup) ((ViewGroup) pager.findViewById(R.id.pictures_v)).getChildAt(0)).getChildAt(0));
		pager.findViewById(R.id.iv_save).performClick();
		assertSaved(f, "火影 鸣人.jpg", 300, 200);
	}

	@Test
	public void bitmapUtilNamesTheJpegAndTellsTheMediaScanner() throws Exception {
		File dir = new File(AppConfig.DEFAULT_SAVE_FILE_PATH);
		// The folder and its files are removed to show the save creates the folder itself.
		for (File old : dir.exists() ? dir.listFiles() : new File[0]) old.delete();
		dir.delete();
		Bitmap bmp = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		String named = BitmapUtil.saveImageToGallery(GG.main_app, bmp, "named");
		// A given name becomes "<name>.jpg" in the save folder, returned as an absolute path.
		assertEquals(new File(AppConfig.DEFAULT_SAVE_FILE_PATH, "named.jpg").getAbsolutePath(), named);
		assertEquals(8, BitmapFactory.decodeFile(named).getWidth());
		// The saved file is announced with ACTION_MEDIA_SCANNER_SCAN_FILE and its file Uri.
		assertTrue(shadowOf(GG.main_app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
				.equals(i.getAction()) && Uri.fromFile(new File(named)).equals(i.getData())));
		// Null and empty names both get a generated ".jpg" name, and two such saves get different
		// names.
		String a = BitmapUtil.saveImageToGallery(GG.main_app, bmp, null), b = BitmapUtil.saveImageToGallery(GG.main_app, bmp, "");
		assertTrue(a.endsWith(".jpg") && b.endsWith(".jpg") && !a.equals(b));
		// A null bitmap saves nothing and returns null.
		assertNull(BitmapUtil.saveImageToGallery(GG.main_app, null, "x"));
	}
}
