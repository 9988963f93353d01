/*
 * Drives WifiActivity against Robolectric's WifiManager shadow: each test seeds scan results,
 * builds the activity through its full lifecycle and reads the network list, whose row 0 is a
 * header, so scan result i sits at position i + 1. Clicking a row either connects an open network
 * at once or opens a dialog for secured or connected ones, and tests inspect the WifiConfiguration
 * and enabled network the shadow records. Rescans are checked after a pull gesture, after the
 * activity's periodic poll and after connect or disconnect, waiting with real sleeps where needed.
 */
package com.fennenix.antiporn.noroot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennenix.antiporn.noroot.wifi.WifiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private WifiManager manager;
    private ShadowWifiManager wifi;
    private ActivityController<WifiActivity> controller;
    private ListView list;

    @Before
    public void setUp() {
        manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(manager);
        // Default results: an open network at -50 dBm and a WPA2 network at -80 dBm, shown as rows
        // 1 and 2.
        wifi.setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -80, 2437))));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Winds the activity down after every test that started one.
            controller.pause().stop().destroy();
        }
    }

    private WifiActivity start() {
        controller = Robolectric.buildActivity(WifiActivity.class).setup();
        list = controller.get().findViewById(R.id.freelook_listview);
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rowText(int position, int id) {
        ListAdapter adapter = list.getAdapter();
        // Inflates a fresh row view, with no view to recycle, and reads the text of the child with
        // the given id.
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    private void connectTo(String ssid, int networkId) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo reports SSIDs wrapped in double quotes, so the test wraps them the same way.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 1, 2, (byte) 200}));
        wifi.setConnectionInfo(info);
    }

    @Test
    public void listShowsScanResultsAfterTheHeader() {
        start();
        // Header plus two scan results.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Cafe", rowText(1, R.id.txt_id));
        // The expected text joins a strength word and the capabilities string of the -50 dBm open
        // network.
        assertEquals("强  [ESS]", rowText(1, R.id.txt_url));
        assertEquals("Home", rowText(2, R.id.txt_id));
    }

    @Test
    public void pullToRefreshRescans() throws Exception {
        start();
        // New results replace the old ones before the gesture, so only a rescan can show them.
        wifi.setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("Library", "00:00:00:00:00:03", "[ESS]", -60, 2412))));
        long now = SystemClock.uptimeMillis();
        // Down at the top, moves to y 30 and y 1500, then up: a long downward drag that should
        // trigger a refresh.
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 30, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 1500, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 1500, 0));
        // Checks up to 50 times at 100 ms, about 5 s, idling the main looper each time so any
        // result posted back is applied.
        for (int i = 0; i < 50 && list.getAdapter().getCount() != 2; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Library", rowText(1, R.id.txt_id));
    }

    @Test
    public void pollRescansEveryTenSeconds() throws Exception {
        start();
        // After emptying the results, waits just past ten seconds for the poll; a count of 1 means
        // only the header remains.
        wifi.setScanResults(new ArrayList<>());
        Thread.sleep(10500);
        idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void openNetworkConnectsAtOnce() {
        start();
        // Position 1 is Cafe, an open network, so the click adds and enables a configuration with
        // a quoted SSID without any dialog.
        list.performItemClick(null, 1, 0);
        int networkId = wifi.getLastEnabledNetwork().first;
        assertEquals("\"Cafe\"", wifi.getWifiConfiguration(networkId).SSID);
        assertTrue(wifi.isNetworkEnabled(networkId));
        assertEquals("连接成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void securedNetworkAsksForThePassword() {
        start();
        // Home is secured, so a password dialog opens with connect and show-password disabled
        // while the field is empty.
        list.performItemClick(null, 2, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView connect = dialog.findViewById(R.id.txt_btn_connect);
        CheckBox showPassword = dialog.findViewById(R.id.cbx_show_pass);
        assertEquals("Home", ((TextView) dialog.findViewById(R.id.txt_wifi_name)).getText().toString());
        assertFalse(connect.isEnabled());
        assertFalse(showPassword.isEnabled());

        ((EditText) dialog.findViewById(R.id.edt_password)).setText("secret1 ");
        assertTrue(connect.isEnabled());
        assertTrue(showPassword.isEnabled());
        showPassword.performClick();
        // Ticking show-password switches the field to visible password input.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) dialog.findViewById(R.id.edt_password)).getInputType());
        // Emptying scan results before connecting shows that the list is rescanned afterwards,
        // leaving only the header.
        wifi.setScanResults(new ArrayList<>());
        connect.performClick();
        idle();
        assertFalse(dialog.isShowing());
        int networkId = wifi.getLastEnabledNetwork().first;
        assertEquals("\"Home\"", wifi.getWifiConfiguration(networkId).SSID);
        assertEquals("\"secret1\"", wifi.getWifiConfiguration(networkId).preSharedKey);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void connectedNetworkShowsStatusAndDisconnects() throws Exception {
        // Adds and enables Home and reports it as the current connection, so clicking its row
        // opens the status dialog, not the password dialog.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        int networkId = manager.addNetwork(home);
        manager.enableNetwork(networkId, true);
        connectTo("Home", networkId);
        start();
        list.performItemClick(null, 2, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Home", ((TextView) dialog.findViewById(R.id.txt_wifi_name)).getText().toString());
        assertEquals("已连接", ((TextView) dialog.findViewById(R.id.txt_conn_status)).getText().toString());
        // The signal text comes from the -80 dBm level of the Home scan result, and the security
        // text is its capabilities string unchanged.
        assertEquals("一般", ((TextView) dialog.findViewById(R.id.txt_signal_strength)).getText().toString());
        assertEquals("[WPA2-PSK-CCMP][ESS]", ((TextView) dialog.findViewById(R.id.txt_security_level)).getText().toString());
        // The connection's address is shown in dotted form.
        assertEquals("10.1.2.200", ((TextView) dialog.findViewById(R.id.txt_ip_address)).getText().toString());

        wifi.setScanResults(new ArrayList<>());
        // Disconnecting disables the network, closes the dialog and rescans, leaving only the
        // header.
        dialog.findViewById(R.id.txt_btn_disconnect).performClick();
        assertFalse(wifi.isNetworkEnabled(networkId));
        assertFalse(dialog.isShowing());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void wepCapabilitiesGiveAWepKey() {
        // A [WEP] capability makes the dialog store the password, quoted, as wepKeys[0] and leave
        // preSharedKey null.
        wifi.setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("Old", "00:00:00:00:00:04", "[WEP][ESS]", -70, 2412))));
        start();
        list.performItemClick(null, 1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Old", ((TextView) dialog.findViewById(R.id.txt_wifi_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edt_password)).setText("abcde");
        dialog.findViewById(R.id.txt_btn_connect).performClick();
        int networkId = wifi.getLastEnabledNetwork().first;
        WifiConfiguration config = wifi.getWifiConfiguration(networkId);
        assertEquals("\"abcde\"", config.wepKeys[0]);
        assertNull(config.preSharedKey);
        assertTrue(wifi.isNetworkEnabled(networkId));
    }
}
