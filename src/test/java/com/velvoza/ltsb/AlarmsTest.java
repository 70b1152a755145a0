/*
 * Drives the alarms tab: filtering by assignment and state, acknowledging by swipe, changing state
 * and assignee on the details screen, the playback intent, and paging. Each test starts the server
 * itself through login, optionally on a replacement data file. Checks cover both what the list
 * shows and the alarm record the server keeps (TestSession.app().getLatestAlarm).
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvoza.ltsb.ux.AlarmDetailsActivity;
import com.velvoza.ltsb.ux.AlarmsFragment;
import com.velvoza.ltsb.ux.AssignToActivity;
import com.velvoza.ltsb.ux.CameraPreviewActivity;
import com.velvoza.ltsb.ux.MainSpinnerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/** The alarm list and alarm details from the main screen's alarms tab, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
	/**
	 * State id that the stored alarm filter must report as not allowed once the "Closed" box is
	 * unchecked.
	 */
	private static final UUID CLOSED = UUID.fromString("8e3b0d22-0000-4000-8000-000000000003");
	/**
	 * Alarm id used as the key into getLatestAlarm to read back what the server recorded.
	 */
	private static final String MOTION = "9f4c1e33-0000-4000-8000-000000000001";

	private MainSpinnerActivity main;

	/** Starts the stand-in (on dataSet, else its own data set), logs in and keeps the main screen. */
	private void login(Path dataSet) throws Exception {
		// The property is set only around startServer and cleared in finally, so a later test that
		// passes null gets the default data even when startup throws.
		if (dataSet != null)
			System.setProperty("ltsb.standin.data", dataSet.toString());
		try {
			TestSession.startServer();
		} finally {
			System.clearProperty("ltsb.standin.data");
		}
		main = (MainSpinnerActivity) TestSession.login("operator", "operator1");
	}

	@After
	public void tearDown() throws Exception {
		TestSession.tearDown();
	}

	@Test
	public void alarmListFiltersAndAcknowledges() throws Exception {
		login(null);
		ListView list = openTab();
		assertTrue("all alarms", TestSession.waitFor(10000, () -> row(list, "Gate opened without access") >= 0
				&& row(list, "Camera view blocked") >= 0));

		// my alarms: only the one assigned to this user; then all again
		Spinner mine = main.findViewById(R.id.my_alarms_selector);
		// Position 0 of the selector keeps only the alarm assigned to this user, and position 1
		// shows all alarms again.
		mine.setSelection(0);
		assertTrue("my alarms", TestSession.waitFor(10000, () -> row(list, "Gate opened without access") >= 0
				&& row(list, "Motion detected") < 0));
		mine.setSelection(1);
		assertTrue("all alarms again", TestSession.waitFor(10000, () -> row(list, "Motion detected") >= 0));

		// filter dialog: hide the Closed state; the choice is stored with the server
		shadowOf(main).clickMenuItem(R.id.item_view_filter);
		assertTrue("filter dialog", TestSession.waitFor(5000, () -> main.getSupportFragmentManager().findFragmentByTag("filters_dialog") != null));
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("filters_dialog");
		// Only the "Closed" box is cleared; the other states keep whatever they had.
		ViewGroup states = dialog.getView().findViewById(R.id.state_list);
		for (int i = 0; i < states.getChildCount(); i++)
			if ("Closed".contentEquals(((CheckBox) states.getChildAt(i)).getText()))
				((CheckBox) states.getChildAt(i)).setChecked(false);
		dialog.getView().findViewById(R.id.btnDone).performClick();
		assertTrue("closed alarm hidden", TestSession.waitFor(10000, () -> row(list, "Camera view blocked") < 0
				&& row(list, "Motion detected") >= 0));
		// Reading the server record back checks that the state filter was stored, not only applied
		// to the list.
		ServerRepository repository = new ServerRepository(main);
		ServerInfo stored = repository.getServer(ConnectionManager.getCurrentServer().getId());
		repository.close();
		assertFalse(stored.getAlarmFilter().isStateAllowed(CLOSED));

		// swipe the new alarm and acknowledge it
		int motion = row(list, "Motion detected");
		swipe(list, motion);
		// getChildAt counts only laid-out children, so the adapter position is shifted by the
		// first visible position; for example, position 2 with first visible 0 is child 2.
		View rowView = list.getChildAt(motion - list.getFirstVisiblePosition());
		assertEquals("panel open", View.VISIBLE, rowView.findViewById(R.id.acknowledge_alarm_layout).getVisibility());
		View acknowledge = rowView.findViewById(R.id.acknowledge_button);
		assertEquals("acknowledge offered", View.VISIBLE, acknowledge.getVisibility());
		acknowledge.performClick();
		TestSession.idle();
		assertEquals("In progress", ((TextView) rowView.findViewById(R.id.alarm_state)).getText().toString());
		// The server side is checked too: the acknowledged alarm's numeric state must be 4, which
		// the list shows as "In progress".
		assertEquals(4, TestSession.app().getLatestAlarm(MOTION).state);
	}

	@Test
	public void alarmDetailsChangeStateAndAssignee() throws Exception {
		login(null);
		ListView list = openTab();
		assertTrue("alarm listed", TestSession.waitFor(10000, () -> row(list, "Motion detected") >= 0));
		int motion = row(list, "Motion detected");
		list.performItemClick(list.getAdapter().getView(motion, null, list), motion, 0);
		Activity details = TestSession.open(main, AlarmDetailsActivity.class);
		TextView name = details.findViewById(R.id.alarm_name);
		assertTrue("details shown", TestSession.waitFor(10000, () -> "Motion at the entrance".contentEquals(name.getText())));

		// state spinner → UpdateAlarm
		Spinner state = details.findViewById(R.id.alarm_spinnerState);
		// position returns the index of the spinner item equal to the text and throws an
		// AssertionError when it is missing.
		state.setSelection(position(state, "On hold"));
		assertTrue("state sent", TestSession.waitFor(5000, () -> "On hold".equals(TestSession.app().getLatestAlarm(MOTION).stateText)));

		// assignee → AssignToActivity → the picked user is sent
		View assignee = details.findViewById(R.id.assign_to_spinner);
		// A bare ACTION_UP at (1, 1) is dispatched to the assignee view, which must then open
		// AssignToActivity.
		assignee.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Activity assign = TestSession.open(details, AssignToActivity.class);
		ListView users = assign.findViewById(R.id.list_view_username);
		int[] operator = { -1 };
		// The assignment inside the lambda keeps the position the wait found, so the click uses
		// the same index.
		assertTrue("users listed", TestSession.waitFor(10000, () -> (operator[0] = row(users, R.id.ATA_Username, "operator")) >= 0));
		users.performItemClick(users.getAdapter().getView(operator[0], null, users), operator[0], 0);
		assertTrue(assign.isFinishing());
		// The picked user's result is handed to the details activity by hand with receiveResult.
		shadowOf(details).receiveResult(assign.getIntent(), shadowOf(assign).getResultCode(), shadowOf(assign).getResultIntent());
		TestSession.idle();
		assertEquals("operator", TestSession.app().getLatestAlarm(MOTION).assignedTo);
		assertEquals("operator", ((Spinner) assignee).getSelectedItem());

		// playback: the alarm's camera at the alarm's time
		details.findViewById(R.id.playbackButton).performClick();
		// The playback intent must carry the alarm's camera id and the alarm's time as extras.
		Intent playback = shadowOf(details).getNextStartedActivity();
		assertEquals(CameraPreviewActivity.class.getName(), playback.getComponent().getClassName());
		assertEquals(TestSession.ENTRANCE, playback.getStringExtra("CameraId"));
		assertEquals(TestSession.app().getLatestAlarm(MOTION).time, playback.getLongExtra("CameraStartTime", 0));
	}

	@Test
	public void loadMoreFetchesTheNextOlderPage() throws Exception {
		// 30 more recent alarms than the data set's 3: one full page of 30, then the rest
		StringBuilder more = new StringBuilder();
		// Ids end in 01 to 30 through %02d; offsets grow with i, so "Recent 1" is the newest and
		// must be row 0.
		for (int i = 1; i <= 30; i++)
			more.append("<Alarm Id=\"9f4c1e33-0000-4000-8000-1000000000").append(String.format("%02d", i))
					.append("\" Name=\"Recent ").append(i).append("\" Timestamp=\"now-").append(i * 1000)
					.append("\" Message=\"Recent ").append(i).append("\" Source=\"Entrance\" SourceId=\"").append(TestSession.ENTRANCE)
					.append("\" CameraId=\"").append(TestSession.ENTRANCE).append("\" AssignedTo=\"\" Description=\"\" State=\"1\"")
					.append(" StateName=\"New\" Priority=\"1\" PriorityName=\"High\" Type=\"Motion\"/>");
		// The repository data file is copied with the 30 alarms inserted before the closing Alarms
		// tag; the copy is deleted when the JVM exits.
		Path data = Files.createTempFile("alarms", ".xml");
		data.toFile().deleteOnExit();
		Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/server/data.xml")), StandardCharsets.UTF_8)
				.replace("</Alarms>", more + "</Alarms>").getBytes(StandardCharsets.UTF_8));
		login(data);

		ListView list = openTab();
		// 31 rows means the 30 alarms of the first page plus one load-more row.
		assertTrue("first page and a load-more row", TestSession.waitFor(10000, () -> list.getAdapter().getCount() == 31));
		// "Motion detected" is older than all 30 new alarms, so it is not on the first page.
		assertEquals(-1, row(list, "Motion detected"));
		// Position 30 is the load-more row after the 30 alarms.
		list.performItemClick(list.getAdapter().getView(30, null, list), 30, 0);
		// 30 new plus 3 original alarms give 33 rows with no load-more row left, and the oldest,
		// "Camera view blocked", is last at index 32.
		assertTrue("older page appended", TestSession.waitFor(10000, () -> row(list, "Camera view blocked") == 32));
		assertEquals(33, list.getAdapter().getCount());
		assertEquals(0, row(list, "Recent 1"));
	}

	// ---- helpers

	/** Taps the alarms tab and returns its list. */
	private ListView openTab() throws Exception {
		TabLayout tabs = main.findViewById(R.id.tab_layout);
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (main.getString(R.string.title_alarms).contentEquals(tabs.getTabAt(i).getText()))
				tabs.getTabAt(i).select();
		AlarmsFragment[] found = { null };
		assertTrue("alarms tab", TestSession.waitFor(10000, () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (f instanceof AlarmsFragment && f.getView() != null)
					found[0] = (AlarmsFragment) f;
			// Unlike AccessControlTest.openTab, this returns as soon as the fragment has a view,
			// without waiting for rows; callers poll for rows themselves.
			return found[0] != null;
		}));
		return found[0].getListView();
	}

	/** The position of the alarm row showing this message, or -1. */
	private static int row(ListView list, String message) {
		return row(list, R.id.alarmMessage, message);
	}

	/** The position of the row whose view textId shows text, or -1. */
	private static int row(ListView list, int textId, String text) {
		// A null adapter means the list is not loaded yet, so -1 lets callers keep polling.
		if (list.getAdapter() == null)
			return -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = list.getAdapter().getView(i, null, list).findViewById(textId);
			if (t != null && text.contentEquals(t.getText()))
				return i;
		}
		return -1;
	}

	private static int position(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (text.equals(spinner.getAdapter().getItem(i)))
				return i;
		throw new AssertionError("no " + text + " in spinner");
	}

	/** Swipes the row at position to the right the way a finger does, and lets the animations end. */
	private static void swipe(ListView list, int position) throws InterruptedException {
		// rows on screen (a layout pass after the last reload)
		list.requestLayout();
		// The condition is never true, so this is a fixed pause of up to 300 ms; the result is
		// ignored.
		TestSession.waitFor(300, () -> false);
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row on screen", child);
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		// The touch starts 10 px inside the list's left edge, at the vertical middle of the row,
		// in screen coordinates.
		float x = at[0] + 10, y = at[1] + child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves, 20 ms apart, each a tenth of the width further right; with a width of 1000
		// they reach x+100 to x+500, and the ACTION_UP at 120 ms ends at x+500.
		for (int i = 1; i <= 5; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * list.getWidth() / 10f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + list.getWidth() / 2f, y, 0));
		// A 1.5 s pause lets the panel animation finish before the caller checks the row.
		TestSession.waitFor(1500, () -> false);
	}
}
