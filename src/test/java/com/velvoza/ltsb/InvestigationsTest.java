/*
 * Drives the main screen's investigations tab, logged in as operator on StandInServer, through
 * filtering, the details screen, deleting and downloading. Helpers find the tab's fragment among
 * the support fragments once it has a view. They locate rows by the text of each row's
 * investigationName view and press the positive button of the latest alert dialog. Each step that
 * depends on the server polls the screen with TestSession.waitFor instead of idling for a fixed
 * time. The single test must run its steps in order, because later steps reuse the list and the
 * server state that earlier ones leave behind.
 */
package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvoza.ltsb.ux.InvestigationCameraPreviewActivity;
import com.velvoza.ltsb.ux.InvestigationDetailsActivity;
import com.velvoza.ltsb.ux.InvestigationListFragment;
import com.velvoza.ltsb.ux.MainSpinnerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** Investigations and exports from the main screen's investigations tab, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InvestigationsTest {
	/**
	 * Id of the "Night at the warehouse" investigation. The details screen hands it to the camera
	 * preview, and once the investigation is deleted, getExportItem for it must return null.
	 */
	private static final String NIGHT = "a05d2f44-0000-4000-8000-000000000001";

	private MainSpinnerActivity main;

	@Before
	public void setUp() throws Exception {
		TestSession.startServer();
		// The cast expects login to leave the main spinner screen in front; any other activity
		// throws ClassCastException before the test body runs.
		main = (MainSpinnerActivity) TestSession.login("operator", "operator1");
	}

	@After
	public void tearDown() throws Exception {
		TestSession.tearDown();
	}

	@Test
	public void investigationListDetailsDeleteAndDownload() throws Exception {
		ListView list = openTab();
		// The three names are the investigations the server lists for this user; waitFor polls for
		// up to 10 s because the list fills after the tab opens.
		assertTrue("all investigations", TestSession.waitFor(10000, () -> row(list, "Parking check") >= 0
				&& row(list, "Night at the warehouse") >= 0 && row(list, "Imported clip") >= 0));

		// my investigations: the other user's one goes; the choice is kept with the server
		((Spinner) main.findViewById(R.id.my_investigations_selector)).setSelection(1);
		assertTrue("my investigations", TestSession.waitFor(10000, () -> row(list, "Parking check") < 0
				&& row(list, "Night at the warehouse") >= 0));
		ServerRepository repository = new ServerRepository(main);
		// A fresh ServerRepository reads the flag back from the stored server row, not from the
		// live session, and it is closed straight after.
		assertTrue(repository.getServer(ConnectionManager.getCurrentServer().getId()).hasFlag(256));
		repository.close();

		// details: the database package's size, then delete that package and the investigation
		Activity details = openDetails(list, "Night at the warehouse");
		TextView dbSize = details.findViewById(R.id.investigationDbSize);
		// The size label is compared as exact text, so the wait ends only when it shows this
		// string.
		assertTrue("package size", TestSession.waitFor(10000, () -> "64 KB".contentEquals(dbSize.getText())));
		details.findViewById(R.id.camerasButton).performClick();
		Intent camera = shadowOf(details).getNextStartedActivity();
		assertEquals(InvestigationCameraPreviewActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals("0b0e5c5e-1a11-4c61-9a11-000000000003", camera.getStringExtra("CameraId"));
		assertEquals(NIGHT, camera.getStringExtra("InvestigationId"));
		// The package is deleted before the investigation, so the test can see the size drop to 0
		// bytes and the delete button hide while the screen is still open.
		details.findViewById(R.id.btnDeleteDb).performClick();
		confirm();
		assertTrue("package deleted", TestSession.waitFor(10000, () -> "0 bytes".contentEquals(dbSize.getText())));
		assertEquals(View.INVISIBLE, details.findViewById(R.id.btnDeleteDb).getVisibility());
		// item_delete on the options menu removes the whole investigation; the details screen
		// finishing shows that the deletion went through.
		shadowOf(details).clickMenuItem(R.id.item_delete);
		confirm();
		assertTrue("investigation deleted", TestSession.waitFor(10000, details::isFinishing));
		assertEquals(null, TestSession.app().getExportItem(NIGHT, false));

		// imported package: its button downloads the file (to a mounted external storage with room)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		movies.mkdirs();
		ShadowStatFs.registerStats(movies, 100000, 100000, 100000);
		Activity imported = openDetails(list, "Imported clip");
		Button download = imported.findViewById(R.id.camerasButton);
		// For an imported package the same camerasButton is labelled Download once the details
		// load, and the wait keys on that label.
		assertTrue("download offered", TestSession.waitFor(10000, () -> "Download".contentEquals(download.getText())));
		download.performClick();
		File clip = new File(movies, "clip.mp4");
		// Polling the length rather than the file's existence waits until the whole file is
		// written.
		assertTrue("downloaded", TestSession.waitFor(10000, () -> clip.length() == 20480));

		// without a network the details open with no loading dialog, as nothing is loaded
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openDetails(list, "Imported clip");
		// Only a ProgressDialog that is still showing fails this check; a dismissed one, or a
		// latest dialog of another kind, passes.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	// ---- helpers

	private static Fragment tab(MainSpinnerActivity main) {
		// Returns the fragment only once its view exists, because getListView needs a created
		// view; until then it returns null.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof InvestigationListFragment && f.getView() != null)
				return f;
		return null;
	}

	/** Taps the investigations tab and returns its list. */
	private ListView openTab() throws Exception {
		// Tabs are matched by their localized title rather than by position, and the loop selects
		// every tab whose text matches.
		TabLayout tabs = main.findViewById(R.id.tab_layout);
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (main.getString(R.string.title_investigations).contentEquals(tabs.getTabAt(i).getText()))
				tabs.getTabAt(i).select();
		return tabList(main);
	}

	/** The investigations tab's list, once the tab is shown. */
	static ListView tabList(MainSpinnerActivity main) throws Exception {
		assertTrue("investigations tab", TestSession.waitFor(10000, () -> tab(main) != null));
		return ((InvestigationListFragment) tab(main)).getListView();
	}

	private Activity openDetails(ListView list, String name) throws Exception {
		int i = row(list, name);
		// The name must be listed, since the position is not checked. A fresh row view is built
		// from the adapter for performItemClick, and the id passed is 0.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		return TestSession.open(main, InvestigationDetailsActivity.class);
	}

	/** Presses the positive button of the confirmation dialog on screen. */
	private static void confirm() {
		// Idling first lets the dialog opened by the click appear; idling after the press runs the
		// work the confirmed action posts.
		TestSession.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSession.idle();
	}

	/** The position of the row showing this investigation name, or -1. */
	static int row(ListView list, String name) {
		// Returns -1 while the fragment has no adapter yet, so waitFor conditions can call it
		// before any data arrives.
		if (list.getAdapter() == null)
			return -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built anew through getView with no convertView, so rows that are off
			// screen are checked too.
			TextView t = list.getAdapter().getView(i, null, list).findViewById(R.id.investigationName);
			if (t != null && name.contentEquals(t.getText()))
				return i;
		}
		return -1;
	}
}
