/*
 * Triggers outputs and events as the operator on StandInServer and checks what reaches the server
 * through its activation count for each id. One test goes through the main screen's
 * outputs-and-events tab. The other starts OutputsActivity with a view's camera list, as the view
 * grid does. Each trigger is a row click followed by confirm, which presses the dialog's positive
 * button, or its negative button when the positive one is missing or hidden.
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.velvoza.ltsb.ux.MainSpinnerActivity;
import com.velvoza.ltsb.ux.OutputEventsFragment;
import com.velvoza.ltsb.ux.OutputsActivity;
import com.velvoza.xpmobilesdk.communication.CameraCommands;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Outputs and events: the main screen's tab and the outputs screen of a view, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OutputsTest {
	/**
	 * Ids of outputs and of an event whose activations the server counts; OUTSIDE is the view
	 * whose cameras feed the outputs screen.
	 */
	private static final String GATE_RELAY = "7d2a0c11-0000-4000-8000-000000000001";
	private static final String SIREN = "7d2a0c11-0000-4000-8000-000000000002";
	private static final String FLOODLIGHT = "7d2a0c11-0000-4000-8000-000000000003";
	private static final String MANUAL_ALARM = "7d2a0c11-0000-4000-8000-000000000012";
	private static final String OUTSIDE = "5c1e0f4a-7b2d-4e3f-8a9b-000000000201";

	private MainSpinnerActivity main;

	@Before
	public void setUp() throws Exception {
		TestSession.startServer();
		main = (MainSpinnerActivity) TestSession.login("operator", "operator1");
	}

	@After
	public void tearDown() throws Exception {
		TestSession.tearDown();
	}

	@Test
	public void tabTriggersOutputsAndEventsAfterConfirming() throws Exception {
		TabLayout tabs = main.findViewById(R.id.tab_layout);
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (main.getString(R.string.title_outputsAndEvents).contentEquals(tabs.getTabAt(i).getText()))
				tabs.getTabAt(i).select();
		// A one-element array lets the lambda hand back the list it finds, because a lambda can
		// only capture effectively final locals.
		ListView[] list = { null };
		assertTrue("outputs and events listed", TestSession.waitFor(10000, () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (f instanceof OutputEventsFragment && f.getView() != null)
					list[0] = ((OutputEventsFragment) f).getListView();
			return list[0] != null && row(list[0], "Gate relay") >= 0 && row(list[0], "Manual alarm") >= 0;
		}));

		click(list[0], "Gate relay");
		confirm();
		assertTrue("output triggered", TestSession.waitFor(10000, () -> TestSession.server().getActivations(GATE_RELAY) == 1));
		// A toast must follow the trigger, but its text is not checked.
		assertTrue(TestSession.waitFor(2000, () -> ShadowToast.getTextOfLatestToast() != null));

		click(list[0], "Manual alarm");
		confirm();
		assertTrue("event triggered", TestSession.waitFor(10000, () -> TestSession.server().getActivations(MANUAL_ALARM) == 1));

		// a disabled output only explains why; nothing is sent
		click(list[0], "Floodlight");
		// Here confirm presses whichever button the explaining dialog offers. The 500 ms wait
		// always times out; it only gives any request time to arrive before the count is checked.
		confirm();
		TestSession.waitFor(500, () -> false);
		assertEquals(0, TestSession.server().getActivations(FLOODLIGHT));
	}

	@Test
	public void outputsScreenListsTheViewsCameraOutputs() throws Exception {
		// what the view grid's outputs menu sends: the view's cameras
		Intent intent = new Intent(main, OutputsActivity.class)
				.putExtra("cameras_list", new ArrayList<CameraCommands.CameraInfo>(Arrays.asList(TestSession.app().getCameraInfos(OUTSIDE))))
				.putExtra("from_single_camera", "false");
		OutputsActivity outputs = TestSession.start(intent);
		ListView list = outputs.findViewById(R.id.outpust_list_view);
		assertTrue("outputs of Entrance and Parking lot", TestSession.waitFor(10000, () -> row(list, "Siren") >= 0
				&& row(list, "Gate relay") >= 0));
		assertEquals("only outputs of the view's cameras", -1, row(list, "Floodlight"));

		click(list, "Siren");
		confirm();
		assertTrue("output triggered", TestSession.waitFor(10000, () -> TestSession.server().getActivations(SIREN) == 1));
	}

	// ---- helpers

	/** Presses the positive (or only) button of the dialog on screen. */
	private static void confirm() {
		TestSession.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog is either a platform or a support-library AlertDialog. Both have getButton
		// but share no type, hence the two casts; any other Dialog subclass throws
		// ClassCastException.
		android.widget.Button b = dialog instanceof android.app.AlertDialog
				? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
				: ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		// Falls back to the negative button when there is no visible positive one, as with a
		// dialog that only explains; the dialog must have one of the two.
		if (b == null || b.getVisibility() != android.view.View.VISIBLE)
			b = dialog instanceof android.app.AlertDialog
					? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE)
					: ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
		b.performClick();
		TestSession.idle();
	}

	private static void click(ListView list, String title) {
		int i = row(list, title);
		// Fails with the title in the message when the row is missing, before performItemClick is
		// given a position of -1.
		assertTrue(title + " listed", i >= 0);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		TestSession.idle();
	}

	/** The position of the row titled title, or -1. */
	private static int row(ListView list, String title) {
		if (list.getAdapter() == null)
			return -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows here are matched on their R.id.title view, unlike the investigations list,
			// which uses investigationName.
			TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
			if (t != null && title.contentEquals(t.getText()))
				return i;
		}
		return -1;
	}
}
