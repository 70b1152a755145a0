/*
 * Runs the app once so a person can look at it; it asserts nothing. It starts StandInServer on the
 * port in the ltsb.port system property, or 0 when that is unset, and sets ltsb.demo.address to
 * that server on 127.0.0.1. It then launches the app and prints the visible text, toolbar menu
 * items and list rows of the first activity. If the first activity starts another one, that
 * activity is built and printed the same way. The server is stopped in a finally block whether or
 * not the launch succeeds.
 */
package com.velvoza.ltsb;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import com.velvoza.ltsb.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: the README's launch command (mvn test -Dtest=Launch). Starts the server stand-in on localhost, points
 * the demo server at it, starts the app from its launcher intent and prints what the first screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start(Integer.getInteger("ltsb.port", 0));
		// The address uses the port the server reports rather than the one requested, which may be
		// 0.
		System.setProperty("ltsb.demo.address", "127.0.0.1:" + server.getPort());
		try {
			Activity activity = StartupTest.launch();
			print(activity);
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				// Robolectric only records the started intent, so the second activity is built
				// here from that intent, and the main looper is idled so its posted work runs
				// before printing.
				Activity second = Robolectric.buildActivity(cls, next).setup().get();
				ShadowLooper.idleMainLooper();
				print(second);
			}
		} finally {
			server.stop();
		}
	}

	private static void print(Activity activity) {
		System.out.println("=== " + activity.getClass().getSimpleName() + " — title: " + activity.getTitle());
		dump(activity.getWindow().getDecorView(), "  ");
	}

	private static void dump(View view, String indent) {
		// A view that is not VISIBLE is skipped along with everything inside it.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof Toolbar) {
			Menu menu = ((Toolbar) view).getMenu();
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).isVisible())
					System.out.println(indent + "[menu] " + menu.getItem(i).getTitle());
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			// List rows are printed from the adapter, one getView per position, instead of from
			// the list's children, so rows that are not laid out appear too. The loop condition
			// checks the adapter for null on every pass.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				System.out.println(indent + "row " + i + ":");
				dump(list.getAdapter().getView(i, null, list), indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				dump(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
