/*
 * Hosts a GalleryHorizontalScrollView in a plain activity, under a vertical layout of views with
 * ids 1 to 6, and passes those ids to showTemplateListDetail. The test checks that the strip shows
 * the row, type and one thumbnail per template, and that a slow drag scrolls it, moving the
 * indicator and briefly showing the position text. It then checks that a click on an item starts
 * PicturesV2Activity for a result with the template list extras.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmevia.wqzbsq.module.Other.PicturesV2Activity;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.zgbq.GalleryHorizontalScrollView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The gallery strip, hosted as a screen would host it. */
@RunWith(RobolectricTestRunner.class)
public class GalleryStripTest {

	@Test
	public void stripShowsThumbnailsScrollsWithIndicatorAndOpensThePager() throws Exception {
		JsonArray data = TestSupport.server().data.getAsJsonArray("templates");
		List<TemplateS2C> list = new ArrayList<>(Arrays.asList(new Gson().fromJson(data, TemplateS2C[].class)));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(host);
		root.setOrientation(LinearLayout.VERTICAL);
		// Heights of -2 mean WRAP_CONTENT; the starting visibilities let the test see which views
		// the call shows or hides.
		View row = view(root, new LinearLayout(host), 1, -2, View.GONE), divider = view(root, new View(host), 2, 2, View.GONE);
		TextView type = (TextView) view(root, new TextView(host), 3, -2, View.VISIBLE);
		TextView pos = (TextView) view(root, new TextView(host), 4, -2, View.INVISIBLE);
		RelativeLayout bar = (RelativeLayout) view(root, new RelativeLayout(host), 5, 10, View.VISIBLE);
		View indicator = new View(host);
		indicator.setId(6);
		bar.addView(indicator, new RelativeLayout.LayoutParams(40, 10));
		GalleryHorizontalScrollView strip = new GalleryHorizontalScrollView(host, null);
		root.addView(strip, new LinearLayout.LayoutParams(-1, 108));
		host.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();

		strip.setPositionTextView(pos);
		strip.showTemplateListDetail(0, 1, 3, 6, 5, 2, "动漫", list);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(View.VISIBLE, divider.getVisibility());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("动漫", type.getText().toString());
		ViewGroup items = (ViewGroup) strip.getChildAt(0);
		assertEquals(list.size(), items.getChildCount());
		int screen = host.getResources().getDisplayMetrics().widthPixels;
		// Each item's first child is a quarter of the screen width wide.
		assertEquals(screen / 4, ((ViewGroup) items.getChildAt(0)).getChildAt(0).getLayoutParams().width);
		TestSupport.waitFor("thumbnails", () -> {
			for (int i = 0; i < data.size(); i++) {
				int w = data.get(i).getAsJsonObject().get("Width").getAsInt(), h = data.get(i).getAsJsonObject().get("Height").getAsInt();
				// A thumbnail is scaled to 100 px high, so a 240×200 template gives 100·240/200 =
				// 120 px (integer division).
				if (items.getChildAt(i).getWidth() != 100 * w / h) return false;
			}
			return true;
		});

		// The call hid the bar, so it is shown again for the indicator check.
		bar.setVisibility(View.VISIBLE);
		// Moving the finger from 300 to 100 scrolls the content to the right.
		drag(strip, 300, 100);
		int x = strip.getScrollX(), content = items.getWidth(), width = strip.getWidth();
		assertTrue(x > 0);
		// The 40 px indicator moves across the track in proportion to the scroll, e.g. width 320,
		// content 1000 and x 200 give 280·200/680 = 82.
		assertEquals((width - 40) * x / (content - width), ((RelativeLayout.LayoutParams) indicator.getLayoutParams()).leftMargin);
		int n = 0, sum = 0;
		while (sum < x + screen) sum += items.getChildAt(n++).getWidth();
		assertEquals(n + "/" + list.size(), pos.getText().toString());
		assertEquals(View.VISIBLE, pos.getVisibility());
		// The position text hides again after 150 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(View.INVISIBLE, pos.getVisibility());

		items.getChildAt(2).performClick();
		Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(PicturesV2Activity.class.getName(), open.getComponent().getClassName());
		assertEquals(list.get(2).TemplateId, ((TemplateS2C) open.getSerializableExtra("TemplateS2C")).TemplateId);
		assertEquals("动漫", open.getStringExtra("TypeName"));
		// Each URL is the image server joined with the encoded demo URL of the template at the
		// same index.
		assertEquals(GG.configMgr.getImgServer() + UrlUtil.encodeUrlName(list.get(1).TemplateDemoUrl),
				open.getStringArrayListExtra("urls").get(1));
		assertEquals(list.size(), ((List<?>) open.getSerializableExtra("dataList")).size());
		assertEquals(2, open.getIntExtra("currentPosition", -1));
	}

	private static View view(ViewGroup parent, View v, int id, int height, int visibility) {
		v.setId(id);
		v.setVisibility(visibility);
		parent.addView(v, new LinearLayout.LayoutParams(-1, height));
		return v;
	}

	/** A slow finger drag from fromX to toX across the strip (slow, so no fling follows). */
	private static void drag(View v, float fromX, float toX) {
		// Moves are 500 ms apart, so the finger is slow and no fling follows the release.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 50, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, toX, 50, 0));
	}
}
