/*
 * Shows a searchable list of apps in which taps toggle selection, so several apps can be picked at
 * once. The click handler keeps selection in step in two places: the selected flag on each
 * AppItem, and the static selectedApps list, whose size is written into countButton after every
 * tap. Because the flag is stored on the item, a choice survives filtering and row reuse.
 * AppFilter narrows apps from allApps by label, and the context must be an Activity for inflation.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.applist.AppItem;

import com.fennenix.antiporn.noroot.R;

import java.util.ArrayList;
import java.util.List;

public class SelectableAppAdapter extends BaseAdapter implements Filterable{

	private Context context;
	private List<AppItem> apps;
	private List<AppItem> allApps;
	private Filter filter;
	/**
	 * Its text shows how many apps are selected and is rewritten on each tap.
	 */
	private Button countButton;
	
	/**
	 * Static, so all instances share it, and each constructor replaces it with an empty list.
	 */
	public static ArrayList<AppItem> selectedApps;
	
	public SelectableAppAdapter(Context context, List<AppItem> apps, Button countButton){
		this.context = context;
		this.apps = apps;
		this.allApps = apps;
		this.countButton = countButton;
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
		return apps.indexOf(getItem(position));
	}
	
	private class ViewHolder{
		ImageView icon;
		TextView title;
		RelativeLayout container;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		final ViewHolder viewHolder;
		if (convertView == null) {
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

		// The background is set on every bind, because a reused row would otherwise keep the
		// colour of the app it showed before.
		if(app.selected)
			viewHolder.container.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.applist_clicked)));
		else
			viewHolder.container.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
		
		viewHolder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				
				// The first tap adds and highlights the app, and the next tap removes it and
				// clears the highlight; the flag and the list change together.
				if(!app.selected){
					selectedApps.add(app);

					viewHolder.container.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.applist_clicked)));
					app.selected = true;
				}
				else{
					selectedApps.remove(app);
					viewHolder.container.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
					app.selected = false;
				}
				
				// The string resource is used as a format with the count as its only argument, so
				// three selected apps fill it with 3.
				countButton.setText(String.format(context.getString(R.string.add_app_num), selectedApps.size()));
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
			
			if(constraint == null || constraint.length() == 0){
				results.values = allApps;
				count = allApps.size();
			}
			else{
				List<AppItem> tmp = new ArrayList<AppItem>();
				for(int i = 0; i < allApps.size(); i++){
					// Matches case-insensitively on a substring of the label: YouTube and tube
					// become YOUTUBE and TUBE, which match.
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
			// When nothing matches, apps becomes the empty result and the view is invalidated.
			if(results.count == 0){
				// Both branches replace apps, while allApps stays the full list for the next
				// search.
				apps = (List<AppItem>)results.values;
				notifyDataSetInvalidated();
			}
			else{
				apps = (ArrayList<AppItem>)results.values;
				notifyDataSetChanged();
			}
		}
	}
}
