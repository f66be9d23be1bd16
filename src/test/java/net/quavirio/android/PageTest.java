/*
 * Tests the portal page inside MainActivity's WebView. It covers uploads started through the
 * page's mobileclient JavaScript interface, a pending upload kept across recreation, refresh
 * intervals per network type, error pages and their retry, where links open, and tab listeners.
 * The LoadedWebView shadow records every loadUrl, so tests read the javascript: callbacks sent to
 * the page from pageCalls(). PickedFiles answers the picker with files written to the cache
 * folder. Before each test the app is launched after a stored login, the token login response's
 * cookies are put into CookieManager, and "fotos" is pushed as the current page.
 */
package net.quavirio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.quavirio.android.api.MobileClientJsInterface;
import net.quavirio.android.frontend.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = PageTest.LoadedWebView.class)
public class PageTest extends AppTestBase {

	/**
	 * Robolectric's WebView fetches nothing: here each page counts as fully loaded, every loadUrl
	 * is recorded, a javascript: URL runs on the page without leaving it, and loadData shows a
	 * data: URL as a real WebView does.
	 */
	@Implements(WebView.class)
	public static class LoadedWebView extends ShadowWebView {
		/**
		 * Every loadUrl in call order, including javascript: calls, read through pageCalls().
		 */
		final List<String> loaded = new ArrayList<>();

		@Implementation
		protected int getProgress() {
			return 100;
		}

		@Implementation
		protected void loadUrl(String url) {
			loaded.add(url);
			// Skipping super for javascript: URLs keeps getLastLoadedUrl on the last real page,
			// which the assertions compare against.
			if (!url.startsWith("javascript:")) {
				super.loadUrl(url);
			}
		}

		@Implementation
		protected void loadData(String data, String mimeType, String encoding) {
			super.loadData(data, mimeType, encoding);
			// After this push, getUrl() returns the data: URL of the shown page, so the app can
			// tell an error page from the real URL it replaced.
			pushEntryToHistory("data:" + mimeType + "," + data);
		}
	}

	/** Stands in for the device's file picker: serves files of the test's cache folder */
	public static class PickedFiles extends ContentProvider {
		static final Uri ROOT = Uri.parse("content://net.quavirio.test.files/");

		public boolean onCreate() {
			return true;
		}

		private File file(Uri uri) {
			// Only the last path segment is used, so the URI ending in abiball.jpg maps to
			// abiball.jpg in the cache folder.
			return new File(getContext().getCacheDir(), uri.getLastPathSegment());
		}

		public String getType(Uri uri) {
			// The type follows the name alone: ".pdf" gives application/pdf, and any other name
			// gives image/jpeg.
			return uri.getPath().endsWith(".pdf") ? "application/pdf" : "image/jpeg";
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Only the SIZE column is offered, filled with the file's length in bytes.
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
			cursor.addRow(new Object[] {file(uri).length()});
			return cursor;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The mode argument is ignored, and files are always opened read-only.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	private ActivityController<Activity> controller;
	private MainActivity activity;
	private WebView webView;

	@Before
	public void openPortalPage() throws Exception {
		storeLogin("anna@schule.example", "abitur2026");
		controller = launch();
		activity = (MainActivity) controller.get();
		webView = activity.findViewById(R.id.webView);
		// What the WebView holds after api/auth/login: the portal's cookies, and the page itself
		HttpURLConnection login = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// Header index 0 holds the status line with a null key, so the loop starts at 1 and stops
		// at the first index without a key.
		for (int i = 1; login.getHeaderFieldKey(i) != null; i++) {
			if (login.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
				CookieManager.getInstance().setCookie(portal.getEndpoint(), login.getHeaderField(i));
			}
		}
		login.disconnect();
		// Makes the portal's "fotos" page the WebView's current URL.
		shadowOf(webView).pushEntryToHistory(portal.getEndpoint() + "fotos");
		// Registers the provider under ROOT's authority so that the ContentResolver can open the
		// URIs returned by pick().
		Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.ROOT.getAuthority());
	}

	private MobileClientJsInterface mobileclient() {
		return (MobileClientJsInterface) shadowOf(webView).getJavascriptInterface("mobileclient");
	}

	private Uri pick(String name, int bytes) throws Exception {
		// Bytes like a photo's, with '%' bytes that are no URL escape
		byte[] content = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			// Values wrap modulo 256, so i = 115 gives 805, which wraps to 37, the '%' byte. Files
			// of 116 bytes or more contain it, and 100-byte files do not.
			content[i] = (byte) (i * 7);
		}
		Files.write(new File(app.getCacheDir(), name).toPath(), content);
		return PickedFiles.ROOT.buildUpon().appendPath(name).build();
	}

	/** The picker that the page's upload asked for */
	private Intent answerPicker(String type) {
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The started intent is a chooser wrapping the GET_CONTENT picker. receiveResult needs the
		// chooser intent itself, so that is what is returned.
		Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals(type, picker.getType());
		return chooser.intent;
	}

