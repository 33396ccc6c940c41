/*
 * Opens PhotoListV2Activity on template 1001 and checks that clicking the action button draws the
 * typed words into the picture itself and switches the buttons, and that EVENT_CANCEL restores
 * both the exact picture and the buttons. wordsOnPicture counts dark pixels of the rendered view,
 * but only inside the picture's on-screen rectangle, using the counter from EditorV3Test.
 */
package com.evmevia.wqzbsq;

import static com.evmevia.wqzbsq.EditorV3Test.dark;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evmevia.wqzbsq.module.Other.PhotoListV2Activity;
import com.evmevia.zgbq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.senab.photoview.ImageViewWithText;

/** PhotoListV2Activity draws the typed words on the picture itself; event 2001 clears them. */
@RunWith(RobolectricTestRunner.class)
public class EditorV2Test {

	/** Dark pixels of the view's drawing inside the shown picture. */
	static int wordsOnPicture(ImageViewWithText v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The drawable's bounds, mapped through the image matrix, give the picture's rectangle on
		// screen, so pixels outside the picture are not counted.
		RectF pic = new RectF(v.getDrawable().getBounds());
		v.getImageMatrix().mapRect(pic);
		return dark(b, pic);
	}

	@Test
	public void makeDrawsTheWordsOnThePictureAndEvent2001ClearsThem() throws Exception {
		Intent in = new Intent().putExtra("TemplateS2C", EditorV3Test.template(1001)).putExtra("TypeName", "动漫");
		PhotoListV2Activity a = Robolectric.buildActivity(PhotoListV2Activity.class, in).setup().get();
		ImageViewWithText iv = a.findViewById(R.id.iv_logo);
		TextView sign = a.findViewById(R.id.tv_oldtext);
		// Waits because the picture and the sign text arrive asynchronously.
		TestSupport.waitFor("picture and sign", () -> iv.getDrawable() != null && sign.getText().length() > 0);
		assertEquals("我要成为火影", sign.getText().toString());
		int plain = wordsOnPicture(iv);
		((EditText) a.findViewById(R.id.tv_name)).setText("你好");
		a.findViewById(R.id.btn_action).performClick();
		// A margin of 200 pixels ensures that real words were drawn, not just a few stray pixels.
		assertTrue(wordsOnPicture(iv) > plain + 200);
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_restore).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_share).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_action).getVisibility());

		a.onEvent(ImageViewWithText.EVENT_CANCEL);
		// The count is back to exactly the baseline, so the drawn words are fully removed.
		assertEquals(plain, wordsOnPicture(iv));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_action).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.iv_share).getVisibility());
	}
}
