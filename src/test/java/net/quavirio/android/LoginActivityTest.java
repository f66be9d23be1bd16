/*
 * Drives LoginActivity under Robolectric against the stub portal. Each test fills form fields,
 * clicks a button, and then checks either the stored login and the switch to MainActivity, or the
 * text of the dialog the activity shows. The Facebook tests catch the intent for FacebookActivity
 * and answer it directly with a made-up token or a cancel, through receiveResult, which reaches
 * the activity's onActivityResult. Refusals must show the server's own message, and a stopped
 * portal the connection error.
 */
package net.quavirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import java.util.Collections;
import java.util.Date;

import net.quavirio.android.frontend.LoginActivity;
import net.quavirio.android.frontend.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTestBase {
	private LoginActivity activity;

	@Before
	public void openLogin() {
		// setup() runs create, start and resume, so views exist and the Facebook callback is
		// registered before any click.
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private String messageAfterClick(int button) throws InterruptedException {
		// Resetting first makes shownMessage wait for this click's dialog rather than return one
		// left from an earlier step.
		ShadowAlertDialog.reset();
		activity.findViewById(button).performClick();
		return shownMessage();
	}

	private void assertLoggedIn(String slug) throws InterruptedException {
		// The login runs in an AsyncTask, so waitFor idles the looper until onSuccess has finished
		// the activity.
		waitFor(activity::isFinishing);
		assertEquals(slug, auth().getString("slug", null));
		// The empty default turns a missing token into a failed length check instead of a
		// NullPointerException.
		assertTrue(auth().getString("token", "").length() > 0);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logInWithEmailAndPassword() throws Exception {
		type(R.id.email, "anna@schule.example");
		type(R.id.password, "abitur2026");
		activity.findViewById(R.id.login).performClick();
		assertLoggedIn("anna-schmidt");
	}

	@Test
	public void logInWithFacebook() throws Exception {
		activity.findViewById(R.id.login_facebook).performClick();
		// loginFacebook starts FacebookActivity for a result. The captured intent carries the
		// request that the answer has to match.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());

		// Where the Facebook service would answer, the test hands back an access token of its own
		Bundle extras = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY);
		LoginClient.Request request = extras.getParcelable(LoginFragment.EXTRA_REQUEST);
		// The token carries the request's application id and expires 3600000 ms, one hour, after
		// now.
		AccessToken token = new AccessToken("fb-token-ben", request.getApplicationId(), "4711",
			Collections.singleton("email"), null, null, AccessTokenSource.WEB_VIEW,
			new Date(System.currentTimeMillis() + 3600000), new Date(), null);
		Intent result = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
		// Delivers the result as though FacebookActivity had returned. It reaches callbackManager
		// through onActivityResult, and LoginTask then runs with the token alone.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertLoggedIn("ben-meyer");
	}

	@Test
	public void cancelledFacebookLoginShowsAMessage() throws Exception {
		activity.findViewById(R.id.login_facebook).performClick();
		ShadowAlertDialog.reset();
		// A cancelled result with no data ends in the onCancel callback.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.facebook_cancel), shownMessage());
	}

	@Test
	public void forgotPasswordSendsTheLink() throws Exception {
		type(R.id.email, "ben@schule.example");
		assertEquals(activity.getString(R.string.forgot_sent), messageAfterClick(R.id.forgot));
	}

	@Test
	public void inviteCheckAcceptsTheCode() throws Exception {
		type(R.id.firstname, "Clara");
		type(R.id.invite_code, "ABI-7Q2K");
		assertEquals(activity.getString(R.string.invite_valid), messageAfterClick(R.id.invite_check));
	}

	@Test
	public void refusalsShowTheServersMessage() throws Exception {
		type(R.id.email, "anna@schule.example");
		type(R.id.password, "falsch");
		assertEquals("E-Mail-Adresse oder Passwort ist falsch.", messageAfterClick(R.id.login));
		// A wrong password stores no token and leaves the login screen open.
		assertTrue(!auth().contains("token") && !activity.isFinishing());

		// The password field keeps its wrong value, which does not matter because forgot reads
		// only the e-mail field.
		type(R.id.email, "niemand@schule.example");
		assertEquals("Zu dieser E-Mail-Adresse gibt es keinen Zugang.", messageAfterClick(R.id.forgot));

		type(R.id.firstname, "Clara");
		type(R.id.invite_code, "ABI-0000");
		assertEquals("Der Einladungscode passt nicht zu diesem Vornamen.", messageAfterClick(R.id.invite_check));
	}

	@Test
	public void unreachableServerShowsAConnectionError() throws Exception {
		// With the portal stopped the call fails with an exception that is not a LoginError, which
		// leads to the generic connection message.
		portal.stop();
		assertEquals(activity.getString(R.string.err_connection), messageAfterClick(R.id.login));
	}
}
