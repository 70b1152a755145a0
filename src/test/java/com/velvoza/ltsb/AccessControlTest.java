/*
 * Drives the access control tab with Robolectric against the server that TestSession starts before
 * each test and tears down after it. Each test logs in as the operator user, opens the tab, taps a
 * list row and acts on the detail screen that opens. Results come back from the server after a
 * delay, so checks poll with TestSession.waitFor instead of reading once. The static helpers
 * openTab and click are reused by other test classes, so changes to them affect those tests too.
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvoza.ltsb.ux.AccessControlFragment;
import com.velvoza.ltsb.ux.AccessRequestDetailsActivity;
import com.velvoza.ltsb.ux.DoorDetailsActivity;
import com.velvoza.ltsb.ux.EventDetailsActivity;
import com.velvoza.ltsb.ux.MainSpinnerActivity;
import com.velvoza.ltsb.ux.MultiCameraActivity;
import com.velvoza.ltsb.ux.MultiCameraFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

/** Access control (doors, events, requests) from the main screen's access control tab, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccessControlTest {
	/**
	 * Category id that the stored event filter must report as not allowed once the "Access
	 * granted" box is unchecked.
	 */
	private static final UUID GRANTED_CATEGORY = UUID.fromString("f5a27499-0000-4000-8000-000000000002");

	private MainSpinnerActivity main;

	@Before
	public void setUp() throws Exception {
		TestSession.startServer();
		main = (MainSpinnerActivity) TestSession.login("operator", "operator1");
	}

	@After
	public void tearDown() throws Exception {
		// JUnit runs this after every test, including one that failed, so the next test does not
		// inherit this test's server.
		TestSession.tearDown();
	}

	@Test
	public void doorCommandChangesTheDoorState() throws Exception {
		// openTab returns only once the "Front door" row exists, so the click below finds it
		// without waiting.
		ListView list = openTab(main);
		click(list, R.id.door_name, "Front door");
		Activity door = TestSession.open(main, DoorDetailsActivity.class);
		TextView state = door.findViewById(R.id.txtLiveStatus);
		// The state text is polled for up to 10 s because it is filled in after the screen opens;
		// a single read could still see the old or empty text.
		assertTrue("door state shown", TestSession.waitFor(10000, () -> "Closed, Locked".contentEquals(state.getText())));

		// button searches the children of layoutButtons by label and fails the test when none
		// matches.
		button(door, "Unlock").performClick();
		assertTrue("door unlocked", TestSession.waitFor(10000, () -> "Closed, Unlocked".contentEquals(state.getText())));
	}

	@Test
	public void eventFilterHidesACategoryAndIsSavedWithTheServer() throws Exception {
		ListView list = openTab(main);
		// Selects position 1 of the events selector; both event messages must then appear in the
		// same list.
		selectTab(1);
		assertTrue("both events", TestSession.waitFor(10000, () -> row(list, R.id.event_message, "Access granted") >= 0
				&& row(list, R.id.event_message, "Access request") >= 0));
		// an event with two cameras opens their grid, which a rotation keeps
		click(list, R.id.event_message, "Access granted");
		Activity event = TestSession.open(main, EventDetailsActivity.class);
		event.findViewById(R.id.playbackButton).performClick();
		// getNextStartedActivity only returns the intent the playback click started, so the grid
		// activity is built by hand from it below.
		Intent grid = shadowOf(event).getNextStartedActivity();
		Bundle state = new Bundle();
		// The first instance runs its whole lifecycle so that saveInstanceState fills the Bundle,
		// as it would before a rotation.
		Robolectric.buildActivity(MultiCameraActivity.class, grid).setup().saveInstanceState(state).pause().stop().destroy();
		// A second instance is built from the same intent and restored from that Bundle; the grid
		// fragment must come back as a MultiCameraFragment.
		ActivityController<MultiCameraActivity> rotated = Robolectric.buildActivity(MultiCameraActivity.class, grid).setup(state);
		assertTrue(rotated.get().getSupportFragmentManager().findFragmentById(R.id.grid_fragment) instanceof MultiCameraFragment);
		rotated.pause().stop().destroy();

		shadowOf(main).clickMenuItem(R.id.item_filter);
		// The dialog is added through the fragment manager after the menu click, so its tag is
		// polled for.
		assertTrue("filter dialog", TestSession.waitFor(5000,
				() -> main.getSupportFragmentManager().findFragmentByTag("filters_dialog") != null));
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("filters_dialog");
		ViewGroup boxes = dialog.getView().findViewById(R.id.events_list);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			CheckBox box = (CheckBox) boxes.getChildAt(i);
			// Every box must start checked, meaning nothing is filtered yet; only the "Access
			// granted" box is then cleared.
			assertTrue(box.isChecked());
			if ("Access granted".contentEquals(box.getText()))
				box.setChecked(false);
		}
		dialog.getView().findViewById(R.id.btnDone).performClick();

		assertTrue("granted events hidden", TestSession.waitFor(10000, () -> row(list, R.id.event_message, "Access granted") < 0
				&& row(list, R.id.event_message, "Access request") >= 0));
		// Reading the server record back checks that the filter was stored, not only applied to
		// the list; the repository is closed right after.
		ServerRepository repository = new ServerRepository(main);
		ServerInfo stored = repository.getServer(ConnectionManager.getCurrentServer().getId());
		repository.close();
		assertFalse(stored.getEventFilter().isAllowed(GRANTED_CATEGORY));
	}

	@Test
	public void grantingAnAccessRequestOpensTheDoor() throws Exception {
		ListView list = openTab(main);
		// Position 2 of the events selector lists the pending request.
		selectTab(2);
		assertTrue("request listed", TestSession.waitFor(10000, () -> row(list, R.id.event_message, "Access request") >= 0));
		click(list, R.id.event_message, "Access request");
		Activity request = TestSession.open(main, AccessRequestDetailsActivity.class);
		assertEquals("Jane Doe", ((TextView) request.findViewById(R.id.txtCardHolderName)).getText().toString());
		assertEquals("Visitor", ((TextView) request.findViewById(R.id.txtCardHolderDescription)).getText().toString());
		TextView state = request.findViewById(R.id.txtLiveStatus);
		assertTrue("door state shown", TestSession.waitFor(10000, () -> "Closed, Locked".contentEquals(state.getText())));

		button(request, "Grant access").performClick();
		// Granting moves the door from "Closed, Locked" to "Open, Unlocked".
		assertTrue("door opened", TestSession.waitFor(10000, () -> "Open, Unlocked".contentEquals(state.getText())));
	}

	// ---- helpers

	/** Taps the access control tab and returns its list once the doors are loaded. */
	static ListView openTab(MainSpinnerActivity main) throws Exception {
		// Tabs are matched by their title string, not by index; there is no break, so if several
		// tabs matched, the last one would end up selected.
		TabLayout tabs = main.findViewById(R.id.tab_layout);
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (main.getString(R.string.title_access_control).contentEquals(tabs.getTabAt(i).getText()))
				tabs.getTabAt(i).select();
		// A one-element array lets the lambda pass the fragment out, since captured locals must be
		// effectively final.
		AccessControlFragment[] found = { null };
		assertTrue("doors listed", TestSession.waitFor(15000, () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (f instanceof AccessControlFragment && f.getView() != null)
					found[0] = (AccessControlFragment) f;
			// Keeps polling for up to 15 s until the fragment has a view and its list holds the
			// "Front door" row.
			return found[0] != null && row(found[0].getListView(), R.id.door_name, "Front door") >= 0;
		}));
		return found[0].getListView();
	}

	private void selectTab(int position) {
		Spinner selector = main.findViewById(R.id.events_selector);
		selector.setSelection(position);
		TestSession.idle();
	}

	/** The position of the row whose text view id shows text, or -1. */
	private static int row(ListView list, int id, String text) {
		// A null adapter means the list is not loaded yet; returning -1 lets waitFor keep polling
		// instead of throwing.
		if (list.getAdapter() == null)
			return -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView inflates a new row for every position, so rows that are
			// not on screen are searched too.
			TextView t = list.getAdapter().getView(i, null, list).findViewById(id);
			if (t != null && text.contentEquals(t.getText()))
				return i;
		}
		return -1;
	}

	static void click(ListView list, int id, String text) {
		int i = row(list, id, text);
		assertTrue(text + " listed", i >= 0);
		// Clicks by position with the freshly inflated row and the adapter's id, so the row does
		// not need to be laid out.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	private static Button button(Activity screen, String label) {
		ViewGroup buttons = screen.findViewById(R.id.layoutButtons);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View b = buttons.getChildAt(i);
			if (b instanceof Button && label.contentEquals(((Button) b).getText()))
				return (Button) b;
		}
		fail("no button " + label);
		// fail always throws; the return is only there because the compiler requires one.
		return null;
	}
}
