/*
 * Shows a list of apps with icon and label, and lets a search string narrow it. The adapter keeps
 * two lists: allApps, the full list given to the constructor, and apps, the list on screen, which
 * AppFilter swaps for a matching subset or back to allApps. Tapping a row launches its app. A long
 * press adds the app to the static selectedApps and asks AppListUtils to confirm removal with a
 * password. The context must be an Activity, since rows are inflated through its layout inflater.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.applist.AppItem;
import app.applist2.AppListUtils;

import com.fennenix.antiporn.noroot.R;

import java.util.ArrayList;
import java.util.List;

public class LauncherAppAdapter extends BaseAdapter implements Filterable{

	private Context context;
	private List<AppItem> apps;
	/**
	 * Starts as the same list object as apps; filtering only reads it, so it stays the source for
	 * every later search.
	 */
	private List<AppItem> allApps;
	
	private Filter filter;
	/**
	 * Static, so all instances share it, and each new adapter replaces it with an empty list.
	 */
	public static ArrayList<AppItem> selectedApps;
	
	public LauncherAppAdapter(Context context, List<AppItem> apps){
		this.context = context;
		this.apps = apps;
		this.allApps = apps;
		selectedApps = new ArrayList<AppItem>();
	}
	
	@Override
	public int getCount(){
		return apps.size();
	}
	
	@Override
	public AppItem getItem(int position){
		return apps.get(position);
	}
	
	@Override
	public Filter getFilter(){
		if(filter == null)
			filter = new AppFilter();
		return filter;
	}
	
	@Override
	public long getItemId(int position){
		// Returns the index of the first equal item, so duplicates in the list would share one id.
		return apps.indexOf(getItem(position));
	}
	
	private class ViewHolder{
		ImageView icon;
		TextView title;
		RelativeLayout container;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent){
		final ViewHolder viewHolder;
		if (convertView == null) {
			// Rows are built once and then reused, and the holder stored in the tag spares
			// repeated view lookups.
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_applist, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
			viewHolder.title = (TextView) convertView.findViewById(R.id.textView1);
			viewHolder.container = (RelativeLayout)convertView.findViewById(R.id.relativeLayout1);
			convertView.setTag(viewHolder);
		} 
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final AppItem app = apps.get(position);
		viewHolder.title.setText(app.getLabel());
		viewHolder.icon.setImageDrawable(app.getIcon());

		
		viewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view){
				
					selectedApps.add(app);
					AppListUtils.confirmDeleteWithPassword(context, app);
					return true;
					
			}
		});
		
		
		viewHolder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				
						// Looks up the app by position in this adapter's apps list, the one shown.
						AppItem appItemToLaunch = apps.get(position);
						if(appItemToLaunch != null){
							// getLaunchIntentForPackage gives null for a package with no
							// launchable activity, so a tap on such a row does nothing.
							Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(appItemToLaunch.getPackageName());
							if (appIntent != null)
								context.startActivity(appIntent);
						}
			}
		});
		
		return convertView;
	}
	
	private class AppFilter extends Filter{
		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence constraint){
			FilterResults results = new FilterResults();

			int count;
			
			// A null or empty search restores the full list.
			if(constraint == null || constraint.length() == 0){
				results.values = allApps;
				count = allApps.size();
			}
			else{
				List<AppItem> tmp = new ArrayList<AppItem>();
				for(int i = 0; i < allApps.size(); i++){
					// Matches case-insensitively on a substring of the label: Chrome and rom
					// become CHROME and ROM, which match.
					if(allApps.get(i).getLabel().toUpperCase().contains(constraint.toString().toUpperCase())){
						tmp.add(allApps.get(i));
					}
				}
				results.values = tmp;
				count = tmp.size();
			}
			
			results.count = count;
			return results;
		}
		
		protected void publishResults(CharSequence constraint, FilterResults results){
			// A search with no matches shows an empty list.
			if(results.count == 0){
				apps = (List<AppItem>)results.values;
				// Invalidated tells the list view that the current data is no longer valid, where
				// the branch below only reports a change.
				notifyDataSetInvalidated();
			}
			else{
				apps = (ArrayList<AppItem>)results.values;
				notifyDataSetChanged();
			}
		}
	}
}
