/*
 * Exercises the app's image loaders against pictures served by the local template server:
 * LoaderManager's Fresco loads by maximum size and by scale, its file callback, ImageLoader's
 * drawable cache and ImageLoader2. servePicture copies a 320x240 demo under a new name, so no
 * cache holds it yet. Midway through each test the served file is deleted, so a second load can
 * only be answered from a cache. Callbacks write their results into the shared got map under a
 * label, and await polls that map until every named label is present.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.evmevia.wqzbsq.components.fresco.FrescoUtil;
import com.evmevia.wqzbsq.interfaces.ImageCallback2;
import com.evmevia.wqzbsq.interfaces.ImageCallback3;
import com.evmevia.wqzbsq.loaders.ImageLoader;
import com.evmevia.wqzbsq.loaders.ImageLoader2;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.wqzbsq.utils.Utils;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The image loaders behind LoaderManager, and the public ImageLoader. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {
	/**
	 * A concurrent map, because callbacks may write from loader threads while the test thread
	 * reads.
	 */
	final Map<String, Object[]> got = new ConcurrentHashMap<>();
	File served;
	String url, missing;

	/** A 320x240 picture served under a new name with a space and Chinese characters. */
	@Before
	public void servePicture() throws Exception {
		File img = new File(TestSupport.server().root, "img");
		// System.nanoTime() makes each name new, so neither Fresco nor the loaders have it cached.
		String name = "图 " + System.nanoTime() + ".jpg";
		served = Files.copy(new File(img, "onepiece demo.jpg").toPath(), new File(img, name).toPath()).toFile();
		url = GG.configMgr.getImgServer() + UrlUtil.encodeUrlName(name);
		// Only the name's first two characters, the Chinese one and the space, come out
		// percent-encoded; the digits and ".jpg" after them stay as they are.
		assertEquals(GG.configMgr.getImgServer() + "%E5%9B%BE%20" + name.substring(2), url);
		// The same name with "-none" added, which the server does not serve.
		missing = url.replace(".jpg", "-none.jpg");
	}

	ImageCallback2 bitmap(String key) {
		// Stores the bitmap together with the data value passed through the load, so the data can
		// be checked to come back unchanged.
		return (b, data) -> got.put(key, new Object[] {b, data});
	}

	void await(String... keys) throws Exception {
		TestSupport.waitFor(String.join(",", keys), () -> {
			for (String k : keys) if (!got.containsKey(k)) return false;
			return true;
		});
	}

	void assertSize(String key, int w, int h, Object data) {
		Bitmap b = (Bitmap) got.get(key)[0];
		// Both sides are joined into one "WxH data" string, so a failure shows the size and the
		// data together.
		assertEquals(key, w + "x" + h + " " + data, b.getWidth() + "x" + b.getHeight() + " " + got.get(key)[1]);
	}

	@Test
	public void frescoLoadsByMaxSizeAndByScaleThenFromItsCache() throws Exception {
		GG.loaderMgr.loadImageByHttp(url, bitmap("max"), 1024, "m");
		GG.loaderMgr.loadImageByHttpByScale(url, bitmap("scale"), 1, "s");
		GG.loaderMgr.loadImageByHttp(missing, bitmap("missMax"), 1024, "x");
		GG.loaderMgr.loadImageByHttpByScale(missing, bitmap("missScale"), 1, "x");
		// missMax is not awaited: the max-size load of a missing picture gives no callback at all,
		// as the final check confirms, while the scale load answers (null, null).
		await("max", "scale", "missScale");
		assertSize("max", 320, 240, "m");
		assertSize("scale", 320, 240, "s");
		assertArrayEquals(new Object[] {null, null}, got.get("missScale"));
		assertEquals(320, FrescoUtil.getCashedBitmap(url).getWidth());
		assertNull(FrescoUtil.getCachedImageOnDisk(Uri.parse(missing)));

		assertTrue(served.delete());
		// With the file deleted, a 200 px maximum is answered from cache after only idling the
		// main looper, with the 320x240 picture halved to 160x120.
		GG.loaderMgr.loadImageByHttp(url, bitmap("small"), 200, "c");
		shadowOf(Looper.getMainLooper()).idle();
		assertSize("small", 160, 120, "c");
		GG.loaderMgr.loadImageByHttpByScale(url, bitmap("scale2"), 1, "s2");
		await("scale2");
		assertSize("scale2", 320, 240, "s2");

		GG.loaderMgr.loadImageByHttp("", bitmap("empty"), 1024, null);
		GG.loaderMgr.loadImageByHttp(null, bitmap("empty"), 1024, null);
		GG.loaderMgr.loadImageByHttpByScale("", bitmap("empty"), 1, null);
		GG.loaderMgr.loadImageByHttpByScale(null, (ImageCallback3) (f, d) -> got.put("empty", new Object[0]), 1, null);
		// Empty or null URLs, with either callback type, get no callback even after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(got.containsKey("missMax") || got.containsKey("empty"));
	}

	@Test
	public void fileLoaderAndDrawableLoaderServeTheSecondLoadFromTheirCaches() throws Exception {
		// Keys the result by its data value, so the "file" and "fileMiss" loads land under their
		// own labels.
		ImageCallback3 file = (f, d) -> got.put(d.toString(), new Object[] {f, d});
		ImageLoader loader = new ImageLoader();
		GG.loaderMgr.loadImageByHttpByScale(url, file, 1, "file");
		GG.loaderMgr.loadImageByHttpByScale(missing, file, 1, "fileMiss");
		loader.load(url, (d, data) -> got.put("drawable", new Object[] {Utils.drawableToBitmap(d), data}), "d");
		loader.load(missing, (d, data) -> got.put("drawableMiss", new Object[0]), null);
		await("file", "fileMiss", "drawable");
		File f = (File) got.get("file")[0];
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		assertEquals("320x240", o.outWidth + "x" + o.outHeight);
		assertNull(got.get("fileMiss")[0]);
		assertSize("drawable", 320, 240, "d");

		assertTrue(served.delete());
		got.clear();
		GG.loaderMgr.loadImageByHttpByScale(url, file, 1, "file");
		loader.load(url, (d, data) -> got.put("drawable", new Object[] {Utils.drawableToBitmap(d), data}), "d2");
		// Checked at once, without waiting, because a cache hit in ImageLoader calls back before
		// load returns.
		assertSize("drawable", 320, 240, "d2"); // a cache hit answers at once
		await("file");
		assertEquals(f, got.get("file")[0]);
		assertTrue(loader.getCacheSize() >= 1);
		loader.clearCacheImages();
		assertEquals(0, loader.getCacheSize(), 0);
		assertFalse(got.containsKey("drawableMiss"));
	}

	static int openFiles() {
		// Counts this process's open descriptors by listing /proc/self/fd, which exists only on
		// Linux.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void picturesOutliveFrescosMemoryCacheAndLoadsLeaveNoFileOpen() throws Exception {
		GG.loaderMgr.loadImageByHttpByScale(url, bitmap("scale"), 1, "s");
		new ImageLoader2(RuntimeEnvironment.getApplication()).load(url, bitmap("l2"), 1024, "m2");
		await("scale", "l2");
		// Clearing Fresco's memory caches must not recycle a bitmap already handed to a callback.
		Fresco.getImagePipeline().clearMemoryCaches(); // as a memory trim does
		assertFalse(((Bitmap) got.get("scale")[0]).isRecycled());

		File cached = FrescoUtil.getCachedImageOnDisk(Uri.parse(url));
		int open = openFiles();
		for (int i = 0; i < 20; i++) {
			GG.loaderMgr.loadImageByHttp(url, bitmap("max" + i), 1024, null);
			new ImageLoader2(RuntimeEnvironment.getApplication()).load(url, bitmap("file" + i), 1024, null);
			assertEquals(320, ImageLoader2.decodeFileByScale(cached, 1).getWidth());
		}
		// 42 results: scale and l2, plus 20 max and 20 file loads.
		TestSupport.waitFor("the loads", () -> got.size() == 42);
		// Fewer than 10 extra descriptors after 40 loads and 20 decodes shows the loads close
		// their files.
		assertTrue(openFiles() - open < 10);
	}
}
