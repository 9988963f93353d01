/*
 * Drop-down adapter for URL autocompletion built from history entries. The constructor copies the
 * entries that have both a title and a URL into suggestions. SuggestionFilter picks up to ten of
 * them whose URL contains the typed text, and publishResults swaps that list into filtered.
 * getCount, getItem and getView all read filtered, so the drop-down is empty until the filter has
 * run once.
 */
package app.core;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fennenix.antiporn.noroot.R;

import java.util.ArrayList;
import java.util.List;

// 下拉提示组件
public class SuggestionAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private List<Suggestion> suggestions; // 所有搜索建议
    private List<Suggestion> filtered; // 经过过滤的搜索建议
    private int layoutId;
    private SuggestionFilter filter = new SuggestionFilter();

    private class Suggestion {
        private String title;
        private String url;
        private int rank = Integer.MAX_VALUE;

        protected Suggestion(String title, String url) {
            this.title = title;
            this.url = url;
        }

        protected String getTitle() {
            return title;
        }

        protected String getUrl() {
            return url;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof Suggestion))
                return false;
            Suggestion s = (Suggestion)o;
            // Two suggestions are equal only when both title and URL match.
            return s.getTitle().equals(this.title) && s.getUrl().equals(this.url);
        }

        @Override
        public int hashCode() {
            // Combines the two hashes with bitwise AND, so equal suggestions get equal hashes; a
            // null field gives 0.
            return this.title != null && this.url != null ?
                    this.title.hashCode() & this.url.hashCode() : 0;
        }

    }

    public SuggestionAdapter(Context context, int layoutId, List<HistoryEntry> entries) {
        this.context = context;
        this.layoutId = layoutId;
        this.suggestions = new ArrayList<Suggestion>();
        this.filtered = new ArrayList<Suggestion>();
        addEntries(entries);
    }

    private void addEntries(List<HistoryEntry> entries) {
        for(HistoryEntry entry : entries) {
            // Entries with a null or empty title or URL are skipped, so every suggestion has a URL
            // the filter can search.
            if(entry.getTitle() != null && !entry.getTitle().isEmpty()
                    && entry.getUrl() != null && !entry.getUrl().isEmpty()) {
                suggestions.add(new Suggestion(entry.getTitle(), entry.getUrl()));
            }
        }
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int pos) {
        return filtered.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position serves as the id, so ids change after each filter pass.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SuggestionViewHolder holder = null;
        // Rows are recycled: a new row stores its holder as a tag, and a reused row gets the
        // holder back without calling findViewById again.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, null, false);
            holder = new SuggestionViewHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.complete_item_title);
            holder.urlView = (TextView)convertView.findViewById(R.id.complete_item_url);
            convertView.setTag(holder);
        }
        else {
            holder = (SuggestionViewHolder) convertView.getTag();
        }
        Suggestion suggest = filtered.get(position);
        holder.titleView.setText(suggest.getTitle());
        String url = suggest.getUrl();
        if (url != null) {
            // formatUrl wraps the scheme in HTML color markup, which Html.fromHtml turns into
            // styled text.
            holder.urlView.setText(Html.fromHtml(UrlFormatter.formatUrl(url)), TextView.BufferType.SPANNABLE);
        }
        else {
            holder.urlView.setText(url);
        }
        return convertView;
    }

    private static class SuggestionViewHolder {
        protected TextView titleView; // 建议项目：标题
        protected TextView urlView; // 建议项目：地址
    }

    private class SuggestionFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence queryText) {
            if(queryText == null)
                return new Filter.FilterResults();
            List<Suggestion> matches = new ArrayList<Suggestion>();
            int count = 0;
            for(Suggestion entry : suggestions) {
                // Case-sensitive substring test on the URL only; titles are not searched. For
                // "news", the first ten URLs containing it are kept, in the order history supplied
                // them.
                if(entry.getUrl().contains(queryText)) {
                    matches.add(entry);
                    count++;
                    if(count >= 10)
                        break;
                }
            }
            Filter.FilterResults results = new Filter.FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                Filter.FilterResults results) {
            if(results.values != null)
                filtered = (List<Suggestion>) results.values;
            // Notifies even when the list was kept, so the drop-down redraws.
            SuggestionAdapter.this.notifyDataSetChanged();
        }

    }

}
