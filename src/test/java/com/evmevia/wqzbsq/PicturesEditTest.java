/*
 * Drives PicturesV2Activity through its make, edit, commit, save, share and restore cycle on a
 * pager of TemplateS2C pages, under Robolectric. start builds the activity's intent from the given
 * templates and image-server URLs. The pager helpers drag, shown, waitShown and popup come
 * statically from PicturesPagerTest, and TestSupport supplies served files, the latest dialog and
 * waiting. The first test checks that make locks the pager, loads the textless picture behind a
 * progress dialog, commits typed words into the page bitmap and frees the pager again. The second
 * checks that a textless picture that fails to load toasts and leaves the page and the pager as
 * they were.
 */
package com.evmevia.wqzbsq;

import static com.evmevia.wqzbsq.PicturesPagerTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.module.Other.PicturesV2Activity;
import com.evmevia.wqzbsq.module.Other.XnwProgressDialog;
import com.evmevia.wqzbsq.module.Share.PopupShareProduct;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.zgbq.R;

import uk.co.senab.photoview.ImageViewWithText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/** Editing a page of the pager. */
@RunWith(RobolectricTestRunner.class)
public class PicturesEditTest {

	/**
	 * The demo name fills both the memo and the demo URL. The empty name is the textless picture
	 * the page switches to on make, and it is compared later against the copy under the server
	 * root's "empty" folder.
	 */
	static TemplateS2C template(int id, String demo, String empty) {
		TemplateS2C t = new TemplateS2C();
		t.TemplateId = id;
		t.TemplateMemo = demo;
		t.TemplateDemoUrl = demo;
		t.TemplateUrl = empty;
		return t;
	}

	/** Started as GalleryHorizontalScrollView starts it, on page 0. */
	static PicturesV2Activity start(TemplateS2C... list) throws Exception {
		TestSupport.server();
		ArrayList<TemplateS2C> data = new ArrayList<>();
		ArrayList<String> urls = new ArrayList<>();
		for (TemplateS2C t : list) {
			data.add(t);
			// urls and dataList are filled in the same loop, so index i in one matches index i in
			// the other. Each URL is the image server followed by the encoded demo name.
			urls.add(GG.configMgr.getImgServer() + UrlUtil.encodeUrlName(t.TemplateDemoUrl));
		}
		// Only list[0] goes in as the "TemplateS2C" extra, which matches currentPosition 0.
		// setup() carries the activity through create, start and resume before the tests touch its
		// views.
		return Robolectric.buildActivity(PicturesV2Activity.class, new Intent().putExtra("TemplateS2C", list[0])
				.putExtra("TypeName", "动漫").putExtra("urls", urls).putExtra("dataList", data)
				.putExtra("currentPosition", 0)).setup().get();
	}

	static Bitmap served(String path) throws Exception {
		// Decodes the picture straight from the server's root folder, so sameAs comparisons are
		// made against the exact served image rather than a downloaded copy.
		return BitmapFactory.decodeStream(new FileInputStream(new File(TestSupport.server().root, path)));
	}

	static Bitmap bitmap(ViewPager vp) {
		// Assumes the page on screen holds a BitmapDrawable. It throws ClassCastException for any
		// other drawable and NullPointerException when no page lines up with the scroll position
		// or the picture has not arrived.
		return ((BitmapDrawable) shown(vp).getDrawable()).getBitmap();
	}

	static boolean hasWords(Bitmap b) {
		// Scans column by column and stops at the first pixel whose luminance is below 0.2. An
		// all-light bitmap is read in full, width times height pixels, before it returns false.
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (Color.luminance(b.getPixel(x, y)) < 0.2f)
					return true;
		return false;
	}

