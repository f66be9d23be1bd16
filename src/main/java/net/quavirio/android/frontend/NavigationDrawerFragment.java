package net.quavirio.android.frontend;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;

/**
 * Shows the navigation list in the drawer and hands taps on its entries to the activity.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * Public because the list is read directly from outside the fragment.
	 */
	public ListView mDrawerListView;

	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = new ListView(getActivity());
		mDrawerListView.setBackgroundColor(Color.WHITE);
		// Single choice keeps exactly one entry checked as pages change.
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Empty until MainActivity sets the navigation, so page starts find an adapter to walk
		mDrawerListView.setAdapter(new NavigationAdapter(getActivity(), new JSONArray()));
		// The hosting activity must implement NavigationDrawerCallbacks, or the cast on a tap
		// throws ClassCastException.
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Null until setUp runs; a tap before that still reaches the activity without
				// closing anything.
				if (mDrawerLayout != null) {
					mDrawerLayout.closeDrawer(mFragmentContainerView);
				}
				((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
			}
		});
		return mDrawerListView;
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Needs the fragment attached and the activity's layout already holding fragmentId.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	public boolean isDrawerOpen() {
		// Stays false until setUp has supplied the layout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
	}
}
