/*
 * Opens a template from MainActivity's right list and checks the intent sent to the template
 * screen. firstRowShown waits until the first row's picture is in Fresco's disk cache and its view
 * has been resized. clickFirstRow returns the started activity, or null when nothing was started.
 * A click opens PhotoListActivity for result only while the picture is cached; without it, a toast
 * asks to wait. Templates of the 表情 type open PhotoListV3Activity instead. The imageindex returned
 * in the result decides which row comes to the top.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evmevia.wqzbsq.components.fresco.FrescoUtil;
import com.evmevia.wqzbsq.module.Other.PhotoListActivity;
import com.evmevia.wqzbsq.module.Other.PhotoListV3Activity;
import com.evmevia.wqzbsq.module.homepage.MainActivity;
import com.evmevia.wqzbsq.module.homepage.TemplateSelectData;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.zgbq.R;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

/** Opening a template from the home list. */
@RunWith(RobolectricTestRunner.class)
public class OpenTemplateTest {
	MainActivity main;

	@Before
	public void reset() throws Exception {
		TestSupport.server().setVersion("1.0", false);
		TemplateSelectData.getInstance().setTemplateTypeVoList(null);
		MainActivity.mState = MainActivity.STATE_NONE;
		GG.sharedPreferenceMgr.putBoolean("AcceptDeclaration", true);
		GG.sharedPreferenceMgr.commit();
	}

	ListView list() {
		return main.findViewById(R.id.pinnedListView);
	}

	/** Waits until the first row's picture is in Fresco's disk cache and its view was resized to it. */
	Uri firstRowShown(String name) throws Exception {
		Uri uri = Uri.parse(GG.configMgr.getImgServer() + name);
		// Needs a row besides the footer, the picture on disk, and a picture view already given a
		// width.
		TestSupport.waitFor(name, () -> list().getChildCount() > 1 && FrescoUtil.isImageDownloaded(uri)
				&& list().getChildAt(0).findViewById(R.id.image).getLayoutParams().width > 0);
		return uri;
	}

	IntentForResult clickFirstRow() {
		list().performItemClick(list().getChildAt(0), 0, 0);
		return shadowOf(main).getNextStartedActivityForResult();
	}

	@Test
	public void templateOpensOnceCachedInItsScreenAndTheReturnedRowIsSelected() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Uri conan = firstRowShown("conan.jpg");
		ViewGroup.LayoutParams lp = list().getChildAt(0).findViewById(R.id.image).getLayoutParams();
		// The height is width * 200 / 300, matching the 300x200 picture.
		assertEquals(lp.width * 200 / 300, lp.height); // resized to the 300x200 picture
		ListView types = main.findViewById(R.id.left_listview);
		TestSupport.waitFor("type icons", () -> ((TextView) types.getChildAt(3)).getCompoundDrawables()[0] != null);

		IntentForResult open = clickFirstRow();
		assertEquals(PhotoListActivity.class.getName(), open.intent.getComponent().getClassName());
		// The request code is the template's id.
		assertEquals(1003, open.requestCode);
		assertEquals(1003, ((TemplateS2C) open.intent.getSerializableExtra("TemplateS2C")).TemplateId);
		assertEquals("动漫", open.intent.getStringExtra("TypeName"));
		assertEquals(0, open.intent.getIntExtra("currentPosition", -1));
		String img = GG.configMgr.getImgServer();
		// The urls hold the demo pictures of the type's three templates in list order, with each
		// name percent-encoded.
		assertEquals(Arrays.asList(img + "conan.jpg", img + "%E7%81%AB%E5%BD%B1%20%E9%B8%A3%E4%BA%BA.jpg",
				img + "onepiece%20demo.jpg"), open.intent.getStringArrayListExtra("urls"));

		// Result code 1 with imageindex 1 makes row 1 the first one visible.
		shadowOf(main).receiveResult(open.intent, 1, new Intent().putExtra("imageindex", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list().getFirstVisiblePosition());
		// Scrolls back so the first row is the one clicked next.
		list().setSelection(0);

		Fresco.getImagePipeline().evictFromDiskCache(conan);
		TestSupport.waitFor("evicted", () -> !FrescoUtil.isImageDownloaded(conan));
		// Once the picture is evicted, the click starts nothing and only a toast is shown.
		assertNull(clickFirstRow());
		assertEquals(main.getString(R.string.loading_image_waiting), TestSupport.lastToast());

		// Index 2 is the 表情 type, whose templates open the V3 screen.
		types.performItemClick(types.getChildAt(2), 2, 2);
		firstRowShown("%E7%86%8A%E7%8C%AB%E5%A4%B4%20%E6%96%97%E5%9B%BE.jpg");
		open = clickFirstRow();
		assertEquals(PhotoListV3Activity.class.getName(), open.intent.getComponent().getClassName());
		assertEquals("表情", open.intent.getStringExtra("TypeName"));
		assertEquals(10001, ((TemplateS2C) open.intent.getSerializableExtra("TemplateS2C")).TemplateId);
		assertEquals(3, open.intent.getStringArrayListExtra("urls").size());
	}
}
