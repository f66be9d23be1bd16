/*
 * Checks what the launcher activity does at app start. With a stored token it opens MainActivity,
 * with the application class and Facebook SDK set up and the portal's token login URL loaded in
 * the WebView. Without a token it finishes and starts LoginActivity. A third test pushes an
 * exception through ACRA and follows it to the crash report dialog and its text.
 */
package net.quavirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import java.lang.reflect.Field;

import net.quavirio.android.frontend.LoginActivity;
import net.quavirio.android.frontend.MainActivity;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

public class AppStartTest extends AppTestBase {

	@Test
	public void startWithTokenOpensThePortalSession() throws Exception {
		// The returned token is needed to build the expected login URL.
		String token = storeLogin("anna@schule.example", "abitur2026");
		Activity activity = launch().get();
		assertTrue(activity instanceof MainActivity);
		assertTrue(activity.getApplication() instanceof QuavirioAndroid);
		assertTrue(FacebookSdk.isInitialized());
		WebView webView = activity.findViewById(R.id.webView);
		assertEquals(portal.getEndpoint() + "api/auth/login?token=" + token, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void startWithoutTokenOpensLogin() throws Exception {
		Activity activity = launch().get();
		// Without a token the launched activity finishes itself and starts LoginActivity instead.
		assertTrue(activity.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void crashReachesTheReportDialog() throws Exception {
		// ACRA keeps the first application that set it up for the whole JVM: this test's sets it up anew
		Field first = ACRA.class.getDeclaredField("mApplication");
		first.setAccessible(true);
		// Clearing the static field lets the application's onCreate set ACRA up again with this
		// test's application.
		first.set(null, null);
		((Application) app).onCreate();
		ACRA.getErrorReporter().handleException(new RuntimeException("Absturz"));
		// The dialog follows once the crash toast has been shown for a while
		ShadowApplication shadowApp = shadowOf((Application) app);
		// Polls for up to ten seconds, idling the main looper, because the report activity starts
		// only after the toast delay.
		waitFor(() -> shadowApp.peekNextStartedActivity() != null);
		Intent dialog = shadowApp.getNextStartedActivity();
		assertEquals(CrashReportDialog.class.getName(), dialog.getComponent().getClassName());
		// Building the dialog activity with setup() shows its AlertDialog, which ShadowAlertDialog
		// then returns.
		Robolectric.buildActivity(CrashReportDialog.class, dialog).setup();
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		// ACRA's dialog view: a scroll view holding a column that starts with the dialog text
		ViewGroup column = (ViewGroup) ((ViewGroup) shadowOf(shown).getView()).getChildAt(0);
		assertEquals(app.getString(R.string.crash_dialog_text), ((TextView) column.getChildAt(0)).getText().toString());
	}
}