	static boolean visible(PicturesV2Activity a, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both give false.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void makeLocksThePageLoadsItsTextlessTemplateCommitsSavesSharesAndRestores() throws Exception {
		PicturesV2Activity a = start(template(1001, "火影 鸣人.jpg", "火影 鸣人_empty.jpg"),
				template(1002, "onepiece demo.jpg", "onepiece empty.jpg"));
		ViewPager vp = a.findViewById(R.id.pictures_v);
		a.findViewById(R.id.iv_save).performClick(); // before the picture has come: no crash, no success toast
		assertFalse(ShadowToast.showedToast("已保存至相册！"));
		waitShown(vp);
		// A drag from x 280 to 40 turns one page forward, onto the second template, 1002.
		drag(vp, 280, 40);
		waitShown(vp);

		a.findViewById(R.id.btn_zhizuo).performClick();
		// The dialog is captured once and checked again further down to show that making an
		// already made page starts no new load.
		Dialog progress = TestSupport.latestDialog();
		assertTrue(progress instanceof XnwProgressDialog && progress.isShowing());
		TestSupport.waitFor("textless template", () -> !progress.isShowing());
		// The page now shows the 1002 template's textless picture, and its visible buttons switch
		// from make and save to the single action button.
		assertTrue(bitmap(vp).sameAs(served("empty/onepiece empty.jpg")));
		assertTrue(visible(a, R.id.btn_action) && !visible(a, R.id.btn_zhizuo) && !visible(a, R.id.iv_save));

		// The latest popup is the text editor. Finishing it with text puts the words on the page
		// in line mode.
		View editor = popup().getContentView();
		((EditText) editor.findViewById(R.id.et_editor)).setText("我要成为海贼王");
		editor.findViewById(R.id.btn_edit_finish).performClick();
		ImageViewWithText page = (ImageViewWithText) shown(vp);
		EditorV3Test.tap(page, page.getWidth() - 5, page.getHeight() - 5); // a tap off the words hides the frame, the next one shows it
		assertFalse(page.getLineMode());
		EditorV3Test.tap(page, page.getWidth() - 5, page.getHeight() - 5);
		assertTrue(page.getLineMode());
		// A backward drag while editing leaves the pager on item 1, because the pager is locked
		// until commit or restore.
		drag(vp, 40, 280);
		assertEquals(1, vp.getCurrentItem());
		a.findViewById(R.id.btn_action).performClick();
		Bitmap made = bitmap(vp);
		assertTrue(hasWords(made));
		assertTrue(visible(a, R.id.btn_zhizuo) && visible(a, R.id.iv_save) && !visible(a, R.id.btn_action));
		drag(vp, 40, 280); // the commit frees the pager, and the made page keeps its words
		assertEquals(0, vp.getCurrentItem());
		drag(vp, 280, 40);
		// assertSame checks that it is the same Bitmap object after turning away and back, so the
		// page keeps its committed bitmap instead of reloading it.
		assertSame(made, bitmap(vp));

		a.findViewById(R.id.btn_zhizuo).performClick(); // a made page is edited as it is
		assertFalse(progress.isShowing());
		assertTrue(visible(a, R.id.btn_action));
		a.findViewById(R.id.btn_action).performClick();

		File dir = new File(AppConfig.DEFAULT_SAVE_FILE_PATH);
		// Older files for template 1002 are removed so the pattern match below finds exactly the
		// one this save writes.
		for (File f : dir.listFiles()) if (f.getName().startsWith("1002_")) f.delete();
		a.findViewById(R.id.iv_save).performClick();
		// Expected name: template id, underscore, thirteen digits, underscore, ".jpg".
		File[] saved = dir.listFiles((d, n) -> n.matches("1002_\\d{13}_\\.jpg"));
		assertEquals(1, saved.length);
		Bitmap jpeg = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
		assertEquals(made.getWidth(), jpeg.getWidth());
		assertTrue(hasWords(jpeg));
		assertTrue(ShadowToast.showedToast("已保存至相册！"));

		a.findViewById(R.id.iv_share).performClick();
		PopupShareProduct share = (PopupShareProduct) popup();
		assertTrue(share.isShowing());
		// Here imageURL is a local file holding the made picture, read back and checked for words.
		assertTrue(hasWords(BitmapFactory.decodeStream(new FileInputStream(share.imageURL))));
		share.dismiss();

		// Restore brings the demo picture back, and it arrives asynchronously, hence the wait.
		a.findViewById(R.id.iv_restore).performClick();
		Bitmap demo = served("img/onepiece demo.jpg");
		TestSupport.waitFor("demo picture", () -> bitmap(vp).sameAs(demo));
		// After a restore the page is no longer made, so make loads again behind a new progress
		// dialog.
		a.findViewById(R.id.btn_zhizuo).performClick();
		assertTrue(TestSupport.latestDialog().isShowing());
		TestSupport.waitFor("editing", () -> visible(a, R.id.btn_action));
		a.findViewById(R.id.iv_restore).performClick(); // restore frees the pager too
		drag(vp, 40, 280);
		assertEquals(0, vp.getCurrentItem());
	}

	@Test
	public void aTemplateThatCannotBeLoadedToastsAndStaysOutOfEditing() throws Exception {
		// The first template's textless picture is expected not to load, which triggers the
		// network-error toast.
		PicturesV2Activity a = start(template(1003, "conan.jpg", "no such picture.jpg"), template(1001, "火影 鸣人.jpg", "火影 鸣人_empty.jpg"));
		ViewPager vp = a.findViewById(R.id.pictures_v);
		waitShown(vp);
		Bitmap demo = bitmap(vp);
		a.findViewById(R.id.btn_zhizuo).performClick();
		Dialog progress = TestSupport.latestDialog();
		TestSupport.waitFor("failure", () -> !progress.isShowing());
		assertTrue(ShadowToast.showedToast("网络链接错误，请修复网络链接后再测试！"));
		// The page keeps the very same demo Bitmap, and the action button never appears.
		assertSame(demo, bitmap(vp));
		assertFalse(visible(a, R.id.btn_action));
		drag(vp, 280, 40); // and the pager still turns
		assertEquals(1, vp.getCurrentItem());
	}
}
