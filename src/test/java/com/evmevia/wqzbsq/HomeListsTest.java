/*
 * Drives MainActivity under Robolectric against the local template server that
 * TestSupport.server() starts, covering the left list of template types, the right list of the
 * chosen type's templates, the sort popup and pull to refresh. Before each test, openHome clears
 * the types cached in the TemplateSelectData singleton and MainActivity's static state, so each
 * new activity loads from the server, and then waits for the first type's templates. The right
 * list's last adapter item is a footer text view, and shown() and footer() both rely on that.
 * Loads are asynchronous, so results are awaited with TestSupport.waitFor polls rather than fixed
 * sleeps.
 */
package com.evmevia.wqzbsq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evmevia.wqzbsq.interfaces.IServerRemoteObjListCallback;
import com.evmevia.wqzbsq.module.homepage.MainActivity;
import com.evmevia.wqzbsq.module.homepage.TemplateSelectData;
import com.evmevia.wqzbsq.msg.TemplateS2C;
import com.evmevia.zgbq.R;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import templateserver.TemplateServer;

/** MainActivity's categories, the templates of a category, the sort menu and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {
	private MainActivity main;
	/**
	 * types is the left category list and templates the right list; both belong to the activity
	 * built in openHome.
	 */
	private ListView types, templates;

	@Before
	public void openHome() throws Exception {
		TestSupport.server();
		// Without clearing the cached types and resetting mState, the new activity could reuse
		// what an earlier test loaded and send no request.
		TemplateSelectData.getInstance().setTemplateTypeVoList(null);
		MainActivity.mState = MainActivity.STATE_NONE;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		types = main.findViewById(R.id.left_listview);
		templates = main.findViewById(R.id.pinnedListView);
		// The footer alone gives a count of 1, so a count above 1 means at least one template row
		// has arrived.
		TestSupport.waitFor("first type's templates", () -> templates.getCount() > 1);
	}

	/** The ids the right list holds, in order (its last row is the footer). */
	private String shown() {
		StringBuilder s = new StringBuilder();
		// The loop stops one short of getCount() to skip the footer: a count of 4 reads items 0 to
		// 2, giving ids such as "1003 1001 1002".
		for (int i = 0; i < templates.getCount() - 1; i++) {
			s.append(((TemplateS2C) templates.getAdapter().getItem(i)).TemplateId).append(' ');
		}
		return s.toString().trim();
	}

	private String footer() {
		ListAdapter a = templates.getAdapter();
		// The footer's view is taken from the adapter, not from a child of the list, so its text
		// is read straight from the last item.
		return ((TextView) a.getView(a.getCount() - 1, null, templates)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void categoriesAreTheServersTypesWithColourAndIcon() throws Exception {
		// Keeps waiting while any row lacks a left compound drawable, the type's icon, and until
		// exactly five rows are laid out.
		TestSupport.waitFor("icons", () -> {
			for (int i = 0; i < types.getChildCount(); i++) {
				if (((TextView) types.getChildAt(i).findViewById(R.id.textview1)).getCompoundDrawables()[0] == null) {
					return false;
				}
			}
			return types.getChildCount() == 5;
		});
		String[] names = {"动漫", "明星", "表情", "其它", "节日"};
		for (int i = 0; i < names.length; i++) {
			TextView t = types.getChildAt(i).findViewById(R.id.textview1);
			assertEquals(names[i], t.getText().toString());
			// Only the third type, at index 2, is drawn in the biaoqing colour; every other row is
			// white.
			assertEquals(main.getColor(i == 2 ? R.color.biaoqing : R.color.white), t.getCurrentTextColor());
		}
	}

	@Test
	public void templatesOfTheChosenTypeWithTitleUsesPictureAndFooter() throws Exception {
		// In the default order 1003 comes first, and because the whole type fits, the footer reads
		// loaded_all.
		assertEquals("1003 1001 1002", shown());
		assertEquals(main.getString(R.string.loaded_all), footer());
		View first = templates.getChildAt(0);
		assertEquals("柯南 不用签名", text(first, R.id.title));
		// The used-times text is built from the server's own hot count for template 1003.
		assertEquals("已使用" + TestSupport.server().hot(1003) + "次", text(first, R.id.used_times));
		// The expected picture width follows the row layout: a list wider than 400 px loses 100
		// px, a narrower one 40 px; for example, 480 gives 380.
		int w = templates.getWidth() > 400 ? templates.getWidth() - 100 : templates.getWidth() - 40;
		View image = first.findViewById(R.id.image);
		TestSupport.waitFor("picture scaled to the list", () -> image.getLayoutParams().width == w);
		// The height keeps the demo picture's 300x200 ratio with integer division: a width of 380
		// gives 76000 / 300 = 253.
		assertEquals(200 * w / 300, image.getLayoutParams().height);

		types.performItemClick(types.getChildAt(1), 1, 1);
		TestSupport.waitFor("明星", () -> shown().equals("2002 2001"));
		assertEquals("成龙", text(templates.getChildAt(0), R.id.title));
		types.performItemClick(types.getChildAt(4), 4, 4);
		// The fifth type has no templates, so only the footer is left, and it now shows no_data.
		TestSupport.waitFor("empty type", () -> templates.getCount() == 1);
		assertEquals(main.getString(R.string.no_data), footer());
	}

	@Test
	public void sortMenuReloadsTheTypeByHotThenByDate() throws Exception {
		// Indexed by menu position: position 0 (最新) expects "1003 1001 1002", the default order,
		// and position 1 (最热) expects "1002 1001 1003".
		String[] order = {"1003 1001 1002", "1002 1001 1003"};
		// Picks hottest first and then newest, so each pick changes the order shown before it.
		for (int pos : new int[] {1, 0}) {
			// Clears old toasts so the refresh_over wait below can only be met by this round's
			// reload.
			ShadowToast.reset();
			main.findViewById(R.id.menu_layout).performClick();
			PopupWindow pop = shadowOf(main.getApplication()).getLatestPopupWindow();
			ListView menu = pop.getContentView().findViewById(R.id.menu_list);
			// Idling lets the popup's list lay out its rows before they are counted.
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < menu.getChildCount(); i++)
				assertEquals(1, ((TextView) menu.getChildAt(i).findViewById(R.id.type_tv)).getLineCount());
			menu.performItemClick(menu.getChildAt(pos), pos, pos);
			assertFalse(pop.isShowing());
			assertEquals(pos == 1 ? "最热" : "最新", ((TextView) main.findViewById(R.id.type_tv)).getText().toString());
			TestSupport.waitFor("reload", () -> main.getString(R.string.refresh_over).equals(TestSupport.lastToast()));
			assertEquals(order[pos], shown());
			// The body is URL-encoded; once decoded, its JSON ends with Orderby equal to 2 - pos,
			// so hottest sends 1 and newest sends 2.
			assertTrue(URLDecoder.decode(TestSupport.server().lastBody, "UTF-8").endsWith("\"Orderby\":" + (2 - pos) + "}"));
		}
		// the emotion list's public call sends the sort it is given
		List<?>[] got = new List<?>[1];
		// The callback stores the list, or an empty list on failure, so a non-null got[0] marks
		// either outcome and the wait cannot hang on a failure.
		GG.templateSelectMgr.reqEmotionTemplateList(main, 100, 101, 1, new IServerRemoteObjListCallback<TemplateS2C>() {
			public void onSucess(List<TemplateS2C> dList, Object params) { got[0] = dList; }
			public void onFailure(Object params) { got[0] = new ArrayList<>(); }
		});
		TestSupport.waitFor("emotion list", () -> got[0] != null);
		assertEquals(2, got[0].size());
		assertTrue(URLDecoder.decode(TestSupport.server().lastBody, "UTF-8").endsWith("\"Orderby\":1}"));
	}

	@Test
	public void sortPickedBeforeTheTypesLoadAppliesOnceTheyDo() throws Exception {
		ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
		// The current network info is kept so it can be put back after going offline.
		NetworkInfo online = cm.getActiveNetworkInfo();
		TemplateSelectData.getInstance().setTemplateTypeVoList(null);
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no cached types and no network, this activity opens with nothing loaded, so the
		// sort below is picked before any type exists.
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		offline.findViewById(R.id.menu_layout).performClick();
		ListView menu = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_list);
		shadowOf(Looper.getMainLooper()).idle();
		menu.performItemClick(menu.getChildAt(1), 1, 1); // 最热
		shadowOf(cm).setActiveNetworkInfo(online);
		// Restoring the network and calling OnConnectedNetwork loads the types; the wait checks
		// that the picked hottest order was applied: three templates plus the footer, with 1002
		// first.
		offline.OnConnectedNetwork();
		ListView list = offline.findViewById(R.id.pinnedListView);
		TestSupport.waitFor("hottest first", () -> list.getCount() == 4 && ((TemplateS2C) list.getAdapter().getItem(0)).TemplateId == 1002);
	}

	@Test
	public void pullToRefreshReloadsTheCurrentType() throws Exception {
		// Keeps the first type's current list so that, after the refresh, its replacement by a new
		// list object can be checked.
		List<TemplateS2C> before = TemplateSelectData.getInstance().getTemplateTypeVoList().get(0).getTemplateS2CList();
		SwipeRefreshLayout layout = main.findViewById(R.id.swiperefreshlayout);
		// the pull gesture ends by calling the layout's listener once its spinner animation has been drawn, which
		// Robolectric does not draw: the listener the layout holds is called as that animation's end calls it
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		// The layout is still refreshing right after onRefresh, before the reload answers.
		assertTrue(layout.isRefreshing());
		TestSupport.waitFor("refresh over", () -> main.getString(R.string.refresh_over).equals(TestSupport.lastToast()));
		// A different list instance shows the type was reloaded from the server, not left as it
		// was.
		assertNotSame(before, TemplateSelectData.getInstance().getTemplateTypeVoList().get(0).getTemplateS2CList());
		assertEquals("1003 1001 1002", shown());
		assertFalse(layout.isRefreshing());
		assertTrue(layout.isEnabled());
	}

	@Test
	public void refreshWorksOnAHomeOpenedWithTheTypesLoadedAndAfterAFailedLoad() throws Exception {
		// This second activity opens while the types are already cached in the singleton, and its
		// refresh must still finish.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		SwipeRefreshLayout layout = refresh(again);
		TestSupport.waitFor("refresh over", () -> main.getString(R.string.refresh_over).equals(TestSupport.lastToast()));
		assertFalse(layout.isRefreshing());

		TemplateServer server = TestSupport.server();
		JsonElement all;
		// Locks the server while editing its data; removing the templates entry makes template
		// requests fail until it is put back.
		synchronized (server) {
			all = server.data.remove("templates"); // the server fails
		}
		try {
			refresh(main);
			SwipeRefreshLayout own = main.findViewById(R.id.swiperefreshlayout);
			TestSupport.waitFor("failed refresh ends", () -> !own.isRefreshing() && own.isEnabled());
			types.performItemClick(types.getChildAt(1), 1, 1);
			// A type click shows the progress bar at once, and the failed load must hide it again.
			assertEquals(View.VISIBLE, main.findViewById(R.id.progressbar).getVisibility());
			TestSupport.waitFor("failed load ends", () -> main.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		} finally {
			synchronized (server) {
				server.data.add("templates", all);
			}
		}
		// Clears the toast from the earlier refresh so the wait below sees only the new one.
		ShadowToast.reset();
		refresh(main);
		TestSupport.waitFor("refresh over", () -> main.getString(R.string.refresh_over).equals(TestSupport.lastToast()));
		// The type chosen during the failure (index 1, 明星) is the current type, so the refresh
		// reloads its two templates.
		assertEquals("2002 2001", shown());
	}

	/** Pull to refresh on m, as pullToRefreshReloadsTheCurrentType does it. */
	private static SwipeRefreshLayout refresh(MainActivity m) throws Exception {
		SwipeRefreshLayout layout = m.findViewById(R.id.swiperefreshlayout);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		return layout;
	}
}
