/*
 * Tests MainActivity after a stored login. It covers the WebView's token login and its reaction to
 * login pages and HTTP auth requests, the navigation drawer fed from the portal and cached in the
 * "navigation" preferences, and checking the drawer entry for the current page. It also covers the
 * options menu, logout and the Back key. start() logs in against the stub portal, launches the
 * app, and keeps the activity, its WebView and the token for the assertions. A logout counts as
 * done when the token is removed, the activity is finishing and LoginActivity starts next.
 */
package net.quavirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quavirio.android.api.MobileClientJsInterface;
import net.quavirio.android.api.QuavirioClient;
import net.quavirio.android.frontend.LoginActivity;
import net.quavirio.android.frontend.MainActivity;
import net.quavirio.android.frontend.NavigationAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTestBase {
	private MainActivity activity;
	private WebView webView;
	private String token;

	private void start() throws Exception {
		token = storeLogin("anna@schule.example", "abitur2026");
		activity = (MainActivity) launch().get();
		webView = activity.findViewById(R.id.webView);
	}

	private ListView drawer() {
		// Reads the fragment's public list view directly.
		return activity.mNavigationDrawerFragment.mDrawerListView;
	}

	/** The drawer's rows as NavigationAdapter shows them, headers in brackets */
	private List<String> drawerTitles() {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = drawer().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			NavigationAdapter.NavItem item = (NavigationAdapter.NavItem) adapter.getItem(i);
			// Categories are bracketed so that one list comparison checks both the order of rows
			// and which rows are headers.
			titles.add(item instanceof NavigationAdapter.NavCategory ? "[" + item.title + "]" : item.title);
		}
		return titles;
	}

	/**
	 * The drawer as the stub portal's navigation produces it. Index 0 is the root entry and index
	 * 3 is "Fotos", the positions the click and check tests use.
	 */
	private static final List<String> PORTAL_NAVIGATION = List.of("Start", "Neuigkeiten", "[Jahrgang]", "Fotos", "Abizeitung");

	private void assertLoggedOut() {
		assertFalse(auth().contains("token"));
		assertTrue(activity.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void portalSessionLogsInAgainAndLeavesOnAuthRequests() throws Exception {
		start();
		String login = portal.getEndpoint() + "api/auth/login?token=" + token;
		assertEquals(login, shadowOf(webView).getLastLoadedUrl());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		webView.loadUrl(portal.getEndpoint() + "neuigkeiten");
		// Reporting a finished login page makes the activity load the token login URL again.
		client.onPageFinished(webView, portal.getEndpoint() + "login");
		assertEquals(login, shadowOf(webView).getLastLoadedUrl());

		// An HTTP auth request must end the session: the activity finishes and LoginActivity
		// starts.
		client.onReceivedHttpAuthRequest(webView, ReflectionHelpers.callConstructor(HttpAuthHandler.class), "127.0.0.1", "Portal");
		assertTrue(activity.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void navigationIsLoadedCachedTappedAndRefreshed() throws Exception {
		// A stale cached navigation, which the freshly fetched one has to replace.
		app.getSharedPreferences("navigation", 0).edit().putString("json", "[{\"title\": \"Alt\", \"items\": [{\"title\": \"Archiv\", \"url\": \"/archiv\"}]}]").commit();
		start();
		// The navigation is fetched in the background, and the cached entries shown first do not
		// contain "Fotos".
		waitFor(() -> drawerTitles().contains("Fotos"));
		// Comparing the whole list proves the stale "Alt" entries are gone.
		assertEquals(PORTAL_NAVIGATION, drawerTitles());
		assertTrue(app.getSharedPreferences("navigation", 0).getString("json", "").contains("Abizeitung"));

		// A tap on "Fotos" navigates the WebView, resolved against the current page
		drawer().performItemClick(null, 3, 3);
		// Position 3 is "Fotos", whose relative url resolves to the endpoint plus "fotos".
		assertEquals(portal.getEndpoint() + "fotos", shadowOf(webView).getLastLoadedUrl());

		// The page asks for a refresh: the navigation is fetched and cached again
		app.getSharedPreferences("navigation", 0).edit().clear().commit();
		((MobileClientJsInterface) shadowOf(webView).getJavascriptInterface("mobileclient")).triggerNavRefresh();
		// Because the cache was cleared first, contains("json") only becomes true once the refresh
		// has written it anew.
		waitFor(() -> app.getSharedPreferences("navigation", 0).contains("json"));
		assertTrue(app.getSharedPreferences("navigation", 0).getString("json", "").contains("Abizeitung"));
	}

	@Test
	public void cachedNavigationIsShownWhileTheServerIsUnreachable() throws Exception {
		app.getSharedPreferences("navigation", 0).edit().putString("json", "[{\"title\": \"Alt\", \"items\": [{\"title\": \"Archiv\", \"url\": \"/archiv\"}, {\"title\": \"Aus\", \"url\": \"/aus\", \"enabled\": false}]}]").commit();
		// The token is stored while the portal still runs. Stopping the portal afterwards makes
		// the navigation fetch fail, so the cache is all that can be shown.
		token = storeLogin("anna@schule.example", "abitur2026");
		portal.stop();
		activity = (MainActivity) launch().get();
		// The entry marked enabled false is left out, so only the header and "Archiv" appear.
		assertEquals(List.of("[Alt]", "Archiv"), drawerTitles());
	}

	@Test
	public void pageStartChecksTheMatchingEntry() throws Exception {
		start();
		waitFor(() -> drawerTitles().contains("Fotos"));
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, "https://gradportal.example/", null);
		// For the root page the entry at position 0 is checked.
		assertEquals(0, drawer().getCheckedItemPosition());
		// The root entry is a prefix of every page, yet only the matching entry stays checked
		client.onPageStarted(webView, "https://gradportal.example/fotos", null);
		assertEquals(3, drawer().getCheckedItemPosition());
	}

	@Test
	public void rejectedTokenLogsOut() throws Exception {
		// A token the server never issued. The endpoint is already stored by startPortal.
		auth().edit().putString("token", "abgelaufen").commit();
		activity = (MainActivity) launch().get();
		// The rejection arrives from a background call, so the test waits for the activity to
		// finish.
		waitFor(activity::isFinishing);
		assertLoggedOut();
	}

	@Test
	public void optionsMenu() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_feedback);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail intent is wrapped in a chooser, and its first recipient must be the app's
		// feedback address.
		assertEquals(activity.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		shadowOf(activity).clickMenuItem(R.id.action_info);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) about.findViewById(R.id.textView1)).getText().toString().startsWith("Quavirio für Android"));
		about.findViewById(R.id.button1).performClick();
		assertFalse(about.isShowing());

		shadowOf(activity).clickMenuItem(R.id.action_profile);
		// The profile page is built from the slug stored at login.
		assertEquals(portal.getEndpoint() + "anna-schmidt", shadowOf(webView).getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(portal.getEndpoint() + "einstellungen", shadowOf(webView).getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(R.id.action_cache);
		assertTrue(shadowOf(webView).wasClearCacheCalled());
		// The cache action clears the WebView cache and reloads exactly once.
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void logout() throws Exception {
		start();
		// A Facebook token is set as well, so logout has to clear it too.
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token-anna", "0", "4711", Collections.singleton("email"),
			null, null, AccessTokenSource.WEB_VIEW, null, null, null));
		CookieManager.getInstance().setCookie(portal.getEndpoint(), "sessionid=abc");

		shadowOf(activity).clickMenuItem(R.id.action_logout);
		assertNull(AccessToken.getCurrentAccessToken());
		assertEquals(portal.getEndpoint() + "logout", shadowOf(webView).getLastLoadedUrl());
		assertNull(CookieManager.getInstance().getCookie(portal.getEndpoint()));
		assertLoggedOut();
		// The server no longer takes the token
		QuavirioClient client = new QuavirioClient(portal.getEndpoint());
		// The token is polled every 50 ms. If the call still succeeds at i == 100, that is after
		// 101 calls and about five seconds, the test fails. A LoginError ends the loop.
		for (int i = 0; ; i++) {
			try {
				client.getNavigation(token);
				if (i == 100) fail("token still valid");
				Thread.sleep(50);
			} catch (QuavirioClient.LoginError expected) {
				break;
			}
		}
	}

	@Test
	public void backKeyGoesBackInTheWebViewFirst() throws Exception {
		start();
		// The pages that the WebView has shown
		shadowOf(webView).pushEntryToHistory(portal.getEndpoint());
		shadowOf(webView).pushEntryToHistory(portal.getEndpoint() + "neuigkeiten");
		activity.onBackPressed();
		// With history, Back moves the WebView to the previous page instead of closing the
		// activity.
		assertEquals(portal.getEndpoint(), webView.getUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// With no earlier page left, a second Back finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
