/*
 * Lists Wi-Fi scan results in the pull-to-refresh list and connects to the network that is tapped.
 * onCreate creates the WifiConnector and scans once, binds the adapter, and wires the refresh and
 * click listeners. It then starts a thread that posts message 100 every 10 seconds, and
 * ScanHandler handles that message by rescanning on the main thread. Every refresh path writes the
 * shared scanResults field, which a rescan may replace, so each path hands it to the adapter
 * again. A receiver registered in onResume and unregistered in onDestroy shows a toast when Wi-Fi
 * authentication fails.
 */
package com.fennenix.antiporn.noroot.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fennenix.antiporn.noroot.R;

import app.wifi.ScanResultAdapter;
import app.wifi.ConnectCallback;
import app.wifi.WifiConnector;
import app.wifi.WifiConnectDialog;
import app.wifi.WifiStatusDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WifiActivity extends Activity {
	/**
	 * The connector's list can replace this object, so holders of the old reference do not see new
	 * scans unless adapter.setData is called.
	 */
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();
	private ScanResultAdapter adapter;
	private WifiConnector wifiHelper;
	private WifiStateReceiver receiver;
	private MyListView listView;
	/**
	 * Index into scanResults of the row last tapped: the list position minus one for the header.
	 */
	private int selectedIndex;
	/**
	 * Handed to the status and connect dialogs so they can ask for a rescan. The delayed variant
	 * pauses one second before telling the adapter to redraw.
	 */
	private ConnectCallback connectCallback = new ConnectCallback() {

		@Override
		public void onRefreshDelayed() {
			refreshScanResults();
			adapter.setData(scanResults);
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onRefresh() {
			refreshScanResults();
			adapter.setData(scanResults);
			adapter.notifyDataSetChanged();
		}

	};
    /**
     * Built during field initialisation, so it is bound to the thread that creates the activity,
     * the main thread, and handleMessage runs there.
     */
    private Handler handler = new ScanHandler(this);
    /**
     * onDestroy clears this, which ends the polling loop at its next check.
     */
    protected boolean running = true;
	
	private void refreshScanResults() {
		wifiHelper.scan();
		List<ScanResult> refreshedScanResults = wifiHelper.getScanResults();
        
        // A null result empties the current list in place rather than keeping old networks.
        if (refreshedScanResults == null) {
	        scanResults.clear();
        } else {
        	scanResults = refreshedScanResults;
        }
	}

	private void initWifiHelper() {
        wifiHelper = new WifiConnector(this);
        refreshScanResults();
	}

	private void initListView() {
        listView = (MyListView) findViewById(R.id.freelook_listview);
        adapter = new ScanResultAdapter(this,scanResults);
        listView.setAdapter(adapter);
        
        wifiHelper.getWifiState();
	}
	
	private void startPolling() {
		new Thread() {
			public void run() {
				while (running) {
					try {
						// running is checked only once per 10-second cycle, so one more message
						// can be posted after onDestroy. ScanHandler's weak reference covers that
						// case.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					handler.sendEmptyMessage(100);
				}
			};
		}.start();
	}
	
	private void registerWifiReceiver() {
		// 先注销上一次注册的广播接收者，避免重复注册
		unregisterWifiReceiver();
		receiver = new WifiStateReceiver();//wifi广播
        IntentFilter filter = new IntentFilter();
        // The same receiver gets all five actions and tells them apart by action string in
        // onReceive.
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);      
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
	}

	private void setListeners() {
        listView.setonRefreshListener(new MyListView.OnRefreshListener() {
            public void onRefresh() {
                // The scan runs on a background thread after a one-second pause. onPostExecute
                // then runs on the main thread, updates the adapter, and must call
                // onRefreshComplete to close the header.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                        	
                            Thread.sleep(1000);
                            
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
                        
                        refreshScanResults();

                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        adapter.setData(scanResults);
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                    }
                }.execute();
            }
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	/**
	    	 * 判断是否已连接，是的话显示状态框，否显示连接框
	    	 */
	    	private void showDialog(ScanResult scanResult){
	    		// Used for secured networks: a network that is already connected shows its status,
	    		// and any other network opens the key dialog. That dialog receives the list, index
	    		// and adapter.
	    		if(wifiHelper.isConnectedTo(scanResult)){
	        		new WifiStatusDialog(WifiActivity.this,R.style.defaultDialogStyle,scanResult,connectCallback).show();
	    		}else{
	        		new WifiConnectDialog(WifiActivity.this,R.style.defaultDialogStyle, listView, selectedIndex,adapter,scanResult,scanResults,connectCallback).show();
	    		}
	    	}
	    	/**
	    	 * 如果已连接，显示状态框。未连接，则尝试连接无加密的网络。
	    	 */
	    	private void connectAndReport(ScanResult scanResult){
	    		if(wifiHelper.isConnectedTo(scanResult)){
	        		new WifiStatusDialog(WifiActivity.this, R.style.defaultDialogStyle,scanResult,connectCallback).show();
	    		}else{
	    			// The result of the connection attempt decides which toast text is shown.
	    			boolean flag = wifiHelper.connectToScanResult(scanResult);
	    			
	            	try {
	    				Thread.sleep(1000);
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
	            	
	            	Toast.makeText(WifiActivity.this, flag ? "连接成功！" : "连接失败！",Toast.LENGTH_SHORT).show();
	    		}
	    	}
	    		
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	        	// Position 0 is the header row, so tapping position 1 selects scanResults index 0.
	        	selectedIndex = pos-1;
	        	ScanResult scanResult = scanResults.get(selectedIndex);
	    		
	    		//根据capabilities判断加密方式
	    		String capabilities = scanResult.capabilities;
	    		String encrypt="";
	        	// "WPA2-PSK" does not contain "WPA-PSK", so each check is separate, and having
	        	// both gives "WPA/WPA2". WEP also asks for a key; any other capabilities leave
	        	// encrypt empty and are handled as an open network.
	        	encrypt=capabilities.toUpperCase().contains("WEP")?"WEP":encrypt;
	        	encrypt=capabilities.toUpperCase().contains("WPA-PSK")?"WPA":encrypt;
	        	encrypt=capabilities.toUpperCase().contains("WPA2-PSK")?"WPA2":encrypt;
	        	// Example: "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" sets "WPA" and then "WPA2", and
	        	// this check replaces that with "WPA/WPA2".
	        	if((capabilities.toUpperCase().contains("WPA-PSK") && capabilities.toUpperCase().contains("WPA2-PSK"))){
	        		encrypt = "WPA/WPA2";
	        	}
	        	// An empty result means none of the checks matched, so the network is joined
	        	// directly without a key.
	        	if(encrypt.equals("")){
	        		//没有加密
	        		connectAndReport(scanResult);
	        	}else{
	        		showDialog(scanResult);
	        	}
	        }
	    });
	}
	
	private void unregisterWifiReceiver() {
		if (receiver != null) {
            unregisterReceiver(receiver);
        }
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_activity);
        
        initWifiHelper();
        initListView();
        setListeners();
        startPolling();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		running = false;
        unregisterWifiReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerWifiReceiver();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * WIFI状态广播接受者
	 */
	private class WifiStateReceiver extends BroadcastReceiver {

		private boolean disconnected = false, connecting = false;
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction(); 
			// This broadcast carries a NetworkInfo whose state is compared below.
			if(intentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){//网络状态消息
    			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO); 
    			if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
    				if(!disconnected){
    					disconnected = true;
    				}
    			}else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTING)){
    				if(!connecting){
    					connecting = true;
    				}
    			} else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)){
    				((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();//Wifi信息
        		}
    		}else if (intentAction.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){//authenticating,associating等消息
    			//密码错误的。在这里会收到一个消息
    			int supl_err = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
    			// When the extra is missing it reads as 0, which is not ERROR_AUTHENTICATING, so
    			// no toast is shown.
    			if (supl_err == WifiManager.ERROR_AUTHENTICATING) {
            		Toast.makeText(getApplicationContext(), "wifi密码认证错误！", Toast.LENGTH_SHORT).show();
    			}
    			
    			
    		}else if(intentAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){//wifi状态消息
    			intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
    		}
		}
	}
	
    /**
     * Static and holding only a weak reference, so queued poll messages do not keep a destroyed
     * activity in memory. If the activity has been collected, the message is ignored.
     */
    private static class ScanHandler extends Handler{
    	private WeakReference<WifiActivity> activityRef;

		public ScanHandler(WifiActivity activity) {
    		activityRef = new WeakReference<WifiActivity>(activity);
    	}
		
    	@Override
    	public void handleMessage(Message msg) {
    		WifiActivity activity = activityRef.get();
    		// 100 is the code that startPolling sends. Any other message is passed to the base
    		// class untouched.
    		if(msg.what==100 && activity != null){
    			activity.refreshScanResults();
    			activity.adapter.setData(activity.scanResults);
    			activity.adapter.notifyDataSetChanged();
    		}
    		super.handleMessage(msg);
    	}
    }
}
