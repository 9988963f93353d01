/*
 * Wraps one WifiManager for scanning, reading the current connection, and adding and enabling
 * network configurations. scan() only starts a scan, so getScanResults returns whatever the system
 * last collected. connect builds a WifiConfiguration for an open, WPA or WEP network and reports
 * success only if the system both stored and enabled it.
 */
package app.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Scans, connects and disconnects through WifiManager for the Wi-Fi screen and its dialogs.
 */
public class WifiConnector {

    private WifiManager wifiManager;

    public WifiConnector(Context context) {
        // The application context is used so the connector holds no reference to the calling
        // activity.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void scan() {
        wifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    // 当前连接的SSID带引号，比较前去掉
    public boolean isConnectedTo(ScanResult scanResult) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getSSID() != null
                && info.getSSID().replace("\"", "").equals(scanResult.SSID);
    }

    public boolean connectToScanResult(ScanResult scanResult) {
        // Connects as an open network with an empty password, whatever the scan result's
        // capabilities say.
        return connect(scanResult.SSID, "", WifiCipher.WIFICIPHER_NOPASS);
    }

    public boolean connect(String ssid, String password, WifiCipher cipher) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and text keys wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        if (cipher == WifiCipher.WIFICIPHER_WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (cipher == WifiCipher.WIFICIPHER_WEP) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // WEP uses key slot 0 with shared-key authentication.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wifiManager.addNetwork(config);
        // addNetwork returns -1 on failure, and the short circuit then skips enableNetwork; true
        // as the second argument disables the other configured networks so this one is tried.
        return networkId != -1 && wifiManager.enableNetwork(networkId, true);
    }

    public int getIpAddress() {
        return wifiManager.getConnectionInfo().getIpAddress();
    }

    // WifiInfo的IP为小端序：最低字节是第一段
    public String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    public int getCurrentNetworkId() {
        return wifiManager.getConnectionInfo().getNetworkId();
    }

    public void disableNetwork(int networkId) {
        wifiManager.disableNetwork(networkId);
    }

    // 四档信号：-55 dBm以上强，-70以上较强，-85以上一般，其余弱
    public static String signalLevelLabel(int rssi) {
        // The bounds are inclusive: -55 is 强 and -56 is 较强; -85 is 一般 and -86 is 弱.
        if (rssi >= -55) {
            return "强";
        } else if (rssi >= -70) {
            return "较强";
        } else if (rssi >= -85) {
            return "一般";
        }
        return "弱";
    }
}
