/*
 * Tests PicturesActivity, the plain pager over a list of image URLs, and holds the helpers
 * PicturesEditTest imports statically. drag fakes a finger gesture, then pumps the main looper and
 * computeScroll until the ViewPager settles. shown finds the page whose left edge equals the
 * scroll offset, waitShown waits for its picture, and popup returns the latest popup window. The
 * tests cover the "n/m" counter and the edge toasts, saving and sharing from buttons and from the
 * menu, the index returned on back, and that save and share act only on a picture that has arrived
 * for the page on screen.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.module.Other.PicturesActivity;
import com.evmevia.wqzbsq.module.Share.PopupShareProduct;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.zgbq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;

/** The picture pager. */
@RunWith(RobolectricTestRunner.class)
public class PicturesPagerTest {

	/**
	 * The order sets the pages. Index 2 is the last page, whose URL the share popup is expected to
	 * carry.
	 */
	static final String[] NAMES = {"火影 鸣人.jpg", "conan.jpg", "onepiece demo.jpg"};

	/** A one-finger horizontal drag across the view, then a second of frames. */
	static void drag(View v, float from, float to) {
		// Every event of one gesture shares the same down time t, as MotionEvent expects.
		long t = SystemClock.uptimeMillis();
		// The drag runs across the vertical middle, and only x changes.
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		// Eight moves, 16 ms apart. For 280 to 40 each step is (40 - 280) / 8 = -30 px, giving
		// 250, 220 and so on down to 40.
		for (int i = 1; i <= 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from + (to - from) * i / 8, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
		// Sixty 16 ms frames make 960 ms, enough for the settle animation to finish.
		for (int i = 0; i < 60; i++) { // frames: the pager settles in computeScroll
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			v.computeScroll();
		}
	}

	/** The picture of the page on screen. */
	static ImageView shown(ViewPager vp) {
		// The child whose left edge equals scrollX is the page on screen, and its child 0 is the
		// picture. The loop returns null mid-scroll, when no child lines up.
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == vp.getScrollX())
				return (ImageView) ((ViewGroup) vp.getChildAt(i)).getChildAt(0);
		return null;
	}

	static void waitShown(ViewPager vp) throws Exception {
		// 100 ms of looper time lets the load begin before polling for the drawable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestSupport.waitFor("page picture", () -> shown(vp).getDrawable() != null);
	}

	static PicturesActivity start(int position) throws Exception {
		TestSupport.server();
		ArrayList<String> urls = new ArrayList<>();
		for (String n : NAMES)
			urls.add(GG.configMgr.getImgServer() + UrlUtil.encodeUrlName(n));
		// Only URLs are passed, with no dataList, unlike the edit screen.
		return Robolectric.buildActivity(PicturesActivity.class, new Intent().putStringArrayListExtra("urls", urls)
				.putExtra("currentPosition", position).putExtra("TypeName", "动漫")).setup().get();
	}

