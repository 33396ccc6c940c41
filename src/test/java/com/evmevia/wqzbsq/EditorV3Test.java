/*
 * Static helpers and two tests for editing words on PhotoListV3Activity; EditorV2Test and
 * EditorV4Test reuse the helpers. template reads a template from the server's data, make opens the
 * editor popup and types words, and box draws the view and then reads its private box fields by
 * reflection. touch builds multi-pointer MotionEvents; drag, tap and turn compose gestures from it
 * and share the static down time. dark counts near-black pixels, on which most picture checks
 * rest.
 */
package com.evmevia.wqzbsq;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evmevia.wqzbsq.config.AppConfig;
import com.evmevia.wqzbsq.module.Other.PhotoListV3Activity;
import com.evmevia.wqzbsq.module.Other.myPopupEditor;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.zgbq.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import uk.co.senab.photoview.ImageViewWithText;

/** Words drawn on the phone (PhotoListV3Activity, ImageViewWithText and its attacher). */
@RunWith(RobolectricTestRunner.class)
public class EditorV3Test {

	static TemplateS2C template(int id) throws Exception {
		for (JsonElement e : TestSupport.server().data.getAsJsonArray("templates"))
			if (e.getAsJsonObject().get("TemplateId").getAsInt() == id) return new Gson().fromJson(e, TemplateS2C.class);
		return null;
	}

