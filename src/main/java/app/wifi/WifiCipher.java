/*
 * Security kinds passed to WifiConnector.connect; the connect dialog picks WPA, WEP or NOPASS.
 */
package app.wifi;

public enum WifiCipher {
    WIFICIPHER_WEP,
    WIFICIPHER_WPA,
    WIFICIPHER_NOPASS,
    WifiCipherType,
    WIFICIPHER_INVALID
}