	static PopupWindow popup() {
		// Reads the newest popup window recorded on the application, whether it is the menu, the
		// editor or the share popup.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void swipeCountsSavesSharesByButtonsAndMenuAndReturnsTheIndex() throws Exception {
		PicturesActivity a = start(1);
		ViewPager vp = a.findViewById(R.id.pictures_v);
		TextView count = a.findViewById(R.id.pictures_tv_count);
		// start(1) shows "2/3": position plus one, over the number of URLs.
		assertEquals("2/3", count.getText().toString());
		// The "TypeName" extra chooses the title drawable, R.drawable.dongman here.
		assertEquals(R.drawable.dongman, shadowOf(((ImageView) a.findViewById(R.id.topbar_title)).getDrawable()).getCreatedFromResId());
		waitShown(vp);

		drag(vp, 280, 40);
		assertEquals(2, vp.getCurrentItem());
		assertEquals("3/3", count.getText().toString());
		waitShown(vp);

		// Deleted first so the decode below reads what this save writes, not a file left from an
		// earlier run.
		File saved = new File(AppConfig.DEFAULT_SAVE_FILE_PATH, "onepiece20demo.jpg");
		saved.delete();
		a.findViewById(R.id.iv_save).performClick();
		Bitmap jpeg = BitmapFactory.decodeStream(new FileInputStream(saved));
		// Compared as one string so a failure shows both sizes at once.
		assertEquals(320 + "x" + 240, jpeg.getWidth() + "x" + jpeg.getHeight());
		assertTrue(ShadowToast.showedToast("已保存至相册！"));

		a.findViewById(R.id.iv_share).performClick();
		PopupShareProduct share = (PopupShareProduct) popup();
		assertTrue(share.isShowing());
		// In this pager the share popup gets the page's server URL, not a local file.
		assertEquals(GG.configMgr.getImgServer() + UrlUtil.encodeUrlName(NAMES[2]), share.imageURL);
		share.dismiss();

		saved.delete();
		// Toasts are cleared so the menu save's toast is checked on its own.
		ShadowToast.reset();
		// topbar_right opens the menu popup, and popup() then returns that menu.
		a.findViewById(R.id.topbar_right).performClick();
		popup().getContentView().findViewById(R.id.popup_save).performClick();
		assertTrue(saved.isFile());
		assertTrue(ShadowToast.showedToast("已保存至相册！"));
		a.findViewById(R.id.topbar_right).performClick();
		popup().getContentView().findViewById(R.id.dropdown_share).performClick();
		// The earlier dismissed share popup object is showing again, so the menu reuses the same
		// PopupShareProduct instance.
		assertTrue(share.isShowing());

		a.findViewById(R.id.iv_back).performClick();
		assertTrue(a.isFinishing());
		// Back finishes with result code 1 and hands the current page index, 2, back as
		// "imageindex".
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("imageindex", -1));
	}

	@Test
	public void pushingPastTheFirstOrLastPageToastsAndKeepsThePage() throws Exception {
		PicturesActivity a = start(0);
		ViewPager vp = a.findViewById(R.id.pictures_v);
		TextView count = a.findViewById(R.id.pictures_tv_count);
		waitShown(vp);
		ShadowToast.reset();
		// Dragging backward on page 0 keeps the page and toasts instead.
		drag(vp, 40, 280);
		assertEquals(0, vp.getCurrentItem());
		assertEquals("1/3", count.getText().toString());
		assertTrue(ShadowToast.showedToast("已经是第一页了！"));

		ShadowToast.reset();
		drag(vp, 280, 40);
		// Two forward drags bring page 0 to page 2.
		drag(vp, 280, 40);
		assertEquals("3/3", count.getText().toString());
		assertNull(((PicturesActivity.PicturesPagerAdapter) vp.getAdapter()).viewMap.get(0)); // a page left behind is let go
		assertFalse(ShadowToast.showedToast("已经是第一页了！") || ShadowToast.showedToast("已经是最后一页了！"));
		// Dragging forward on the last page keeps it there and toasts.
		drag(vp, 280, 40);
		assertEquals(2, vp.getCurrentItem());
		assertEquals("3/3", count.getText().toString());
		assertTrue(ShadowToast.showedToast("已经是最后一页了！"));
		drag(vp, 40, 280);
		// The way back to page 0, whose view had been dropped, ends with a wait for its picture to
		// load again.
		drag(vp, 40, 280);
		assertEquals("1/3", count.getText().toString());
		waitShown(vp);
	}

	@Test
	public void saveAndShareTakeOnlyThePageOnScreen() throws Exception {
		PicturesActivity a = start(1);
		ViewPager vp = a.findViewById(R.id.pictures_v);
		File dir = new File(AppConfig.DEFAULT_SAVE_FILE_PATH);
		new File(dir, "conan.jpg").delete();
		ShadowToast.reset();
		a.findViewById(R.id.iv_save).performClick(); // no picture yet: nothing saved, no success toast
		assertFalse(new File(dir, "conan.jpg").exists() || ShadowToast.showedToast("已保存至相册！"));
		waitShown(vp);
		// a quick swipe to the last page, then save and share before its picture has come
		long t = SystemClock.uptimeMillis();
		// A quick flick: eight 30 px moves stamped 16 ms apart with no looper time between them,
		// then an up at t + 150. The pager switches to item 2 at once, before the new page's
		// picture can arrive.
		vp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 100, 0));
		for (int i = 1; i <= 8; i++)
			vp.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, 280 - 30 * i, 100, 0));
		vp.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 40, 100, 0));
		assertEquals(2, vp.getCurrentItem());
		File saved = new File(dir, "onepiece20demo.jpg");
		saved.delete();
		a.findViewById(R.id.iv_save).performClick();
		assertFalse(saved.exists()); // not the previous page's picture under this page's name
		a.findViewById(R.id.iv_share).performClick();
		// Passes if the latest popup is not a share popup or is not showing.
		assertFalse(popup() instanceof PopupShareProduct && popup().isShowing());
	}
}
