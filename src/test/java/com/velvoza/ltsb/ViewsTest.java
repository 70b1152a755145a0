/*
 * Exercises the views tab and the live grid through Robolectric against the server that
 * TestSession starts. It covers opening a view, searching cameras by name and by capability words,
 * hiding a view with the view filter, and live frames and audio in grid cells. It also covers
 * paging a seven-camera view six at a time. The private helpers read the views list through its
 * adapter. viewList waits until the ViewListFragment's list is loaded and no dialog shows, row
 * finds a view by title, rows collects the shown labels, and search types into the toolbar's
 * search view. openView is also used by VideoTest to reach a grid.
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvoza.ltsb.AudioPlayer.AudioIcon;
import com.velvoza.ltsb.ux.CanvasSpinnerActivity;
import com.velvoza.ltsb.ux.FullScreenActivity;
import com.velvoza.ltsb.ux.OutputsActivity;
import com.velvoza.ltsb.ux.SwipeLayout;
import com.velvoza.ltsb.ux.ViewDataItem;
import com.velvoza.ltsb.ux.ViewListFragment;
import com.velvoza.ltsb.video.VideoImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Browsing views and finding cameras, a view live in the grid and a grid cell's audio, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * The server's ids for the Outside and Inside views, checked against the launch intent and the
	 * stored visibility.
	 */
	private static final String OUTSIDE = "5c1e0f4a-7b2d-4e3f-8a9b-000000000201";
	private static final String INSIDE = "5c1e0f4a-7b2d-4e3f-8a9b-000000000202";

	@Before
	public void setUp() throws Exception {
		TestSession.startServer();
	}

	@After
	public void tearDown() throws Exception {
		TestSession.tearDown();
	}

	// ---- browsing views and finding cameras

	@Test
	public void viewsTabOpensAViewAndSearchOpensACamera() throws Exception {
		Activity main = TestSession.login("operator", "operator1");
		ListView list = viewList(main);

		// Taps the row by passing a view freshly built by the adapter, with its position and id 0.
		int outside = row(list, "Outside");
		list.performItemClick(list.getAdapter().getView(outside, null, list), outside, 0);
		// The tap starts a CanvasSpinnerActivity that carries the view's id as EXTRA_UID.
		Intent grid = shadowOf(main).getNextStartedActivity();
		assertEquals(CanvasSpinnerActivity.class.getName(), grid.getComponent().getClassName());
		assertEquals(OUTSIDE, grid.getStringExtra(Intent.EXTRA_UID));

		SearchView search = search(main, "park");
		// Results show a views count, a cameras count and the matches. Here "park" matches only
		// the camera Parking lot.
		assertEquals(List.of("Views (0)", "Cameras (1)", "Parking lot"), rows(list));
		// Row 2 is the camera row and is tapped with id 2. The resulting intent marks that it came
		// from search.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(FullScreenActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals("Parking lot", camera.getStringExtra("CameraName"));
		assertTrue(camera.getBooleanExtra("InvokedFromSearch", false));

		// the query is kept as a recent search
		search.setQuery("", false);
		TestSession.idle();
		assertEquals("park", rows(list).get(1));
	}

	@Test
	public void searchKeywordsFilterByCapability() throws Exception {
		Activity main = TestSession.login("operator", "operator1");
		ListView list = viewList(main);

		search(main, "ptz");
		// Waits, since the list of PTZ cameras can fill only after the capabilities have been
		// read.
		assertTrue("PTZ cameras", TestSession.waitFor(10000, () -> rows(list).contains("Parking lot")));
		assertEquals(List.of("Views (0)", "Cameras (1)", "Parking lot"), rows(list));
		search(main, "audio");
		assertEquals(List.of("Views (0)", "Cameras (1)", "Entrance"), rows(list));
		// Each word must match: "ptt ent" keeps Entrance, while "ptt park" leaves nothing, not
		// even the count rows.
		search(main, "ptt ent");
		assertEquals(List.of("Views (0)", "Cameras (1)", "Entrance"), rows(list));
		search(main, "ptt park");
		assertEquals(List.of(), rows(list));

		// saving the view filter loads the cameras again, and their capabilities are read again
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_camerasearch).collapseActionView();
		shadowOf(main).clickMenuItem(R.id.item_view_filter);
		TestSession.idle();
		shadowOf(main).clickMenuItem(R.id.item_save_changes);
		TestSession.idle();
		search(main, "ptz");
		// After saving, the cameras are loaded anew, and a PTZ match again shows that their
		// capabilities were read again.
		assertTrue("PTZ cameras after the reload", TestSession.waitFor(10000, () -> rows(list).contains("Parking lot")));
	}

	@Test
	public void hiddenViewsStayHidden() throws Exception {
		Activity main = TestSession.login("operator", "operator1");
		ListView list = viewList(main);

		// In filter mode each view row is checkable, and a visible view starts out checked.
		shadowOf(main).clickMenuItem(R.id.item_view_filter);
		TestSession.idle();
		int inside = row(list, "Inside");
		assertTrue(list.isItemChecked(inside));
		list.performItemClick(list.getAdapter().getView(inside, null, list), inside, 0);
		assertFalse(list.isItemChecked(inside));
		shadowOf(main).clickMenuItem(R.id.item_save_changes);
		TestSession.idle();

		// After saving, Inside is gone from the list while Outside stays.
		assertEquals(-1, row(list, "Inside"));
		assertTrue(row(list, "Outside") >= 0);
		// Reads the stored server record through a new repository, closed before the asserts, to
		// check the saved visibility by view id.
		ServerRepository repository = new ServerRepository(main);
		ServerInfo stored = repository.getServer(ConnectionManager.getCurrentServer().getId());
		repository.close();
		assertFalse(stored.isViewVisible(INSIDE));
		assertTrue(stored.isViewVisible(OUTSIDE));
	}

	// ---- a view live in the grid

	@Test
	public void gridShowsLiveFramesAndOpensCameraAndOutputs() throws Exception {
		CanvasSpinnerActivity canvas = openView("Everything");

		GridView grid = canvas.findViewById(R.id.gridview);
		// Everything has four cameras, and framesShown counts the cells whose bitmap is not the
		// size of the placeholder logo.
		assertTrue("live frames in all 4 cells", TestSession.waitFor(20000, () -> framesShown(grid) == 4));

		// the audio icon of Entrance (a microphone) plays that camera's audio and stops it; Parking lot has none
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.grid_item_sound).getVisibility());
		AudioIcon sound = grid.getChildAt(0).findViewById(R.id.grid_item_sound);
		assertEquals(View.VISIBLE, sound.getVisibility());
		sound.performClick();
		// After the first click, an Audio channel must exist on the server and must have carried
		// some bytes.
		assertTrue("audio pulled", TestSession.waitFor(10000, () -> {
			String id = TestSession.server().getLastChannelId("Audio");
			return id != null && TestSession.server().getChannelBytes(id) > 0;
		}));
		sound.performClick();
		String audio = TestSession.server().getLastChannelId("Audio");
		// A waitFor whose condition is never true acts as a sleep that keeps running the app's
		// work. It allows 1.5 s for the stop, then a 1 s window in which the byte count must not
		// grow.
		TestSession.waitFor(1500, () -> false);
		long pulled = TestSession.server().getChannelBytes(audio);
		TestSession.waitFor(1000, () -> false);
		assertEquals("stopped", pulled, TestSession.server().getChannelBytes(audio));

		// Tapping cell 1 starts full screen as camera index 1 of 4.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Intent full = shadowOf(canvas).getNextStartedActivity();
		assertEquals(FullScreenActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("Parking lot", full.getStringExtra("CameraName"));
		assertEquals(1, full.getIntExtra("CameraCurrent", -1));
		assertEquals(4, full.getIntExtra("CameraCount", -1));

		shadowOf(canvas).clickMenuItem(R.id.item_outputs);
		Intent outputs = shadowOf(canvas).getNextStartedActivity();
		assertEquals(OutputsActivity.class.getName(), outputs.getComponent().getClassName());
		// The outputs screen is given the list of all four cameras in the view.
		assertEquals(4, ((ArrayList<?>) outputs.getSerializableExtra("cameras_list")).size());
	}

	@Test
	public void gridPagesSixCamerasAtATime() throws Exception {
		// the setting that switches the grid to pages (Settings, stored as the settings screen stores it)
		TestSession.app().getSharedPreferences("XProtectMobile_Preferences", 0).edit()
				.putBoolean("Playback_AutoHide", true).commit();
		CanvasSpinnerActivity canvas = openView("Wall");

		GridView page1 = canvas.findViewById(R.id.gridview);
		assertTrue("live frames in 6 cells", TestSession.waitFor(20000, () -> framesShown(page1) == 6));
		TextView hint = canvas.findViewById(R.id.swipeToSeeMoreText);
		assertTrue(hint.isShown());
		// The hint counts pages, so it must end with page 1 of 2.
		assertTrue(hint.getText().toString(), hint.getText().toString().endsWith("(1/ 2)"));

		// pull the grid up past its end
		page1.setSelection(page1.getCount() - 1);
		TestSession.waitFor(3000, () -> !page1.canScrollVertically(1));
		SwipeLayout swipe = canvas.findViewById(R.id.swipeLayout);
		int h = swipe.getHeight();
		long t = SystemClock.uptimeMillis();
		// The finger moves from 5 px above the bottom to 5 px from the top, in steps 40 ms apart.
		// For h = 1000, the y values are 995, 940, 500 and 5.
		float[] ys = { h - 5, h - 60, h / 2f, 5 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, action, 100, ys[i], 0));
		}
		// Lifts the finger at 200 ms, at the top.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 5, 0));
		assertTrue("second page", TestSession.waitFor(20000, () -> {
			GridView g = canvas.findViewById(R.id.gridview);
			// Page 2 is a new GridView instance showing one live frame, the seventh camera.
			return g != page1 && framesShown(g) == 1;
		}));

		GridView page2 = canvas.findViewById(R.id.gridview);
		page2.performItemClick(page2.getChildAt(0), 0, 0);
		Intent full = shadowOf(canvas).getNextStartedActivity();
		assertEquals("Warehouse", full.getStringExtra("CameraName"));
		// Warehouse is index 6 of 7, so indexes count across pages.
		assertEquals(6, full.getIntExtra("CameraCurrent", -1));
		assertEquals(7, full.getIntExtra("CameraCount", -1));
	}

	// ---- helpers

	/** Logs in and opens the view of that title from the views tab. */
	static CanvasSpinnerActivity openView(String title) throws Exception {
		return openView(title, "operator", "operator1");
	}

	static CanvasSpinnerActivity openView(String title, String user, String password) throws Exception {
		Activity main = TestSession.login(user, password);
		ListView list = viewList(main);
		int row = row(list, title);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		return TestSession.open(main, CanvasSpinnerActivity.class);
	}

	/** The views tab's list once its views are loaded and the loading dialogs are gone. */
	private static ListView viewList(Activity main) throws Exception {
		// A one-element array lets the lambda hand back the fragment it found.
		ViewListFragment[] found = { null };
		assertTrue("views listed", TestSession.waitFor(15000, () -> {
			// Only a ViewListFragment whose view exists is taken. With several, the last one in
			// the list wins.
			for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments())
				if (f instanceof ViewListFragment && f.getView() != null)
					found[0] = (ViewListFragment) f;
			// The row Outside serves as the sign that the list is loaded, and no showing dialog is
			// allowed.
			return found[0] != null && row(found[0].getListView(), "Outside") >= 0 && !loading();
		}));
		return found[0].getListView();
	}

	private static boolean loading() {
		// Any showing dialog counts as loading, whatever its kind.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				return true;
		return false;
	}

	/** Types query into the views tab's search field (opened first if needed). */
	private static SearchView search(Activity main, String query) {
		MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_camerasearch);
		// The search field is a toolbar action view. It is expanded only when collapsed, so
		// repeated calls reuse it.
		if (!item.isActionViewExpanded())
			item.expandActionView();
		SearchView search = (SearchView) item.getActionView();
		// Passing false sets the text without submitting it. idle then lets the list filter run.
		search.setQuery(query, false);
		TestSession.idle();
		return search;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			// Search result rows carry a search_result text, and other rows a title. Each row is
			// built fresh through getView with no recycled view.
			TextView t = v.findViewById(R.id.search_result);
			if (t == null)
				t = v.findViewById(R.id.title);
			rows.add(t.getText().toString());
		}
		return rows;
	}

	private static int row(ListView list, String title) {
		ListAdapter a = list.getAdapter();
		// Before loading there is no adapter, so -1 lets a poll in viewList keep waiting.
		if (a == null)
			return -1;
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			// Only ViewDataItem rows can match, so count rows and camera rows are skipped, and the
			// first matching title wins.
			if (item instanceof ViewDataItem && title.equals(((ViewDataItem) item).getTitle()))
				return i;
		}
		return -1;
	}

	/** Cells of the grid whose picture is a live frame rather than the placeholder logo. */
	private static int framesShown(GridView grid) {
		// The logo's intrinsic size is the reference: a bitmap of exactly that size counts as the
		// logo, any other size as a frame. For a 120×90 logo, a 640×360 bitmap counts.
		Drawable logo = grid.getResources().getDrawable(R.drawable.ico_empty_cell_logo);
		int shown = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			VideoImageView cell = grid.getChildAt(i).findViewById(R.id.grid_item_image);
			// Cells without the image view, or whose drawable is not a bitmap, are skipped and do
			// not count.
			if (cell == null || !(cell.getDrawable() instanceof BitmapDrawable))
				continue;
			BitmapDrawable d = (BitmapDrawable) cell.getDrawable();
			if (d.getBitmap().getWidth() != logo.getIntrinsicWidth() || d.getBitmap().getHeight() != logo.getIntrinsicHeight())
				shown++;
		}
		return shown;
	}
}
