package net.quavirio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import net.quavirio.android.api.QuavirioClient;
import net.quavirio.portal.PortalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric against the stubs/ portal server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected PortalServer portal;
	protected Context app;

	@Before
	public void startPortal() throws Exception {
		// Each test gets a fresh stub server, which the @After method stops.
		portal = new PortalServer(new File("stubs/portal.json"));
		app = RuntimeEnvironment.getApplication();
		// Written before any activity starts, because every ApiTask reads the endpoint from
		// "auth".
		auth().edit().putString("endpoint", portal.getEndpoint()).commit();
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	protected SharedPreferences auth() {
		// Mode 0 is MODE_PRIVATE, the same file that LoginActivity writes.
		return app.getSharedPreferences("auth", 0);
	}

	/** Logs in through the API and keeps the login information as LoginActivity does */
	protected String storeLogin(String email, String password) throws Exception {
		JSONObject login = new QuavirioClient(portal.getEndpoint()).acquireToken(email, password);
		// Unlike optString in LoginActivity, getString throws when the token or slug is missing,
		// so such a login fails the test here.
		auth().edit().putString("token", login.getString("token")).putString("slug", login.getString("slug")).commit();
		return login.getString("token");
	}

	/** Starts the manifest's launcher activity, as a user's tap on the app does */
	@SuppressWarnings("unchecked")
	protected ActivityController<Activity> launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The unchecked cast holds only while the manifest's launcher is an Activity.
		Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/** Lets background work and the main looper run until the condition holds, for at most ten seconds */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 50 ms, which is 10 s; on timeout it returns without failing and
		// leaves the caller's assertion to fail.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Running the main looper delivers posted work, such as onPostExecute of an AsyncTask.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The message of the newest dialog, once one is shown */
	protected static String shownMessage() throws InterruptedException {
		// Returns whatever dialog is newest, so callers must reset ShadowAlertDialog first to get
		// the dialog of their own action.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
