package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvoza.ltsb.standin.StandInServer;
import com.velvoza.ltsb.ux.CanvasSpinnerActivity;
import com.velvoza.ltsb.ux.MainSpinnerActivity;
import com.velvoza.ltsb.ux.ViewDataItem;
import com.velvoza.ltsb.ux.ViewListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Jobs J10 (browse views, find cameras) and J11 (a view live in the grid), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	@Before
	public void setUp() throws Exception {
		TestSession.startServer();
	}

	@After
	public void tearDown() throws Exception {
		TestSession.tearDown();
	}

	@Test
	public void viewsTabListsTheViewsAndOpensOne() throws Exception {
		MainSpinnerActivity main = (MainSpinnerActivity) TestSession.login("operator", "operator1");
		ListView list = viewList(main);
		assertTrue("views listed", TestSession.waitFor(15000, () -> row(list, "Outside") >= 0));
		dump(list);
		int outside = row(list, "Outside");
		list.performItemClick(list.getAdapter().getView(outside, null, list), outside, 0);
		Intent grid = shadowOf(main).getNextStartedActivity();
		assertEquals(CanvasSpinnerActivity.class.getName(), grid.getComponent().getClassName());
		assertEquals("5c1e0f4a-7b2d-4e3f-8a9b-000000000201", grid.getStringExtra(Intent.EXTRA_UID));
	}

	// ---- helpers

	private static void dump(ListView list) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			TextView t = v.findViewById(R.id.title);
			System.out.println("ROW " + i + ": " + (t != null ? t.getText() : v));
		}
	}

	private static ListView viewList(AppCompatActivity main) throws Exception {
		ViewListFragment[] found = { null };
		TestSession.waitFor(10000, () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (f instanceof ViewListFragment && f.getView() != null)
					found[0] = (ViewListFragment) f;
			return found[0] != null;
		});
		assertNotNull("views tab", found[0]);
		return found[0].getListView();
	}

	private static int row(ListView list, String title) {
		ListAdapter a = list.getAdapter();
		if (a == null)
			return -1;
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			if (item instanceof ViewDataItem && title.equals(((ViewDataItem) item).getTitle()))
				return i;
		}
		return -1;
	}
}
