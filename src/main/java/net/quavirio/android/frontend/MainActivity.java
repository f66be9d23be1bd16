/*
 * Hosts the app's main web fragment inside a screen with a toolbar and a navigation drawer, and
 * sends users without a stored auth token to LoginActivity. Drawer entries are first built from a
 * JSON array cached in the "navigation" preferences and then refreshed in the background by
 * NavLoadTask. Drawer taps, menu items and tabs all lead to MainFragment.navigateTo. An upload
 * starts when startPhotoUpload or startSimpleUpload stores a Bundle in uploadData under an upload
 * id and opens a file picker. onActivityResult gets that Bundle back from the request code and
 * runs UploadTask, which streams a multipart POST and reports progress, success or errors to the
 * page through javascript: URLs.
 */
package net.quavirio.android.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.login.LoginManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.quavirio.android.R;
import net.quavirio.android.api.MobileClientJsInterface;
import net.quavirio.android.api.QuavirioClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer callback so that NavigationDrawerFragment can pass list positions to
 * onNavigationDrawerItemSelected, which looks them up in the adapter built from the navigation
 * JSON.
 */
public class MainActivity extends AppCompatActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	public NavigationDrawerFragment mNavigationDrawerFragment;

	private CharSequence mTitle;

	/**
	 * Upload data save
	 */
	private SparseArray<Bundle> uploadData = new SparseArray<Bundle>();

	/**
	 * Main fragment
	 */
	private MainFragment fragment;

	/**
	 * NavigationAdapter
	 */
	private NavigationAdapter adapter;

	/**
	 * DrawerToggle to open drawer
	 */
	protected ActionBarDrawerToggle drawerToggle;

	/**
	 * Set when a tab click triggered navigation
	 */
	protected boolean tabclick = false;

	/**
	 * Is activity visible
	 */
	public boolean visible;

	/**
	 * Reads the webview cookies from the android cookiemanager
	 */
	public static String getCookieFromAppCookieManager(String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager == null) {
			return null;
		} else {
			// CookieManager returns every cookie the WebView holds for the URL as one "name=value;
			// name2=value2" string, or null when there are none; UploadTask forwards this string
			// and parses the CSRF token out of it.
			return cookieManager.getCookie(url);
		}
	}

	/**
	 * Saves pending upload data
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the upload Bundles, keyed by upload id, across activity recreation, because the
		// picker result can arrive after the activity was rebuilt; onCreate reads the same
		// "uploadData" key back.
		outState.putSparseParcelableArray("uploadData", this.uploadData);
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Syncing after the saved state has been restored makes the toggle icon match whether the
		// drawer is open or closed.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (drawerToggle != null) drawerToggle.syncState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		supportRequestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("uploadData")) {
				// Without this restore, onActivityResult would find no Bundle for an upload that
				// was started before the activity was recreated.
				this.uploadData = (SparseArray<Bundle>) savedInstanceState.get("uploadData");

			}
		}
		// Check if authtoken is defined, if not start LoginActivity
		SharedPreferences authdata = getSharedPreferences("auth", MODE_PRIVATE);
		// Only the presence of a token is checked here, not whether it is valid; a rejected token
		// surfaces later as a LoginError in NavLoadTask, which then logs out.
		if (!authdata.contains("token")) {
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		// Show content
		setContentView(R.layout.activity_main);

		// The toolbar and the drawer are both null-checked, so this setup tolerates a layout that
		// lacks either one.
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayShowHomeEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			toolbar.setLogo(R.drawable.ic_logo);
		}

		setTitle("");
		DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
		// When no drawer exists, drawerToggle stays null, which is why onPostCreate, onPause,
		// onResume and onOptionsItemSelected all check it first.
		if (drawerLayout != null) {
			mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
					.findFragmentById(R.id.navigation_drawer);

			mNavigationDrawerFragment.setUp(
					R.id.navigation_drawer,
					drawerLayout);


			drawerLayout.setStatusBarBackground(R.color.brand_green);
			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

			// The toggle is subclassed so that opening the drawer hides the soft keyboard of
			// whatever view has focus, such as a text field in the web page.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					if (getCurrentFocus() != null) {
						// Hide Keyboard
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
					}
				}
			};

			// Set the drawer toggle as the DrawerListener
			drawerLayout.setDrawerListener(drawerToggle);
		}
		this.setDrawerDragMargin();

		// After recreation the FragmentManager has already restored the fragment in
		// R.id.container, so looking it up first avoids adding a second MainFragment on top of it;
		// a new instance is created only on a first start.
		if (fragment == null) {
			fragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
		if (fragment == null) {
			fragment = new MainFragment();
			// And finally start the fragment
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}

		// Enable actionbar background pattern
		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.stripes);
		if (bg != null) {
			// Repeating on both axes tiles the stripes image across the whole action bar instead
			// of stretching one copy.
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
		getSupportActionBar().setBackgroundDrawable(bg);

		// Apply local navigation config if available
		this.setupNavigation();
	}

	/**
	 * Doubles the drawer drag edge size via reflection.
	 */
	public void setDrawerDragMargin () {
		// Reads the private field "mLeftDragger" of DrawerLayout and then "mEdgeSize" of its
		// ViewDragHelper, and doubles the edge, so an edge of 20 pixels becomes 40. If a field is
		// missing under that name or no drawer exists, the exception is printed and the default
		// edge stays in place.
		try {
			DrawerLayout mDrawer = findViewById(R.id.drawer_layout);
			Field mDragger = mDrawer.getClass().getDeclaredField("mLeftDragger");
			mDragger.setAccessible(true);
			ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(mDrawer);

			Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
			mEdgeSize.setAccessible(true);
			int edge = mEdgeSize.getInt(draggerObj);

			mEdgeSize.setInt(draggerObj, edge * 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request and apply local navigation
	 */
	public void setupNavigation() {
		// Try to load local navigation config
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread because it replaces the drawer's list adapter; nothing
				// happens at all when no token is stored.
				SharedPreferences authdata = getSharedPreferences("auth", MODE_PRIVATE);
				if (authdata.contains("token")) {
					// The cached JSON is shown at once so the drawer is filled before the network
					// replies; NavLoadTask is started either way and replaces it when the fresh
					// copy arrives.
					if (getSharedPreferences("navigation", MODE_PRIVATE).contains("json")) {
						try {
							JSONArray jsonArray = new JSONArray(getSharedPreferences("navigation", MODE_PRIVATE).getString("json", ""));

							// Assigning the adapter field here matters because
							// onNavigationDrawerItemSelected resolves drawer positions through it.
							mNavigationDrawerFragment.mDrawerListView.setAdapter(adapter = new NavigationAdapter(MainActivity.this, jsonArray));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Load new navigation config
					new NavLoadTask().execute();
				}
			}
		});
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While the drawer is open the menu is not inflated, so the action items are hidden behind
		// the drawer.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Reads a UTF-8 HTML file from the app assets and shows it as formatted text in a dialog, with
	 * clickable links. If reading fails, the text stays empty and the dialog still opens.
	 */
	private void asset_dialog(String asset, int title) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_about);
		dialog.setTitle(title);

		TextView tv = dialog.findViewById(R.id.textView1);
		String aboutHTML = "";
		try {
			StringBuilder content = new StringBuilder();
			InputStream inputStream = this.getAssets().open(asset);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
			String line;

			// Lines are appended without their line breaks; the HTML rendering does not depend on
			// those breaks.
			while ((line=reader.readLine()) != null) {
				content.append(line);
			}
			aboutHTML = content.toString();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		tv.setText(Html.fromHtml(aboutHTML));
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		Button button = dialog.findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...
		int id = item.getItemId();
		if (id == R.id.action_feedback) {
			// Builds a mail intent addressed to the feedback address and lets the user pick the
			// app that sends it.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/html");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
			startActivity(Intent.createChooser(intent, getString(R.string.feedback_send)));
		}
		else if (id == R.id.action_info) {
			asset_dialog("about.html", R.string.action_info);
		}
		else if (id == R.id.action_profile) {
			if (fragment != null) {
				SharedPreferences authdata = getSharedPreferences("auth", MODE_PRIVATE);
				// The profile path is the stored slug after a slash; when no slug is stored this
				// navigates to "/".
				fragment.navigateTo("/" + authdata.getString("slug", ""));
			}
			return true;
		}
		else if (id == R.id.action_settings) {
			if (fragment != null) {
				fragment.navigateTo("/einstellungen");
			}
			return true;
		}
		else if (id == R.id.action_cache) {
			if (fragment != null) {
				// clearCache(true) also deletes the WebView's disk cache, and the reload then
				// fetches the current page again from the network.
				fragment.getWebView().clearCache(true);
				fragment.getWebView().reload();
			}
			return true;
		}
		else if (id == R.id.action_logout) {
			logout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (drawerToggle != null) drawerToggle.syncState();
		// visible follows the foreground state: it is false after onPause and true after onResume.
		visible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (drawerToggle != null) drawerToggle.syncState();
		visible = true;
	}

	/**
	 *	Logout user
	 */
	public void logout() {
		// Logout facebook
		LoginManager.getInstance().logOut();
		SharedPreferences authdata = getSharedPreferences("auth", MODE_PRIVATE);
		// The token is read before it is removed, because LogoutTask needs it to invalidate the
		// session on the server; commit writes the removal synchronously before LoginActivity
		// starts.
		new LogoutTask().execute(authdata.getString("token", ""));
		getSharedPreferences("auth", MODE_PRIVATE).edit().remove("token").commit();
		fragment.logout();
		Intent intent = new Intent(MainActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Only NavLink items navigate; any other item type at that position is ignored, as are
		// taps made before an adapter exists.
		if (adapter != null && fragment != null && adapter.getItem(position) instanceof NavigationAdapter.NavLink) {
			NavigationAdapter.NavLink link = (NavigationAdapter.NavLink)adapter.getItem(position);
			fragment.navigateTo(link.url);
		}
	}

	@Override
	public void onBackPressed() {
		if (fragment != null && fragment.getWebView().canGoBack()) {
			fragment.getWebView().goBack();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// The request code carries both the upload kind and its id: codes from BASE up to SIMPLE
		// are photo uploads, and codes from SIMPLE upward are attachments. For example, attachment
		// upload 3 comes back as SIMPLE + 3, and subtracting SIMPLE gives 3 again.
		if(resultCode == Activity.RESULT_OK && requestCode >= MobileClientJsInterface.FILECHOOSER_RESULTCODE_BASE) {
			// Wait for page to load
			if (fragment.getWebView().getProgress() < 100) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						onActivityResult(requestCode, resultCode, intent);
					}

				}, 500);
			}
			else if (requestCode >= MobileClientJsInterface.FILECHOOSER_RESULTCODE_BASE && requestCode < MobileClientJsInterface.FILECHOOSER_RESULTCODE_SIMPLE) {
				final int uploadId = requestCode - MobileClientJsInterface.FILECHOOSER_RESULTCODE_PHOTO;

				Bundle data = this.uploadData.get(uploadId);
				// Tells the page that upload uploadId has started; jsString quotes the category
				// and person values so they are inserted as JavaScript string literals.
				fragment.getWebView().loadUrl("javascript:start_upload('" + String.valueOf(uploadId) + "', " + jsString(data.getString("photocat")) + ", " + jsString(data.getString("person")) + ")");

				// Regular Upload
				Map<String, String> file_fields = new HashMap<String, String>();
				file_fields.put("category", data.getString("photocat"));
				file_fields.put("person", data.getString("person"));
				file_fields.put("ajax", "1");
				// The argument order (content URI, id, upload URL, form fields, file field name)
				// must match the casts in UploadTask.doInBackground.
				new UploadTask().execute(intent.getData().toString(), uploadId, data.get("url"), file_fields, "photo");
			}
			else if (requestCode >= MobileClientJsInterface.FILECHOOSER_RESULTCODE_SIMPLE) {
				final int uploadId = requestCode - MobileClientJsInterface.FILECHOOSER_RESULTCODE_SIMPLE;

				Bundle data = this.uploadData.get(uploadId);
				// Attachment uploads pass only the item id to start_upload; their form carries
				// "id" and "ajax" and names the file part "attachment".
				fragment.getWebView().loadUrl("javascript:start_upload('" + String.valueOf(uploadId) + "', " + jsString(data.getString("itemid")) + ")");

				// Regular Upload
				Map<String, String> file_fields = new HashMap<String, String>();
				file_fields.put("id", data.getString("itemid"));
				file_fields.put("ajax", "1");
				new UploadTask().execute(intent.getData().toString(), uploadId, data.get("url"), file_fields, "attachment");
			}
		}
	}

	/**
	 * Formats a value as a JavaScript string literal for a javascript: URL
	 */
	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}

	/**
	 * Photo upload
	 * @param url Upload URL
	 * @param person uploaded for
	 * @param photocat photocategory
	 * @param uploadId which upload should be replaced
	 */
	public void startPhotoUpload(final String url, final String person, final String photocat, final int uploadId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle data = new Bundle();

					// The given URL is resolved against the page currently shown, so a relative
					// path such as "/upload" keeps that page's scheme and host. If either URL is
					// malformed, the exception is printed and no picker opens.
					URL upload_url = new URL(new URL(fragment.getWebView().getUrl()), url);
					data.putString("url", upload_url.toString());
					data.putString("person", person);
					data.putString("photocat", photocat);
					// The Bundle must be stored before the picker starts, because onActivityResult
					// looks it up by the same id; storing again under an existing id replaces the
					// earlier Bundle.
					uploadData.put(uploadId, data);

					// Create Mime Type
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");

					// Adding the PHOTO base to the id builds the request code that
					// onActivityResult decodes.
					startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), uploadId + MobileClientJsInterface.FILECHOOSER_RESULTCODE_PHOTO);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Attachment upload
	 */
	public void startSimpleUpload(final String url, final String itemid, final int uploadId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle data = new Bundle();

					URL upload_url = new URL(new URL(fragment.getWebView().getUrl()), url);
					data.putString("url", upload_url.toString());
					data.putString("itemid", itemid);
					uploadData.put(uploadId, data);

					// Create Mime Type
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					// Attachments accept any MIME type in the picker, but UploadTask still accepts
					// only JPEG, GIF, PNG and PDF.
					intent.setType("*/*");

					// Adding the SIMPLE base to the id builds the request code that
					// onActivityResult decodes in its attachment branch.
					startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), uploadId + MobileClientJsInterface.FILECHOOSER_RESULTCODE_SIMPLE);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Invalidates the given token on the server in the background; any exception is stored in
	 * exception, the task returns null, and onPostExecute ignores the result.
	 */
	public class LogoutTask extends AsyncTask<String, String, Boolean> {
		protected Exception exception;

		protected Boolean doInBackground(String... args) {
			try {
				SharedPreferences authdata = getSharedPreferences ("auth", MODE_PRIVATE);
				return new QuavirioClient(authdata.getString("endpoint", null)).invalidateToken(args[0]);
			} catch (Exception e) {
				exception = e;
			}
			return null;
		}

		protected void onPostExecute(Boolean success) {}
	}

	/**
	 * Fetches the drawer navigation JSON with the stored endpoint and token. A LoginError means
	 * the server rejected the token, so logout is posted to the UI thread from this worker thread;
	 * IO and JSON errors leave the cached navigation in place.
	 */
	public class NavLoadTask extends AsyncTask<String, String, JSONArray> {
		protected Exception exception;

		protected JSONArray doInBackground(String... args) {
			try {
				SharedPreferences authdata = getSharedPreferences ("auth", MODE_PRIVATE);
				return new QuavirioClient(authdata.getString("endpoint", null)).getNavigation(authdata.getString("token", ""));
			}
			catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (QuavirioClient.LoginError loginError) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						logout();
					}
				});
			}
			return null;
		}

		protected void onPostExecute(JSONArray jsonArray) {
			if (jsonArray != null) {
				// Replaces the drawer adapter and caches the JSON, so the next setupNavigation can
				// show it right away.
				mNavigationDrawerFragment.mDrawerListView.setAdapter(adapter = new NavigationAdapter(MainActivity.this, jsonArray));
				getSharedPreferences("navigation", MODE_PRIVATE).edit().putString("json", jsonArray.toString()).commit();
			}

		}
	}

	/**
	 * Posts one file as multipart/form-data to an upload URL and reports progress as a fraction
	 * from 0 to 1; the returned String is the server's response body, an error marker or null.
	 */
	public class UploadTask extends AsyncTask<Object, Float, String> {

		protected int uploadid;

		protected String doInBackground(Object... args) {
			try {
				Uri file_uri = Uri.parse((String)args[0]);
				uploadid = (Integer)args[1];
				URL url = new URL((String)args[2]);
				Map<String, String> file_fields = (Map<String, String>)args[3];
				String file_field_name = (String)args[4];

				// Reads and writes the file in chunks of up to 1 MiB.
				final int maxChunkSize = 1024 * 1024;

				InputStream inStream = getContentResolver().openInputStream(file_uri);

				// open a URL connection
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				// "*****" is the multipart boundary: each part starts with "--*****" and the body
				// ends with "--*****--".
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");

				// Sends the WebView's session cookies so that the upload is authenticated like the
				// page's own requests.
				String cookies = MainActivity.getCookieFromAppCookieManager(url.toString());
				conn.setRequestProperty("Cookie", cookies);

				// The hostname can differ with "-master" or "-testing" or have nothing in it.
				String csrftoken_field = "csrftoken";
				// The CSRF cookie name depends on the host: a host containing "-master." uses
				// master_csrftoken, one containing "-testing." uses testing_csrftoken, and any
				// other host uses csrftoken.
				if (url.getHost().contains("-master.")) {
					csrftoken_field = "master_csrftoken";
				}
				else if (url.getHost().contains("-testing.")) {
					csrftoken_field = "testing_csrftoken";
				}
				String csrftoken = "";
				// Splits the cookies on ";" and each cookie on "=". For example, "a=1;
				// csrftoken=xyz" gives "xyz"; the token stays empty when no cookie matches or no
				// cookies exist.
				for (String cookie : Objects.toString(cookies, "").split(";")) {
					String[] cookie_data = cookie.trim().split("=");
					if (csrftoken_field.equals(cookie_data[0])) {
						csrftoken = cookie_data[1];
					}
				}
				conn.setRequestProperty("X-CSRFToken", csrftoken);

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

				// Additional Fields
				dos.writeBytes("--*****\r\n");
				// Each field is written as a disposition line, a blank line, the value and a
				// boundary line; the last boundary line also opens the file part.
				for (Map.Entry<String, String> field : file_fields.entrySet()){
					dos.writeBytes("Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n");
					dos.writeBytes(field.getValue());
					dos.writeBytes("\r\n--*****\r\n");
				}

				// Uploaded File right here
				String file_extension = "";
				final String mime_type = getContentResolver().getType(file_uri);
				// The MIME type picks the file name extension. Any other type aborts before file
				// bytes are sent and returns an error array in the same shape as a server reply,
				// which org.json's lenient parser accepts and onPostExecute maps to the
				// acceptFileTypes message.
				if ("image/jpeg".equals(mime_type)) file_extension = ".jpg";
				else if ("image/gif".equals(mime_type)) file_extension = ".gif";
				else if ("image/png".equals(mime_type)) file_extension = ".jpg";
				else if ("application/pdf".equals(mime_type)) file_extension = ".pdf";
				else {
					inStream.close();
					conn.disconnect();
					return "[{'error': 'acceptFileTypes'}]";
				}

				// The server always receives the file name "upload" plus the chosen extension,
				// never the file's own name.
				dos.writeBytes("Content-Disposition: form-data; name=\"" + file_field_name + "\";filename=\"" + "upload" + file_extension + "\"\r\n");
				dos.writeBytes("\r\n");

				// create a buffer of maximum size
				int bufferSize = maxChunkSize;
				byte[] buffer = new byte[bufferSize];

				// read file and write it into form...
				// Get File Size
				String[] proj = { OpenableColumns.SIZE };
				// The size from OpenableColumns.SIZE is the divisor for progress. For a 3 MiB file
				// whose reads fill the buffer, progress goes 0.33, 0.67, 1.0.
				Cursor cursor = getContentResolver().query(file_uri, proj, null, null, null);
				cursor.moveToFirst();
				long filesize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
				cursor.close();

				long uploadedsize = 0;

				int bytesRead = inStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					dos.write(buffer, 0, bytesRead);

					uploadedsize += bytesRead;
					publishProgress((float) uploadedsize / filesize);

					bytesRead = inStream.read(buffer, 0, bufferSize);
				}

				dos.writeBytes("\r\n");
				dos.writeBytes("--*****--\r\n");

				// Response from the server
				final InputStreamReader isRead = new InputStreamReader((InputStream) conn.getContent());
				final BufferedReader bufferedReader = new BufferedReader(isRead);
				String line;
				StringBuffer lines = new StringBuffer();
				do {
					line = bufferedReader.readLine();
					lines.append(line).append("\n");
				} while(line != null);
				bufferedReader.close();

				// close streams
				inStream.close();

				dos.flush();

				dos.close();

				return lines.toString();
			}
			catch (IOException e) {
				e.printStackTrace();
				// Any IOException returns null, which onPostExecute reports as an unknown upload
				// error.
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(final Float... progress) {
			super.onProgressUpdate(progress);
			final float value = progress[0];
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Forwards the fraction to the page's set_upload_progress for this upload id.
					fragment.getWebView().loadUrl("javascript:set_upload_progress('" + String.valueOf(uploadid) + "', " + String.valueOf(value) + ")");
				}
			});
		}

		protected void onPostExecute(String response) {
			String error = null;
			if (response == null) {
				error = getString(R.string.err_upload_unkown);
			}
			else {
				try {
					// The response must be a JSON array whose first object carries either an
					// "error" code or an "id"; a missing id is reported to the page as 0.
					JSONObject json = new JSONArray(response).getJSONObject(0);

					if (json.has("error")) {
						String err = json.getString("error");
						// Known server error codes map to localized messages; any other code gets
						// the generic unknown-error text.
						if ("maxFileSize".equals(err)) error = getString(R.string.err_upload_maxsize);
						else if ("minFileSize".equals(err)) error = getString(R.string.err_upload_minsize);
						else if ("acceptFileTypes".equals(err)) error = getString(R.string.err_upload_acceptfiletypes);
						else if ("maxNumberReached".equals(err)) error = getString(R.string.err_upload_maxnumerreached);
						else error = getString(R.string.err_upload_unkown);
					}
					else {
						fragment.getWebView().loadUrl("javascript:set_upload_success('" + String.valueOf(uploadid) + "', " + json.optInt("id", 0) + ")");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					error = getString(R.string.err_upload_json);
				}
			}

			// On any error, the user sees a dismissible dialog and the page gets set_upload_error
			// so it can reset that upload's display.
			if (error != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(error);
				builder.setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

				fragment.getWebView().loadUrl("javascript:set_upload_error('" + String.valueOf(uploadid) + "')");
			}
		}
	}

	/**
	 * Navigates to a tab's URL when it is selected. The "active" flag stored in the tab's JSON
	 * prevents navigating again to the tab already marked active, and armed gates navigation
	 * altogether.
	 */
	public class TabListener implements ActionBar.TabListener {
		public boolean armed = false;

		private final MainActivity mActivity;
		private final JSONObject tabData;

		public TabListener(MainActivity activity, JSONObject data) {
			mActivity = activity;
			tabData = data;
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			try {
				// Navigation happens only when armed and the tab is not yet active, and it sets
				// the enclosing activity's tabclick. The active flag is updated in every case, so
				// a selection made while unarmed only records which tab is active.
				if (mActivity != null && mActivity.fragment != null && !tabData.optBoolean("active") && armed) {
					mActivity.fragment.navigateTo(tabData.getString("url"));
					tabclick = true;
				}
				tabData.put("active", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			try {
				// Clearing the flag lets a later selection of this tab navigate again.
				tabData.put("active", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Do nothing.
		}
	}
}
