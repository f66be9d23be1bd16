/*
 * Flattens a JSON navigation description into one list of category headers and links for an
 * Android list view. The constructor walks each group, adding a NavCategory for its title, then a
 * NavLink for each item whose "enabled" flag is true or absent. getView inflates one of two
 * layouts by item kind and keeps the text view in a ViewHolder stored as the view's tag, so
 * recycled rows skip the lookup.
 */
package net.quavirio.android.frontend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.quavirio.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationAdapter extends BaseAdapter {

protected List<NavItem> navItemList;
protected JSONArray navigation;
protected int itemCount;

protected LayoutInflater inflater;
protected Context context;

public NavigationAdapter(Context context, JSONArray jsonArray) {

	this.navigation = jsonArray;
	this.context = context;
	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	this.navItemList = new ArrayList<NavItem>();

	for(int i=0; i<jsonArray.length(); i++) {
		// The try is per group, so a JSONException ends only the current group; entries already
		// added stay and later groups still load.
		try {
			// groups titled "null" get no category header
			if(!jsonArray.getJSONObject(i).getString("title").equals("null")) {
				navItemList.add(new NavCategory(jsonArray.getJSONObject(i).getString("title")));
			}
			for (int j=0; j<jsonArray.getJSONObject(i).getJSONArray("items").length(); j++) {
				JSONObject object = jsonArray.getJSONObject(i).getJSONArray("items").getJSONObject(j);
				// Disabled links are dropped here, so every stored NavLink has enabled set to
				// true.
				if(object.optBoolean("enabled", true)) {
					navItemList.add(new NavLink(object.getString("title"), object.getString("url"), object.optBoolean("enabled", true)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

@Override
public int getCount() {
	return this.navItemList.size();
}

@Override
public NavItem getItem(int position) {
	return this.navItemList.get(position);
}

// links and categories use different layouts, so recycled views must not be mixed
@Override
public int getViewTypeCount() {
	return 2;
}

@Override
public int getItemViewType(int position) {
	// Returns 1 for categories and 0 for links, which must stay below getViewTypeCount.
	return getItem(position) instanceof NavCategory ? 1 : 0;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {

	NavItem navItem = getItem(position);
	ViewHolder holder;
	View view = convertView;
	
	if (view == null) {

		holder = new ViewHolder();
		
		if(navItem instanceof NavLink) {
			view = inflater.inflate(R.layout.listitem_nav_link, null);
	        holder.text = view.findViewById(R.id.textView);
		}
		else if (navItem instanceof NavCategory) {
			view = inflater.inflate(R.layout.listitem_nav_category, null);
	        holder.text = view.findViewById(R.id.textView);
		}
	} else {
		// The list only passes back a view of the same type, so the cached holder matches this
		// item's layout.
		holder = (ViewHolder) view.getTag();
	}

	if (navItem instanceof NavLink || navItem instanceof NavCategory) {
		holder.text.setText(navItem.title);
	}
	
	
	if (view != null) {
		view.setTag(holder);
	}

	return view;
}

private static class ViewHolder {
	public TextView text;
}

@Override
public long getItemId(int position) {
	// Ids equal positions, so an id identifies a row only while the list is unchanged.
	return position;
}

public class NavItem {
	/**
	 * Both kinds show this title as their text in getView.
	 */
	public String title; 
}

public class NavLink extends NavItem {
	public String url; 
	public boolean enabled;
	
	public NavLink(String title, String url, boolean enabled) {
		this.title = title;
		this.url = url;
		this.enabled = enabled;
	}
}

public class NavCategory extends NavItem {
	public NavCategory(String title) {
		this.title = title;
	}
}

}
