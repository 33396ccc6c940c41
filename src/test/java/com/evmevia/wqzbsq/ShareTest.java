package com.evmevia.wqzbsq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evmevia.wqzbsq.components.fresco.FrescoUtil;
import com.evmevia.wqzbsq.module.Other.PhotoListActivity;
import com.evmevia.wqzbsq.module.Share.QQShareActivity;
import com.evmevia.wqzbsq.module.Share.QZoneShareActivity;
import com.evmevia.wqzbsq.module.Share.WXEntryActivity;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.wqzbsq.utils.UrlUtil;
import com.evmevia.zgbq.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.tencent.mm.sdk.openapi.BaseResp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import templateserver.TemplateServer;

/** Share buttons, WeChat and QQ / QZone through the SDK stand-ins, zbsq_stat. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * One server instance is shared by every test and test class, because TestSupport starts it
	 * only once, so counts such as hot() persist between tests.
	 */
	private TemplateServer server;
	/**
	 * Full image-server URL of conan.jpg; the same string is the screens' imageURL extra and,
	 * through Uri.parse, the key for Fresco's cache.
	 */
	private String conan;

	/** Up before the app starts, so its start-up calls find it (else their error toast may come last). */
	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
	}

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		conan = GG.configMgr.getImgServer() + UrlUtil.encodeUrlName("conan.jpg");
	}

	@Test
	public void shareFromPhotoListCountsItAndEachButtonStartsItsScreen() throws Exception {
		cache(conan); // MainActivity opens a template only once its picture is cached
		TemplateS2C t = new TemplateS2C();
		t.TemplateId = 1003;
		t.TemplateDemoUrl = "conan.jpg";
		t.TemplateKey = "NOT_SIGN";
		// Baseline read before the screen opens, since earlier tests may already have raised this
		// template's count on the shared server.
		int hot = server.hot(1003);
		PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class,
				new Intent().putExtra("TemplateS2C", t).putExtra("TypeName", "动漫")).setup().get();
		ImageView logo = list.findViewById(R.id.iv_logo);
		// The demo picture loads off the main thread, so the looper is run until the logo has a
		// drawable.
		TestSupport.waitFor("demo picture", () -> logo.getDrawable() != null);

		int[] buttons = {R.id.popup_product_share_weixin_friends, R.id.popup_product_share_weixin_moments,
				R.id.popup_product_share_qq, R.id.popup_product_share_qq_zone};
		Class<?>[] screens = {WXEntryActivity.class, WXEntryActivity.class, QQShareActivity.class,
				QZoneShareActivity.class};
		Intent[] started = new Intent[4];
		// The popup is reopened on every round because pressing a button dismisses it. shareType
		// equals the button's index: 0 friends, 1 moments, 2 QQ, 3 QZone.
		for (int i = 0; i < 4; i++) {
			list.findViewById(R.id.topbar_right).performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			popup.getContentView().findViewById(buttons[i]).performClick();
			assertFalse(popup.isShowing());
			// Taking the next started intent removes it from Robolectric's queue, so each round
			// sees only the intent its own press started.
			ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
			started[i] = next.intent;
			assertEquals(screens[i].getName(), next.intent.getComponent().getClassName());
			assertEquals(i, next.intent.getIntExtra("shareType", -1));
			assertEquals(conan, next.intent.getStringExtra("imageURL"));
		}
		// One count per button press: a baseline of 7 must reach 11. The stat request is
		// asynchronous, so the test polls instead of asserting at once.
		int expected = hot + 4;
		TestSupport.waitFor("zbsq_stat counted", () -> server.hot(1003) == expected);
		assertEquals("zbsq_stat", server.lastApi);

		// the friends button's screen sends the cached picture to a WeChat chat
		installWeChat();
		// WeChat is installed before this screen is built; otherwise it takes the not-installed
		// branch checked in the next test.
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, started[0]).setup().get();
		Intent sent = shadowOf(wx).getNextStartedActivity();
		// The expected picture is decoded from Fresco's disk-cache file for conan, so the screen
		// must send the cached picture with its size and pixels unchanged.
		assertWeChatImage(sent, 0, BitmapFactory.decodeFile(FrescoUtil.getCachedImageOnDisk(Uri.parse(conan)).getPath()));
		assertTrue(wx.isFinishing());
	}

	@Test
	public void weChatSendsOnlyWhenInstalledAndToastsEachAnswer() throws Exception {
		// A plain file path serves as imageURL here, so this screen needs no Fresco cache.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.png");
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// A single solid colour and lossless PNG let the one-pixel comparison in assertWeChatImage
		// match exactly.
		picture.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent friends = wxIntent(0, file.getPath());

		// No com.tencent.mm package exists yet. The screen toasts toolsearched_0092, starts
		// nothing and stays open.
		WXEntryActivity missing = Robolectric.buildActivity(WXEntryActivity.class, friends).setup().get();
		assertEquals(missing.getString(R.string.toolsearched_0092), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(missing).getNextStartedActivity());
		assertFalse(missing.isFinishing());

		installWeChat();
		WXEntryActivity moments = Robolectric.buildActivity(WXEntryActivity.class, wxIntent(1, file.getPath())).setup().get();
		assertWeChatImage(shadowOf(moments).getNextStartedActivity(), 1, picture);
		assertTrue(moments.isFinishing());

		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, friends).setup().get();
		Intent sent = shadowOf(wx).getNextStartedActivity();
		assertWeChatImage(sent, 0, picture);
		// WeChat answers by starting <package>.wxapi.WXEntryActivity
		ComponentName entry = new ComponentName(wx, "com.evmevia.zgbq.wxapi.WXEntryActivity");
		// The manifest must declare an exported entry under this name that targets
		// WXEntryActivity, so that WeChat's answer reaches this screen.
		ActivityInfo info = wx.getPackageManager().getActivityInfo(entry, 0);
		assertTrue(info.exported);
		assertEquals(WXEntryActivity.class.getName(), info.targetActivity);
		int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL};
		int[] toasts = {R.string.toolsearched_0088, R.string.toolsearched_0089};
		for (int i = 0; i < codes.length; i++) {
			Intent answer = new Intent().setComponent(entry).putExtra("wx_err_code", codes[i])
					.putExtra("wx_transaction", sent.getStringExtra("wx_transaction"));
			WXEntryActivity answered = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
			assertEquals(wx.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			// Handling an answer must not send anything further to WeChat.
			assertNull(shadowOf(answered).getNextStartedActivity());
		}
	}

	@Test
	public void qqAndQZoneShareTheSavedJpegAndToastTheResult() throws Exception {
		cache(conan);
		// actions[i] pairs with toasts[i]: complete gives 0073, cancel 0071, error 0072. Each
		// action runs once for each of the two screens, six rounds in all.
		String[] actions = {"complete", "cancel", "error"};
		int[] toasts = {R.string.toolsearched_0073, R.string.toolsearched_0071, R.string.toolsearched_0072};
		for (int i = 0; i < 3; i++) {
			for (Class<? extends QQShareActivity> screen : new Class[] {QQShareActivity.class, QZoneShareActivity.class}) {
				boolean zone = screen == QZoneShareActivity.class;
				// 2 and 3 are the same shareType values that the popup's QQ and QZone buttons
				// pass.
				Intent start = new Intent().putExtra("shareType", zone ? 3 : 2).putExtra("imageURL", conan);
				File jpeg = new File(Environment.getExternalStorageDirectory(), "作个表情/mTemplateIdinputText.jpg");
				// Deleting the file at the fixed save path first means the later decode proves
				// this round wrote it.
				jpeg.delete();
				// Only create() is run: the request to QQ is checked as started from onCreate, and
				// the result is delivered before any resume.
				QQShareActivity activity = Robolectric.buildActivity(screen, start).create().get();
				ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
				assertEquals(10104, req.requestCode);
				assertEquals("com.tencent.mobileqq", req.intent.getPackage());
				assertEquals("shareToQQ", req.intent.getStringExtra("key_request"));
				assertEquals(jpeg.getPath(), req.intent.getStringExtra("imageLocalUrl"));
				assertEquals(activity.getString(R.string.appTitle), req.intent.getStringExtra("appName"));
				assertEquals(5, req.intent.getIntExtra("req_type", -1));
				// cflag is present only for QZone (1); for QQ it is absent and the default -1
				// comes back.
				assertEquals(zone ? 1 : -1, req.intent.getIntExtra("cflag", -1));
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Decoding bounds only reads the file header, which gives the MIME type without
				// loading the pixels.
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(jpeg.getPath(), o);
				assertEquals("image/jpeg", o.outMimeType);
				assertFalse(activity.isFinishing());

				Intent result = new Intent().putExtra("key_action", actions[i]).putExtra("key_response", "{\"ret\":0}");
				// The result is routed to onActivityResult for the request that matches
				// req.intent.
				shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, result);
				assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
				assertTrue(activity.isFinishing());
			}
		}
	}

	@Test
	public void pictureNotInTheCacheToastsTheFailureAndSendsNothing() throws Exception {
		cache(conan);
		// Eviction removes the picture from Fresco's caches, whatever this or earlier tests
		// cached, so the screens find no picture to send.
		Fresco.getImagePipeline().evictFromCache(Uri.parse(conan));
		installWeChat();
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, wxIntent(0, conan)).setup().get();
		// WeChat is installed here, so this failure toast (0091, not 0092) comes from the missing
		// picture.
		assertEquals(wx.getString(R.string.toolsearched_0091), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(wx).getNextStartedActivity());

		for (Class<? extends QQShareActivity> screen : new Class[] {QQShareActivity.class, QZoneShareActivity.class}) {
			// Both rounds expect the same text, so toasts are cleared to make sure this round's
			// screen showed its own toast.
			ShadowToast.reset();
			// wxIntent fits the QQ screens too, since they read the same shareType and imageURL
			// extras.
			QQShareActivity qq = Robolectric.buildActivity(screen, wxIntent(screen == QZoneShareActivity.class ? 3 : 2, conan)).create().get();
			assertEquals(qq.getString(R.string.toolsearched_0072), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(qq).getNextStartedActivityForResult());
			assertTrue(qq.isFinishing());
		}
	}

	private static Intent wxIntent(int shareType, String imageURL) {
		return new Intent().putExtra("shareType", shareType).putExtra("imageURL", imageURL);
	}

	private static void installWeChat() {
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		// Only the package name is set, which is enough for a getPackageInfo("com.tencent.mm")
		// lookup to succeed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
	}

	private static void cache(String url) throws Exception {
		// The prefetch returns at once, so the wait polls until Fresco reports the file on disk.
		Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(url), null);
		TestSupport.waitFor("picture in Fresco's disk cache", () -> FrescoUtil.isImageDownloaded(Uri.parse(url)));
	}

	/** A picture sent to WeChat: the scene, the whole picture, a 150×150 thumbnail. */
	private static void assertWeChatImage(Intent sent, int scene, Bitmap picture) {
		assertNotNull("nothing sent to WeChat", sent);
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals(scene, sent.getIntExtra("wx_scene", -1));
		byte[] image = sent.getByteArrayExtra("wx_image_data");
		Bitmap got = BitmapFactory.decodeByteArray(image, 0, image.length);
		assertEquals(picture.getWidth(), got.getWidth());
		assertEquals(picture.getHeight(), got.getHeight());
		// One pixel is compared with the source picture, and the sizes must match too, so the
		// whole picture is sent and not the thumbnail.
		assertEquals(picture.getPixel(5, 5), got.getPixel(5, 5));
		byte[] thumb = sent.getByteArrayExtra("wx_thumb_data");
		Bitmap small = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
		// The thumbnail is 150×150 whatever the picture's shape: a 300×200 picture still gives
		// 150×150.
		assertEquals(150, small.getWidth());
		assertEquals(150, small.getHeight());
	}
}