	private List<String> pageCalls() {
		return ((LoadedWebView) shadowOf(webView)).loaded;
	}

	private void waitForPageCall(String prefix) throws InterruptedException {
		// Callbacks carry the upload id and values after the name, so tests match on a prefix.
		waitFor(() -> pageCalls().stream().anyMatch(call -> call.startsWith(prefix)));
	}

	@Test
	public void photoUpload() throws Exception {
		Uri photo = pick("abiball.jpg", 3000);
		// The last argument, 7, is the upload id that every callback to the page repeats.
		mobileclient().startPhotoUpload("/upload", "anna-schmidt", "abiball", 7);
		// answerPicker checks that an image picker was asked for, and the picked URI answers it.
		shadowOf(activity).receiveResult(answerPicker("image/*"), Activity.RESULT_OK, new Intent().setData(photo));
		waitForPageCall("javascript:set_upload_success");

		// The last three calls are the start, progress 1.0 once every byte is sent, and success
		// with 1, the key under which the stub portal stores the upload.
		assertEquals(List.of(
			"javascript:start_upload('7', \"abiball\", \"anna-schmidt\")",
			"javascript:set_upload_progress('7', 1.0)",
			"javascript:set_upload_success('7', 1)"), pageCalls().subList(pageCalls().size() - 3, pageCalls().size()));
		JSONObject stored = portal.uploads.get(1);
		assertEquals("photo", stored.getString("field"));
		assertEquals("abiball", stored.getString("category"));
		assertEquals("anna-schmidt", stored.getString("person"));
		assertEquals(3000, stored.getInt("size"));
	}

	@Test
	public void refusedPhotoShowsTheErrorDialog() throws Exception {
		Uri document = pick("zeugnis.pdf", 100);
		mobileclient().startPhotoUpload("/upload", "anna-schmidt", "abiball", 8);
		// The request code is the photo base code plus the upload id, here 8, which routes this
		// result to upload 8.
		activity.onActivityResult(MobileClientJsInterface.FILECHOOSER_RESULTCODE_PHOTO + 8, Activity.RESULT_OK, new Intent().setData(document));
		waitForPageCall("javascript:set_upload_error");

		assertEquals("javascript:set_upload_error('8')", pageCalls().get(pageCalls().size() - 1));
		// A PDF is refused for a photo upload: the page gets the error call and the user gets the
		// file-type dialog.
		assertEquals(activity.getString(R.string.err_upload_acceptfiletypes), shownMessage());

		// Without the portal's cookies the upload is refused too
		CookieManager.getInstance().removeAllCookies(null);
		mobileclient().startPhotoUpload("/upload", "anna-schmidt", "abiball", 9);
		activity.onActivityResult(MobileClientJsInterface.FILECHOOSER_RESULTCODE_PHOTO + 9, Activity.RESULT_OK, new Intent().setData(pick("abiball.jpg", 100)));
		waitForPageCall("javascript:set_upload_error('9')");
		// A refusal for any other reason shows the generic upload error.
		assertEquals(activity.getString(R.string.err_upload_unkown), shownMessage());
		// Neither refused upload reached the portal's store.
		assertTrue(portal.uploads.isEmpty());
	}

	@Test
	public void attachmentUpload() throws Exception {
		Uri document = pick("protokoll.pdf", 500);
		mobileclient().startSimpleUpload("/upload", "42", 3);
		shadowOf(activity).receiveResult(answerPicker("*/*"), Activity.RESULT_OK, new Intent().setData(document));
		waitForPageCall("javascript:set_upload_success");

		assertTrue(pageCalls().contains("javascript:start_upload('3', \"42\")"));
		assertEquals("javascript:set_upload_success('3', 1)", pageCalls().get(pageCalls().size() - 1));
		JSONObject stored = portal.uploads.get(1);
		assertEquals("attachment", stored.getString("field"));
		assertEquals("42", stored.getString("id"));
		assertEquals(500, stored.getInt("size"));
	}

