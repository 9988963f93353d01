/*
 * List adapter that shows two parallel string lists as rows of title and URL in the listcell
 * layout. Row i shows titles.get(i) and urls.get(i), so urls must be at least as long as titles,
 * which alone sets the count. Both lists are held by reference, so the caller's later changes
 * appear after notifyDataSetChanged.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennenix.antiporn.noroot.R;

import java.util.ArrayList;

public class TextPairAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> titles;
    private ArrayList<String> urls;
    public TextPairAdapter(Context context, ArrayList<String> titles,
                           ArrayList<String> urls) {
        this.context = context;
        this.titles = titles;
        this.urls = urls;
    }
    public class PairViewHolder {
        TextView titleView;
        TextView urlView;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object or stable id is given; callers must use the position to index their own
        // lists.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PairViewHolder holder;

        // A recycled row keeps its holder in its tag, which avoids repeated view lookups.
        if (convertView == null) {
            LayoutInflater factory =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = factory.inflate(R.layout.listcell, null);
            holder = new PairViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt_id);
            holder.urlView = (TextView) convertView.findViewById(R.id.txt_url);
            convertView.setTag(holder);
        } else {
            holder = (PairViewHolder) convertView.getTag();
        }
        holder.titleView.setText(titles.get(position));
        // Both lists are read at the same position.
        holder.urlView.setText(urls.get(position));
        return convertView;
    }
}
