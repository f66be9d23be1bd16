package net.quavirio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start here, where Robolectric is its host: the manifest's launcher activity opens
 * against the stubs/ portal server, and each activity that it hands on to opens in turn.
 * Run it with: mvn test -Dtest=Start
 */
public class Start extends AppTestBase {
	@Test
	public void start() throws Exception {
		System.out.println("Portal server (stubs/): " + portal.getEndpoint());
		Activity activity = launch().get();
		System.out.println("Started " + activity.getClass().getName());
		// Follows an activity only while the current one started it and is finishing; one that
		// stays open ends the run.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null && activity.isFinishing(); ) {
			// Passing the intent gives the next activity its extras.
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("Opened " + activity.getClass().getName());
		}
	}
}