	@Test
	public void streamOfUnknownLengthIsSentWhole() throws Exception {
		// As from a pipe or a network source: available() tells nothing ahead
		Uri photo = pick("abifahrt.jpg", 3000);
		// Wrapping the bytes in a channel hides their length from available(), so all 3000 bytes
		// arrive only if the upload reads to the end of the stream.
		shadowOf(activity.getContentResolver()).registerInputStream(photo,
			Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(Files.readAllBytes(new File(app.getCacheDir(), "abifahrt.jpg").toPath())))));
		mobileclient().startPhotoUpload("/upload", "anna-schmidt", "abifahrt", 6);
		activity.onActivityResult(MobileClientJsInterface.FILECHOOSER_RESULTCODE_PHOTO + 6, Activity.RESULT_OK, new Intent().setData(photo));
		// The prefix matches both success and error, so the wait ends either way and the size
		// assertion decides.
		waitForPageCall("javascript:set_upload_");
		assertEquals(3000, portal.uploads.get(1).getInt("size"));
	}

	@Test
	public void pendingUploadSurvivesRecreation() throws Exception {
		Uri photo = pick("stufenfoto.jpg", 1000);
		mobileclient().startPhotoUpload("/upload", "ben-meyer", "stufe", 5);
		// Recreation rebuilds the activity. Upload 5 and its category must survive, and the
		// WebView must still show "fotos".
		activity = (MainActivity) controller.recreate().get();
		webView = activity.findViewById(R.id.webView);
		assertEquals(portal.getEndpoint() + "fotos", webView.getUrl());

		// The picker result reaches the new activity, which still has to know upload 5.
		activity.onActivityResult(MobileClientJsInterface.FILECHOOSER_RESULTCODE_PHOTO + 5, Activity.RESULT_OK, new Intent().setData(photo));
		waitForPageCall("javascript:set_upload_success");
		assertEquals("stufe", portal.uploads.get(1).getString("category"));
	}

	@Test
	public void mobileclientAnswers() throws Exception {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// Pairs of network type and the interval expected for it.
		int[][] intervals = {{ConnectivityManager.TYPE_MOBILE, 50}, {ConnectivityManager.TYPE_ETHERNET, 10}, {ConnectivityManager.TYPE_WIFI, 25}};
		for (int[] interval : intervals) {
			shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, interval[0], 0, true, NetworkInfo.State.CONNECTED));
			assertEquals(interval[1], mobileclient().getRefreshInterval());
		}
		controller.pause();
		// While paused the interval is 25 * 20 = 500 whatever the network, even with none at all.
		assertEquals(25 * 20, mobileclient().getRefreshInterval());
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(25 * 20, mobileclient().getRefreshInterval());
		assertEquals("android", mobileclient().getType());
	}

	@Test
	public void errorPagesRetryTheLastRealUrl() throws Exception {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String failing = portal.getEndpoint() + "abizeitung";
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "Host nicht gefunden", failing);
		// The error page is shown through loadData and carries the error code, -2 for
		// ERROR_HOST_LOOKUP.
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("Fehlercode: -2"));
		// A touch on the error page loads the failing URL again rather than the data: page.
		webView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(failing, pageCalls().get(pageCalls().size() - 1));

		client.onReceivedSslError(webView, ReflectionHelpers.callConstructor(SslErrorHandler.class),
			new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, failing));
		assertTrue(shadowOf(webView).getLastLoadData().data.contains("keine sichere Verbindung"));
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		// Two loads of the failing URL, one from the touch and one from the refresh, show that the
		// refresh also retries the real URL.
		assertEquals(2, Collections.frequency(pageCalls(), failing));
	}

	@Test
	public void linksOpenMailOutsideOrInPlace() throws Exception {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A mailto link is handled outside the WebView. Address, subject and body are taken from
		// the link and its query into a mail intent inside a chooser.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:abi@schule.example?subject=Abiball&body=Hallo"));
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("abi@schule.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Abiball", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hallo", mail.getStringExtra(Intent.EXTRA_TEXT));

		// With activity checking on, starting an intent that no activity resolves fails, and the
		// app answers with a toast.
		shadowOf((Application) app).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:abi@schule.example"));
		assertEquals("Keine E-Mail-App installiert.", ShadowToast.getTextOfLatestToast());
		shadowOf((Application) app).checkActivities(false);

		// Links to other hosts open in an outside viewer through ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/abi"));
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://www.example.org/abi", outside.getDataString());

		// The portal host stays in the WebView regardless of letter case or a trailing dot, and so
		// does the "-dev" host. A host that only ends with the portal's name opens outside.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://App.GradPortal.example./fotos"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://gradportal-dev.example/"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://othergradportal.example/"));
	}

	@Test
	public void armedTabNavigatesOnce() throws Exception {
		// TabListener is an inner class, so it is created through the activity instance.
		MainActivity.TabListener tab = activity.new TabListener(activity, new JSONObject().put("url", "/abizeitung"));
		tab.onTabSelected(null, null);
		// A tab that is not armed does not navigate, so the page stays on "fotos".
		assertEquals(portal.getEndpoint() + "fotos", webView.getUrl());
		tab.onTabUnselected(null, null);
		tab.armed = true;
		tab.onTabSelected(null, null);
		// An armed tab loads its url resolved against the endpoint.
		assertEquals(portal.getEndpoint() + "abizeitung", shadowOf(webView).getLastLoadedUrl());
		webView.loadUrl(portal.getEndpoint());
		tab.onTabSelected(null, null);
		// The armed state lasts for one navigation, so a second selection loads nothing further.
		assertEquals(portal.getEndpoint(), shadowOf(webView).getLastLoadedUrl());
	}
}
