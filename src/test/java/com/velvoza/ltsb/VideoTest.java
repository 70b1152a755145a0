/*
 * Exercises the camera screens through Robolectric against the server that TestSession starts. It
 * covers a camera's live full screen with a screenshot and a camera switch, PTZ arrows and
 * presets, playback speed, date and recent-history jumps, and export to an investigation or an AVI
 * export. The static helpers chain together: openCamera taps a cell of the view opened by
 * ViewsTest.openView, openPlayback goes on from that live screen to playback, and
 * createFromPlayback goes on to the export screen. The menu and pickInSlider helpers drive the
 * toolbar and the date slider dialog. Frames and lists load off the main thread, so each check
 * polls with a timeout.
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvoza.ltsb.ux.CanvasSpinnerActivity;
import com.velvoza.ltsb.ux.CreateInvestigationActivity;
import com.velvoza.ltsb.ux.FullScreenActivity;
import com.velvoza.ltsb.ux.InvestigationDetailsActivity;
import com.velvoza.ltsb.ux.MainSpinnerActivity;
import com.velvoza.ltsb.ux.PlaybackActivity;
import com.velvoza.ltsb.ux.RecentHistoryDialog;
import com.googlecode.melvono.widgets.DateSlider.DateSlider;
import com.velvoza.xpmobilesdk.communication.CameraCommands;
import com.velvoza.xpmobilesdk.communication.Investigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/** A camera live full screen with a screenshot, PTZ, playback and export, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * The server's id for the Parking lot camera, used to read the PTZ attributes that the server
	 * stored for it (Tilt, Pan, Preset).
	 */
	private static final String PARKING = "0b0e5c5e-1a11-4c61-9a11-000000000002";

	@Before
	public void setUp() throws Exception {
		// A fresh server for each test. tearDown ends the session so no login or server state
		// carries over.
		TestSession.startServer();
	}

	@After
	public void tearDown() throws Exception {
		TestSession.tearDown();
	}

	// ---- one camera live full screen

	@Test
	public void cameraOpensLiveFullScreenAndSwitchesCamera() throws Exception {
		// Cell 1 of the view Everything, which the title check below shows to be Parking lot.
		FullScreenActivity full = openCamera(1);
		assertEquals("Parking lot", cameraTitle(full));
		assertTrue("live picture", TestSession.waitFor(15000, () -> live(full)));
		menu(full, R.id.item_screenshot);
		// The screenshot's path is known only from the toast text, so the file name is cut out of
		// it.
		String saved = ShadowToast.getTextOfLatestToast();
		assertTrue(saved, saved.startsWith("Screenshot saved to Pictures/LTSB/"));
		// Takes the text after the last slash and drops its last four characters, the dot and
		// extension. For a toast ending in "/abc.jpg", the stem is "abc".
		String stem = saved.substring(saved.lastIndexOf('/') + 1, saved.length() - 4);
		// Only files with that stem and a non-zero length count, so an empty file does not pass
		// and exactly one match is required.
		File[] shots = new File(Environment.getExternalStorageDirectory(), "Pictures/LTSB")
				.listFiles((dir, name) -> name.startsWith(stem) && new File(dir, name).length() > 0);
		assertEquals(1, shots.length);

		// The camera switcher has no id here, so it is found by type anywhere inside the toolbar.
		Spinner cameras = find((Toolbar) full.findViewById(R.id.action_bar), Spinner.class);
		// Selecting index 2 starts a new FullScreenActivity whose intent carries CameraCurrent 2
		// and that camera's name.
		cameras.setSelection(2);
		FullScreenActivity next = TestSession.open(full, FullScreenActivity.class);
		assertEquals(2, next.getIntent().getIntExtra("CameraCurrent", -1));
		assertEquals("Warehouse", next.getIntent().getStringExtra("CameraName"));
		assertTrue("live picture", TestSession.waitFor(15000, () -> live(next)));
	}

	// ---- PTZ

	@Test
	public void ptzOverlayAndPresetsSteerTheCamera() throws Exception {
		FullScreenActivity full = openCamera(1);
		assertTrue("live picture", TestSession.waitFor(15000, () -> live(full)));
		menu(full, R.id.item_ptz);
		View overlay = full.findViewById(R.id.fs_overlay);
		// Waits until the overlay is shown and laid out, because the tap position below is
		// computed from its size.
		assertTrue("PTZ overlay", TestSession.waitFor(5000, () -> overlay.isShown() && overlay.getWidth() > 0));

		// arrow buttons mode: the top middle of the overlay tilts up
		long t = SystemClock.uptimeMillis();
		// Horizontal centre, one sixth of the height down. For a 600×900 overlay this is (300,
		// 150), in the top middle area that tilts up.
		float x = overlay.getWidth() / 2f, y = overlay.getHeight() / 6f;
		// A down and an up at the same point, 50 ms apart, make a single tap.
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The server keeps the last requested values: Tilt becomes "5" while Pan stays "0", since
		// only the vertical direction was hit.
		assertTrue("tilted up", TestSession.waitFor(10000, () -> "5".equals(TestSession.server().getCameraAttribute(PARKING, "Tilt"))));
		assertEquals("0", TestSession.server().getCameraAttribute(PARKING, "Pan"));

		menu(full, R.id.item_ptz_presets);
		// The preset names arrive from the server, so the test waits for an AlertDialog with a
		// list to be showing.
		assertTrue("presets", TestSession.waitFor(10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		ListView presets = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Found by label, so the test does not depend on the order in which presets are listed.
		int gate = -1;
		for (int i = 0; i < presets.getAdapter().getCount(); i++)
			if ("Gate".equals(presets.getAdapter().getItem(i)))
				gate = i;
		assertEquals(3, presets.getAdapter().getCount());
		shadowOf(presets).performItemClick(gate);
		// The server records the name of the preset the app asked it to go to.
		assertTrue("preset Gate", TestSession.waitFor(10000, () -> "Gate".equals(TestSession.server().getCameraAttribute(PARKING, "Preset"))));
	}

	// ---- playback

	@Test
	public void playbackShowsRecordingsAndJumpsToARecentOne() throws Exception {
		PlaybackActivity playback = openPlayback("operator", "operator1");

		// after a speed is picked, the date picker still opens and moves playback a minute back
		playback.findViewById(R.id.button_playSpeed).performClick();
		// Runs pending main-thread work so the speed dialog exists before it is read.
		TestSession.idle();
		// Picks row 4 of the speed list. The date picker must still open after this.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(4);
		// Tapping the time area opens the DateSlider dialog.
		playback.findViewById(R.id.linearLayout).performClick();
		pickInSlider(2, -1);
		long picked = ((DateSlider) ShadowDialog.getLatestDialog()).getTime().getTimeInMillis(); // local time shown as UTC
		// The slider's time holds local wall time as if it were UTC, so the zone offset is
		// subtracted. At UTC+2, a shown 14:05 becomes the instant 12:05 UTC.
		long at = picked - TimeZone.getDefault().getOffset(picked);
		// Looked up after the picker has run, since the picker lays the controls out again.
		TextView time = playback.findViewById(R.id.playBack_Time); // the picker lays the controls out again
		assertTrue("moved to the picked minute, was " + time.getText(),
				TestSession.waitFor(15000, () -> near(time.getText().toString(), at)));

		menu(playback, R.id.item_recent_history);
		// The request intent is kept so the history's result can be delivered to playback as the
		// answer to it.
		Intent request = shadowOf(playback).peekNextStartedActivity();
		RecentHistoryDialog history = TestSession.open(playback, RecentHistoryDialog.class);
		ListView rows = history.findViewById(R.id.history_list);
		// Needs more than one row, because row 1 is clicked next.
		assertTrue("recordings listed", TestSession.waitFor(15000, () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1));
		shadowOf(rows).performItemClick(1);
		long chosen = shadowOf(history).getResultIntent().getLongExtra("Timestamp", 0);
		// The chosen recording's Timestamp must be positive and more than one minute in the past.
		assertTrue(chosen > 0 && chosen < System.currentTimeMillis() - 60000);

		// Delivers the history's result intent to playback as the framework would when the dialog
		// finishes.
		shadowOf(playback).receiveResult(request, Activity.RESULT_OK, shadowOf(history).getResultIntent());
		assertTrue("shows the chosen recording, was " + time.getText(),
				TestSession.waitFor(15000, () -> near(time.getText().toString(), chosen)));
	}

	// ---- export

	@Test
	public void exportFromPlaybackCreatesAnInvestigation() throws Exception {
		CreateInvestigationActivity export = createFromPlayback("operator", "operator1");
		export.findViewById(R.id.investigateButton).performClick();
		Intent investigations = shadowOf(export).getNextStartedActivity();
		assertEquals(MainSpinnerActivity.class.getName(), investigations.getComponent().getClassName());
		// Opening investigations starts MainSpinnerActivity with spinner item 1 preselected.
		assertEquals(1, investigations.getIntExtra("StartupSpinnerItemId", 0));
	}

	@Test
	public void exportWithoutInvestigationsMakesAnAviExport() throws Exception {
		CreateInvestigationActivity export = createFromPlayback("exporter", "exporter1");
		// Reads the export list straight from the app. An entry must be by exporter, have an end
		// after its start, and have Entrance as its first camera.
		List<Investigation> exports = TestSession.app().getExportList("00000000-0000-0000-0000-000000000000", false);
		assertTrue("listed: " + exports, exports.stream().anyMatch(e -> "exporter".equals(e.getCreatedBy())
				&& e.getEndTime() > e.getStartTime() && "Entrance".equals(e.getCameras().get(0).getName())));
		// Open: the investigations tab lists it, and its row opens the details
		export.findViewById(R.id.investigateButton).performClick();
		MainSpinnerActivity main = TestSession.open(export, MainSpinnerActivity.class);
		ListView list = InvestigationsTest.tabList(main);
		int[] row = { -1 };
		// The lambda stores the found index through a one-element array, since a lambda cannot
		// assign a local variable.
		assertTrue("row", TestSession.waitFor(10000, () -> (row[0] = InvestigationsTest.row(list, "Entrance Avi")) >= 0));
		// Builds the row's view through the adapter and passes it with position and id 0, as a tap
		// on that row would.
		list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], 0);
		Activity details = TestSession.open(main, InvestigationDetailsActivity.class);
		TextView name = details.findViewById(R.id.investigationName);
		assertTrue("details", TestSession.waitFor(10000, () -> "Entrance Avi".contentEquals(name.getText())));
		// Each of size, start and end must show some text, and the resource entry name identifies
		// the field that fails.
		for (int id : new int[] { R.id.investigationOldPackageSize, R.id.investigationStartTime, R.id.investigationEndTime })
			assertTrue("shown " + details.getResources().getResourceEntryName(id), ((TextView) details.findViewById(id)).getText().length() > 0);
	}

	// ---- helpers

	/** As user, from the playback of Entrance: export, start one minute earlier, create, and wait until it is completed. */
	static CreateInvestigationActivity createFromPlayback(String user, String password) throws Exception {
		PlaybackActivity playback = openPlayback(user, password);
		// the camera's cached thumbnail is shown on both ends and stays drawable
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The thumbnail file is named after the Entrance camera's id. A 16×9 JPEG is written there
		// before the export screen opens.
		File thumbnail = new File(playback.getExternalCacheDir(), "thumbnails/" + TestSession.ENTRANCE + ".jpg");
		thumbnail.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "jpg", thumbnail);
		menu(playback, R.id.item_export);
		CreateInvestigationActivity export = TestSession.open(playback, CreateInvestigationActivity.class);
		// Both end images must hold a bitmap that has not been recycled, since a recycled bitmap
		// cannot be drawn.
		for (int id : new int[] { R.id.titleFromImage, R.id.titleToImage })
			assertFalse(((BitmapDrawable) ((ImageView) export.findViewById(id)).getDrawable()).getBitmap().isRecycled());
		View create = export.findViewById(R.id.investigateButton);
		ProgressBar progress = export.findViewById(R.id.investigationProgressbar);
		View loading = export.findViewById(R.id.donut_layer);
		TextView from = export.findViewById(R.id.titleFromDate);
		// Waits until the loading layer is gone and the start date is filled, so that the change
		// made below can be detected by its text.
		assertTrue("start shown", TestSession.waitFor(15000, () -> loading.getVisibility() == View.GONE && from.getText().length() > 0));
		// the minute row's cell left of the chosen one, then OK
		String before = from.getText().toString();
		export.findViewById(R.id.layoutFrom).performClick();
		pickInSlider(2, -1);
		// The start text must differ from the earlier value, and create must be enabled, before
		// the click.
		assertTrue("create enabled", TestSession.waitFor(15000, () -> !before.equals(from.getText().toString()) && create.isEnabled()));
		create.performClick();
		assertTrue("completed", TestSession.waitFor(20000, () -> progress.getProgress() == 101));
		return export;
	}

	/** As user, opens the camera Entrance live, then its playback, and waits for a playback picture. */
	static PlaybackActivity openPlayback(String user, String password) throws Exception {
		// Cell 0 of Everything is the Entrance camera.
		FullScreenActivity full = openCamera(0, user, password);
		assertTrue("live picture", TestSession.waitFor(15000, () -> live(full)));
		menu(full, R.id.item_playback);
		PlaybackActivity playback = TestSession.open(full, PlaybackActivity.class);
		TextView time = playback.findViewById(R.id.playBack_Time);
		// the first frame tells a transcoded stream: its picture is shown in the image view, not the texture view
		assertTrue("playback picture", TestSession.waitFor(15000, () -> time.getText().length() > 0
				&& playback.findViewById(R.id.textureView).getVisibility() == View.GONE));
		return playback;
	}

	/** In the time slider dialog on screen: taps the cell `units` away from the chosen one in row `row`, then OK. */
	static void pickInSlider(int row, int units) {
		// Lets the dialog come up before it is fetched as the latest dialog.
		TestSession.idle();
		Dialog slider = ShadowDialog.getLatestDialog();
		assertTrue(slider instanceof DateSlider && slider.isShowing());
		// Walks the dialog's layout. The first child of the content frame is the root: its child 1
		// holds the rows of cells, and its child 2 holds the buttons.
		ViewGroup root = (ViewGroup) slider.findViewById(android.R.id.content);
		root = (ViewGroup) root.getChildAt(0);
		ViewGroup cells = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(row);
		// The middle child is taken as the chosen cell, and units shifts from it. With 7 cells and
		// units -1, this is child 7/2 - 1 = 2.
		View cell = cells.getChildAt(cells.getChildCount() / 2 + units);
		long t = SystemClock.uptimeMillis();
		// The tap at (5, 5) is in the cell's own coordinates, near its top left corner.
		cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		ViewGroup buttons = (ViewGroup) root.getChildAt(2);
		// Child 1 of the button bar is the OK button.
		buttons.getChildAt(1).performClick();
		// Lets the dialog close and the screen apply the new time.
		TestSession.idle();
	}

	/** Logs in as operator, opens the view "Everything" and taps its cell. */
	static FullScreenActivity openCamera(int cell) throws Exception {
		return openCamera(cell, "operator", "operator1");
	}

	static FullScreenActivity openCamera(int cell, String user, String password) throws Exception {
		// Logs in and opens the view through ViewsTest.openView, as that user.
		CanvasSpinnerActivity canvas = ViewsTest.openView("Everything", user, password);
		GridView grid = canvas.findViewById(R.id.gridview);
		// The grid creates its children as it lays out, so the test waits until the cell at that
		// index exists and holds its GridItem view.
		assertTrue("cells", TestSession.waitFor(15000,
				() -> grid.getChildCount() > cell && grid.getChildAt(cell).findViewById(R.id.GridItem) != null));
		// Taps the cell by position, with id 0.
		grid.performItemClick(grid.getChildAt(cell), cell, 0);
		return TestSession.open(canvas, FullScreenActivity.class);
	}

	/** A live frame is shown: the placeholder is gone and the frame's time is shown. */
	static boolean live(FullScreenActivity full) {
		// Both are required, because the time text alone could be set before the placeholder is
		// hidden.
		return full.findViewById(R.id.fs_placeholder).getVisibility() == View.GONE
				&& ((TextView) full.findViewById(R.id.fs_time)).getText().length() > 0;
	}

	/** Taps the menu item id once the screen shows it. */
	static void menu(Activity activity, int id) throws Exception {
		Toolbar bar = activity.findViewById(R.id.action_bar);
		// Menu items can become visible or enabled only after data loads, so this polls for both.
		// A failure is named by the item's resource entry name.
		assertTrue(activity.getResources().getResourceEntryName(id) + " shown", TestSession.waitFor(10000, () -> {
			MenuItem item = bar.getMenu().findItem(id);
			return item != null && item.isVisible() && item.isEnabled();
		}));
		shadowOf(activity).clickMenuItem(id);
		// Runs the work triggered by the click before the caller looks at the result.
		TestSession.idle();
	}

	private static String cameraTitle(FullScreenActivity full) {
		Spinner cameras = find((Toolbar) full.findViewById(R.id.action_bar), Spinner.class);
		return ((CameraCommands.CameraInfo) cameras.getSelectedItem()).getName();
	}

	/** Whether the shown time of day is within 30 s after ms. */
	private static boolean near(String shown, long ms) {
		try {
			Calendar at = Calendar.getInstance();
			// Parses with the default time format, which carries no date, so only the time of day
			// of both sides is compared, in seconds since midnight.
			at.setTime(DateFormat.getTimeInstance().parse(shown));
			Calendar want = Calendar.getInstance();
			want.setTimeInMillis(ms);
			long a = at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60 + at.get(Calendar.SECOND);
			long w = want.get(Calendar.HOUR_OF_DAY) * 3600 + want.get(Calendar.MINUTE) * 60 + want.get(Calendar.SECOND);
			// The shown time must be at or after the target and at most 30 s later. With a target
			// of 12:00:00, a shown 12:00:25 passes and 11:59:59 fails.
			return a >= w && a - w <= 30;
		} catch (Exception e) {
			// Text that cannot be parsed, such as an empty label, counts as not near, so waitFor
			// keeps polling.
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> cls) {
		// Depth-first, with the root checked before its children. The first match wins, and null
		// comes back when no view matches.
		if (cls.isInstance(root))
			return (T) root;
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = find(g.getChildAt(i), cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
