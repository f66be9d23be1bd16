/*
 * Exposes methods to JavaScript running in the app's web view: navigation refresh and upload
 * starts are passed straight to MainActivity, getRefreshInterval derives a polling value from the
 * activity's visibility and network type, and getType names the platform.
 */
package net.quavirio.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JavascriptInterface;

import net.quavirio.android.frontend.MainActivity;

public class MobileClientJsInterface {
	/**
	 * Receives every forwarded call and supplies the visible flag and the connectivity service.
	 */
	private MainActivity context;
	/**
	 * PHOTO shares BASE's value, while SIMPLE sits 10000 higher.
	 */
	public static final int FILECHOOSER_RESULTCODE_BASE = 10000;
	public static final int FILECHOOSER_RESULTCODE_PHOTO = 10000;
	public static final int FILECHOOSER_RESULTCODE_SIMPLE = 20000;

	public MobileClientJsInterface(MainActivity c) {
		this.context = c;
	}

	/** Refresh navigation */
	@JavascriptInterface
	public void triggerNavRefresh() {
		this.context.setupNavigation();
	}

	/** Refresh interval */
	@JavascriptInterface
	public int getRefreshInterval() {
		// A hidden activity scales each result by 20.
		int vis = this.context.visible ? 1 : 20;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when there is no active network, which then counts as any other type.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// -1 matches no case below, so having no network takes the default.
		int net_type = activeNetwork == null ? -1 : activeNetwork.getType();

		// Example: visible on Wi-Fi gives 25, and hidden on mobile data gives 50 * 20 = 1000.
		switch (net_type) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_BLUETOOTH:
				return 50 * vis;
			case ConnectivityManager.TYPE_ETHERNET:
				return 10 * vis;
		}
		return 25 * vis;
	}

	@JavascriptInterface
	public void startPhotoUpload(String url, String person, String photocat, int uploadId) {
		this.context.startPhotoUpload(url, person, photocat, uploadId);
	}

	@JavascriptInterface
	public void startSimpleUpload(String url, String itemid, int uploadId) {
		this.context.startSimpleUpload(url, itemid, uploadId);
	}

	@JavascriptInterface
	public String getType() {
		return "android";
	}
}
