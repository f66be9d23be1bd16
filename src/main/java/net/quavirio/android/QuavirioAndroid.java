/*
 * Sets up the application process: ACRA collects crash reports, asking the user through a dialog
 * and skipping dev builds, and the Facebook SDK is initialized on the same context.
 */
package net.quavirio.android;

import android.app.Application;

import com.facebook.FacebookSdk;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
	mailTo = "crash-reports@mail.example",
	mode = ReportingInteractionMode.DIALOG,
	resDialogText = R.string.crash_dialog_text,
	resToastText = R.string.crash_toast_text,
	sendReportsInDevMode = false
)
public class QuavirioAndroid extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA: Crash reporting
		ACRA.init(this);
		// Facebook
		FacebookSdk.sdkInitialize(this);
	}
}
