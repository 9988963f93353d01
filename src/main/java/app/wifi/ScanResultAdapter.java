/*
 * Feeds a list one row per Wi-Fi scan result, reusing recycled row views and filling two text
 * views from each result's SSID, signal level and capabilities.
 */
package app.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennenix.antiporn.noroot.R;

import java.util.List;

/**
 * One row per scanned network: the SSID, then its signal word and capabilities.
 */
public class ScanResultAdapter extends BaseAdapter {
    private Context context;
    private List<ScanResult> scanResults;

    public ScanResultAdapter(Context context, List<ScanResult> scanResults) {
        this.context = context;
        this.scanResults = scanResults;
    }

    /**
     * Only the list reference is swapped; notifyDataSetChanged is still needed before the list
     * redraws.
     */
    public void setData(List<ScanResult> scanResults) {
        this.scanResults = scanResults;
    }

    @Override
    public int getCount() {
        return scanResults.size();
    }

    @Override
    public Object getItem(int position) {
        return scanResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not follow a network from one scan to the
        // next.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when there is no recycled view; attachToRoot is false because
            // the ListView adds the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.listcell, parent, false);
        }
        ScanResult scanResult = scanResults.get(position);
        ((TextView) convertView.findViewById(R.id.txt_id)).setText(scanResult.SSID);
        ((TextView) convertView.findViewById(R.id.txt_url)).setText(
                WifiConnector.signalLevelLabel(scanResult.level) + "  " + scanResult.capabilities);
        return convertView;
    }
}