	/**
	 * Assumes the view holds a BitmapDrawable; any other drawable throws ClassCastException here.
	 */
	static Bitmap bmp(ImageViewWithText v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/** Opaque near-black pixels: the words (the pictures are light solid colours). */
	static int dark(Bitmap b) {
		return dark(b, new RectF(0, 0, b.getWidth(), b.getHeight()));
	}

	static int dark(Bitmap b, RectF r) {
		int n = 0;
		// The loops clamp the rectangle to the bitmap; fractional start edges are truncated.
		for (int y = Math.max(0, (int) r.top); y < Math.min(b.getHeight(), r.bottom); y++)
			for (int x = Math.max(0, (int) r.left); x < Math.min(b.getWidth(), r.right); x++) {
				int c = b.getPixel(x, y);
				// Counts fully opaque pixels whose red, green and blue are all below 80, e.g.
				// 0xFF202020 counts but 0x80000000 does not, since its alpha is 128.
				if (c >>> 24 == 255 && ((c >> 16) & 255) < 80 && ((c >> 8) & 255) < 80 && (c & 255) < 80) n++;
			}
		return n;
	}

	/** Draws the view (its onDraw computes the box), then reads start, end and rotate-handle points. */
	static float[] box(ImageViewWithText v) throws Exception {
		// Drawing is needed first, because the fields are only updated in onDraw.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		String[] n = {"startx", "starty", "endx", "endy", "rotatex", "rotatey"};
		float[] r = new float[6];
		for (int i = 0; i < 6; i++) {
			// The fields are private and read by name, so renaming one makes this throw
			// NoSuchFieldException.
			java.lang.reflect.Field f = ImageViewWithText.class.getDeclaredField(n[i]);
			f.setAccessible(true);
			r[i] = f.getFloat(v);
		}
		return r;
	}

	static double angle(float[] b) {
		// The angle of the line from start to end in radians; since screen y grows downward, a
		// positive angle turns clockwise on screen.
		return Math.atan2(b[3] - b[1], b[2] - b[0]);
	}

	static double length(float[] b) {
		return Math.hypot(b[3] - b[1], b[2] - b[0]);
	}

	/**
	 * Set only on ACTION_DOWN, so every event of a gesture carries the same down time.
	 */
	static long down;

	/** One MotionEvent with pointers at x0,y0[,x1,y1], sent through the view as Android does. */
	static void touch(View v, int action, float... xy) {
		if (action == ACTION_DOWN) down = SystemClock.uptimeMillis();
		// One pointer per x,y pair, with ids 0 to n-1 in argument order.
		int n = xy.length / 2;
		PointerProperties[] pp = new PointerProperties[n];
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new PointerProperties();
			pp[i].id = i;
			pc[i] = new PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// The trailing arguments are meta and button state 0, x and y precision 1, then device id,
		// edge flags, source and flags, all 0.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		// The event is recycled once the view has handled it.
		e.recycle();
	}

	/** A one-finger drag in four moves, the view redrawn after each as the screen does. */
	static void drag(ImageViewWithText v, float x, float y, float dx, float dy) throws Exception {
		touch(v, ACTION_DOWN, x, y);
		for (int i = 1; i <= 4; i++) {
			// Moves by a quarter of the distance each time, e.g. dx 30 gives 7.5, 15, 22.5 and 30.
			touch(v, ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
			box(v);
		}
		touch(v, ACTION_UP, x + dx, y + dy);
	}

	static void tap(View v, float x, float y) {
		touch(v, ACTION_DOWN, x, y);
		touch(v, ACTION_UP, x, y);
	}

	/** Two fingers 200 px apart: the second turns 45° about the first while the span grows by spread. */
	static void turn(View v, double spread) {
		touch(v, ACTION_DOWN, 60, 150);
		// The second pointer's index is shifted into the action, as Android encodes it.
		touch(v, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 60, 150, 260, 150);
		float x = 0, y = 0;
		for (int i = 1; i <= 5; i++) {
			// After step i the angle is 45°·i/5 and the span grows from 200 toward 200·spread;
			// with spread √2 the last point is about (260, 350).
			double t = Math.PI / 4 * i / 5, s = 200 * (1 + (spread - 1) * i / 5);
			touch(v, ACTION_MOVE, 60, 150, x = 60 + (float) (s * Math.cos(t)), y = 150 + (float) (s * Math.sin(t)));
		}
		// The second finger lifts before the first, as in a real two-finger release.
		touch(v, ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 60, 150, x, y);
		touch(v, ACTION_UP, 60, 150);
	}

	/** Clicks 制作 (make), waits for the textless picture, types the words in the editor and closes it by a tap on its preview. */
	static PopupWindow make(Activity a, ImageViewWithText iv, String words) throws Exception {
		TestSupport.waitFor("demo picture", () -> iv.getDrawable() != null);
		Bitmap shown = bmp(iv);
		a.findViewById(R.id.btn_zhizuo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only PhotoListV3Activity swaps in a new textless bitmap, so only it waits for the
		// change.
		if (a.getClass() == PhotoListV3Activity.class)
			TestSupport.waitFor("textless picture", () -> bmp(iv) != shown);
		PopupWindow p = shadowOf(a.getApplication()).getLatestPopupWindow();
		assertTrue(p instanceof myPopupEditor && p.isShowing());
		((EditText) p.getContentView().findViewById(R.id.et_editor)).setText(words);
		TextView tv = p.getContentView().findViewById(R.id.tv_editor);
		assertEquals(words, tv.getText().toString());
		// the preview holds the whole dashed box with the words that TextViewEx draws: nothing below its bottom
		int w = tv.getWidth(), h = tv.getHeight();
		// 400 extra rows below the preview must stay fully transparent, which shows nothing is
		// drawn past its bottom.
		Bitmap drawn = Bitmap.createBitmap(w, h + 400, Bitmap.Config.ARGB_8888);
		tv.draw(new Canvas(drawn));
		assertTrue(dark(drawn, new RectF(0, 0, w, h)) > 0);
		assertTrue(Bitmap.createBitmap(drawn, 0, h, w, 400).sameAs(Bitmap.createBitmap(w, 400, Bitmap.Config.ARGB_8888)));
		// A tap on the preview's centre, in the coordinates of the popup's content view.
		tap(p.getContentView(), w / 2, tv.getTop() + h / 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(p.isShowing());
		return p;
	}

	/** Empties the gallery folder (it outlives a test in this JVM), so a test finds only what it saved. */
	static File gallery() {
		File dir = new File(AppConfig.DEFAULT_SAVE_FILE_PATH);
		File[] old = dir.listFiles();
		// Only files are deleted; subfolders are left.
		for (int i = 0; old != null && i < old.length; i++) old[i].delete();
		return dir;
	}

	static PhotoListV3Activity start() throws Exception {
		Intent in = new Intent().putExtra("TemplateS2C", template(10001)).putExtra("TypeName", "表情");
		return Robolectric.buildActivity(PhotoListV3Activity.class, in).setup().get();
	}

	@Test
	public void makeEditDragTurnTapCommitSaveAndRestore() throws Exception {
		File gallery = gallery();
		PhotoListV3Activity a = start();
		ImageViewWithText iv = a.findViewById(R.id.iv_logo);
		TestSupport.waitFor("demo picture", () -> iv.getDrawable() != null);
		// The demo picture already carries words before editing starts.
		assertTrue(dark(bmp(iv)) > 0);
		PopupWindow p = make(a, iv, "你好");
		// After make, the shown bitmap is the textless picture.
		assertEquals(0, dark(bmp(iv)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_action).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_zhizuo).getVisibility());
		// copyBitmapFromView(true) includes the words drawn by the view; false leaves them out.
		assertTrue(dark(iv.copyBitmapFromView(true)) > 0);
		assertEquals(0, dark(iv.copyBitmapFromView(false)));

		float[] b = box(iv);
		// Drags from 20 px past the box's start; the box moves by the drag within 1 px and keeps
		// its angle.
		drag(iv, b[0] + 20, b[1], 30, 20);
		float[] m = box(iv);
		assertEquals(b[0] + 30, m[0], 1);
		assertEquals(b[1] + 20, m[1], 1);
		assertEquals(0, angle(m), 0.01);
		// Dragging the rotate handle keeps the start, but turns the box and lengthens it by more
		// than 3%.
		drag(iv, m[4], m[5], 20, 40);
		float[] r = box(iv);
		assertEquals(m[0], r[0], 1);
		assertTrue(angle(r) > 0.05);
		assertTrue(length(r) > length(m) * 1.03);

		// A tap in the middle of the box reopens the editor popup.
		tap(iv, (r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
		assertTrue(p.isShowing());
		p.getContentView().findViewById(R.id.btn_edit_finish).performClick();
		// a tap's click (PhotoListActivity.onClick) then hides the frame and opens the save menu
		tap(iv, 5, 5);
		assertFalse(iv.getLineMode());
		assertTrue(shadowOf(a.getApplication()).getLatestPopupWindow().isShowing());

		a.findViewById(R.id.btn_action).performClick();
		assertTrue(iv.IsModified());
		assertTrue(dark(bmp(iv)) > 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_save).getVisibility());
		a.findViewById(R.id.iv_save).performClick();
		assertEquals("已保存至相册！", TestSupport.lastToast());
		// The name is the template id, a 13-digit millisecond time, an underscore and .jpg.
		File[] saved = gallery.listFiles((d, n) -> n.matches("10001_\\d{13}_\\.jpg"));
		assertEquals(1, saved.length);
		assertTrue(dark(BitmapFactory.decodeFile(saved[0].getPath())) > 0);

		a.findViewById(R.id.iv_restore).performClick();
		// Restore brings back the 240 px wide demo picture with its words.
		TestSupport.waitFor("demo picture back", () -> bmp(iv).getWidth() == 240 && dark(bmp(iv)) > 0);
		assertFalse(iv.IsModified());
	}

	@Test
	public void keyboardCloseAppliesWordsTurnsAndPinchesAddUpDragsStopAtPictureEdge() throws Exception {
		PhotoListV3Activity a = start();
		ImageViewWithText iv = a.findViewById(R.id.iv_logo);
		PopupWindow p = make(a, iv, "你好");
		float[] k = box(iv);
		// A tap on the middle of the box's top edge reopens the editor popup.
		tap(iv, (k[0] + k[2]) / 2, k[1]);
		((EditText) p.getContentView().findViewById(R.id.et_editor)).setText("你好吗");
		View root = a.findViewById(R.id.activity_photo_list);
		int w = root.getWidth(), h = root.getHeight();
		// Shrinking the root by 200 px acts as a keyboard opening; restoring the height closes the
		// popup and applies the new words.
		root.layout(0, 0, w, h - 200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isShowing());
		root.layout(0, 0, w, h);
		assertFalse(p.isShowing());
		float[] b = box(iv);
		// The longer text makes the box more than 30% longer.
		assertTrue(length(b) > length(k) * 1.3);

		// A 300 px drag to the left moves the start well left, but the end stays inside the
		// picture.
		drag(iv, b[0] + 20, b[1], -300, 0);
		float[] e = box(iv);
		assertTrue(e[0] < b[0] - 100 && e[2] > 40);
		tap(iv, e[4], e[5]); // a press on the turn handle that never moves leaves the box as it was
		assertArrayEquals(e, box(iv), 1);

		// The first turn sets 45° and lengthens the box; the second adds another 45° at the same
		// length.
		turn(iv, Math.sqrt(2));
		float[] r = box(iv);
		assertEquals(Math.PI / 4, angle(r), 0.03);
		assertTrue(length(r) > length(b) * 1.1);
		turn(iv, 1);
		assertEquals(Math.PI / 2, angle(box(iv)), 0.03);
		assertEquals(length(r), length(box(iv)), 1);
		assertFalse(iv.getLineMode());
	}
}
