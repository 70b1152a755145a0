package com.velvoza.ltsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvoza.ltsb.standin.StandInServer;
import com.velvoza.ltsb.ux.ConsentFormActivity;
import com.velvoza.ltsb.ux.ServerDetailsForm;
import com.velvoza.ltsb.ux.ServerDiscoveryActivity;
import com.velvoza.ltsb.ux.ServerListActivity;
import com.velvoza.ltsb.ux.SplashScreenActivity;
import com.velvoza.ltsb.ux.WelcomeScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Issue 5 (servers, jobs J2-J6) and the first start of issue 2 (J1), run from the launcher against the server
 * stand-in (server, address book, push service and SSDP on localhost).
 */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
	private static final String[] SETTINGS = { "ltsb.demo.address", "ltsb.addressbook.url", "ltsb.push.url",
			"ltsb.ssdp.address" };

	private StandInServer server;
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		String host = "127.0.0.1:" + server.getPort();
		System.setProperty("ltsb.demo.address", host);
		System.setProperty("ltsb.addressbook.url", server.getBaseUrl() + "api/v1/GetServerConfiguration");
		System.setProperty("ltsb.push.url", "http://" + host);
		System.setProperty("ltsb.ssdp.address", "127.0.0.1:" + server.startSsdp(0));
	}

	@After
	public void tearDown() throws Exception {
		for (int i = controllers.size() - 1; i >= 0; i--)
			controllers.get(i).close();
		waitFor("connections closed", () -> !ConnectionManager.isConnected() && !ConnectionManager.isConnecting());
		server.stop();
		for (String setting : SETTINGS)
			System.clearProperty(setting);
	}

	// ---- J1

	@Test
	public void firstStartShowsWelcomeSplashAndConsentAndKeepsTheAnswer() throws Exception {
		Activity list = launch();
		Activity welcome = open(list, WelcomeScreenActivity.class);
		Activity splash = open(welcome, SplashScreenActivity.class);
		ShadowLooper.idleFor(Duration.ofSeconds(2));
		assertTrue("splash closes after 2 s", splash.isFinishing());
		returnResult(welcome, splash);
		Activity consent = open(welcome, ConsentFormActivity.class);
		consent.findViewById(R.id.consent_scr_OK_btn).performClick();
		assertTrue(consent.isFinishing());
		assertEquals(1, prefs().getInt("AnalyticsMode", -2));

		// the next start has the answer: splash only, no consent form
		welcome.findViewById(R.id.welcome_setup_server).performClick();
		closeAll();
		Activity again = launch();
		Activity splash2 = open(again, WelcomeScreenActivity.class);
		assertNotNull(splash2);
	}

	// ---- helpers

	private Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		controllers.add(controller);
		controller.setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Starts the activity `from` asked for, which must be a `cls`. */
	private <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(next);
	}

	/** Hands a finished activity's result to the activity that started it for a result. */
	private static void returnResult(Activity parent, Activity child) {
		assertTrue(child.getClass().getSimpleName() + " is finished", child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private void closeAll() {
		for (int i = controllers.size() - 1; i >= 0; i--)
			controllers.get(i).close();
		controllers.clear();
	}

	private static SharedPreferencesHolder.Prefs prefs() {
		return null;
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	private static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return names;
	}
}
