/*
 * Writes a 1280×960 light JPEG to the cache and opens PhotoListV4Activity on it. The test checks
 * that the photo is shown sampled down to the view's width, that words can be made and saved under
 * a name made of two times, and that restore reloads the photo at full size.
 */
package com.evmevia.wqzbsq;

import static com.evmevia.wqzbsq.EditorV3Test.bmp;
import static com.evmevia.wqzbsq.EditorV3Test.dark;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.evmevia.wqzbsq.module.Other.PhotoListV4Activity;
import com.evmevia.zgbq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.ImageViewWithText;

/** PhotoListV4Activity edits the user's own photo file. */
@RunWith(RobolectricTestRunner.class)
public class EditorV4Test {

	@Test
	public void ownPhotoIsSampledEditedSavedByTimesAndRestoredFullSize() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		Bitmap big = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		// A light colour, so that dark pixels can only come from the words.
		big.eraseColor(0xFFCCE0FF);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			big.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		File gallery = EditorV3Test.gallery();
		long t0 = System.currentTimeMillis();
		Intent in = new Intent().putExtra("path", photo.getPath()).putExtra("TypeName", "album");
		PhotoListV4Activity a = Robolectric.buildActivity(PhotoListV4Activity.class, in).setup().get();
		ImageViewWithText iv = a.findViewById(R.id.iv_logo);
		assertEquals("制作", ((TextView) a.findViewById(R.id.topbar_title)).getText().toString());
		assertEquals(320, iv.getWidth());
		assertEquals(1280 / 4, bmp(iv).getWidth()); // sampled by 4 to the view's width
		assertEquals(960 / 4, bmp(iv).getHeight());

		EditorV3Test.make(a, iv, "你好");
		a.findViewById(R.id.btn_action).performClick();
		assertTrue(iv.IsModified());
		assertTrue(dark(bmp(iv)) > 0);
		a.findViewById(R.id.iv_save).performClick();
		long t1 = System.currentTimeMillis();
		assertEquals("已保存至相册！", TestSupport.lastToast());
		// The file name holds two numbers, where the template tests use the template id.
		String[] saved = gallery.list((d, n) -> n.matches("\\d+_\\d+_\\.jpg"));
		assertEquals(1, saved.length);
		String[] times = saved[0].split("_");
		long open = Long.parseLong(times[0]), action = Long.parseLong(times[1]);
		// The first number is taken when the screen opened and the second when the save ran, and
		// both fall inside the test's own time window.
		assertTrue(t0 <= open && open <= action && action <= t1);

		a.findViewById(R.id.iv_restore).performClick();
		// Restore reloads the file without sampling, at its full 1280 px width.
		assertEquals(1280, bmp(iv).getWidth());
		assertFalse(iv.IsModified());
	}
}
