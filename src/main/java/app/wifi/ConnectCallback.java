package app.wifi;

/**
 * How the Wi-Fi dialogs ask the list to rescan and redraw: after connecting the network needs a
 * moment to come up, after disconnecting it does not.
 */
public interface ConnectCallback {
    void onRefresh();

    void onRefreshDelayed();
}
