/*
 * Shows a scan result's name, signal label and capabilities, a fixed connected label and the IP
 * address reported by WifiConnector, and offers a disconnect button. It is built like the connect
 * dialog: the public constructor goes through the private one, and onCreate fills views before
 * attaching listeners. Disconnect asks WifiConnector for the current network id, disables it,
 * closes the dialog and asks the callback to refresh at once.
 */
package app.wifi;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fennenix.antiporn.noroot.R;

public class WifiStatusDialog extends Dialog {

    private ScanResult scanResult;

    private Context context;
    private String ssid;
    private int level;
    private String capabilities;

    private TextView nameView;
    private TextView statusView;
    private TextView signalView;
    private TextView securityView;
    private TextView ipAddressView;
    private TextView cancelButton;
    private TextView disconnectButton;

    private WifiConnector helper;
    private ConnectCallback callback;

    public WifiStatusDialog(Context context, int theme,
                             ScanResult scanResult, ConnectCallback callback) {
        this(context, theme, scanResult.SSID, scanResult.level, scanResult.capabilities);
        this.scanResult = scanResult;
        this.helper = new WifiConnector(context);
        this.callback = callback;
    }

    private WifiStatusDialog(Context context, int theme, String ssid, int level, String capabilities) {
        super(context, theme);
        this.context = context;
        this.ssid = ssid;
        this.level = level;
        this.capabilities = capabilities;
        helper = new WifiConnector(context);
    }

    @Override
    public void show() {
        //设置窗口宽度为屏幕宽度的十分之九
        final WindowManager windowManager = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
        final Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        // Uses the same sizing as the connect dialog: nine tenths of the screen width and content
        // height, applied after super.show().
        super.show();
        //设置窗口高度为包裹内容
        getWindow().setLayout(screenSize.x * 9 / 10 , WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_view_status);
        setCanceledOnTouchOutside(false);
        initViews();
        bindListeners();
    }

    private void initViews() {
        nameView = (TextView)findViewById(R.id.txt_wifi_name);
        statusView = (TextView)findViewById(R.id.txt_conn_status);
        signalView = (TextView)findViewById(R.id.txt_signal_strength);
        securityView = (TextView)findViewById(R.id.txt_security_level);
        ipAddressView = (TextView)findViewById(R.id.txt_ip_address);
        cancelButton = (TextView)findViewById(R.id.txt_btn_cancel);
        disconnectButton = (TextView)findViewById(R.id.txt_btn_disconnect);

        nameView.setText(ssid);
        // The status text is a fixed label and is not read from the system.
        statusView.setText("已连接");
        signalView.setText(WifiConnector.signalLevelLabel(level));
        securityView.setText(capabilities);
        // The IP is read once, when the views are created. WifiConnector returns it as an int, and
        // intToIp turns that into display text.
        ipAddressView.setText(helper.intToIp(helper.getIpAddress()));
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("txtBtnCancel");
                dismiss();
            }
        });
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This acts on the network that WifiConnector reports as current at the moment of
                // the click, not on the network id of scanResult.
                int networkId = helper.getCurrentNetworkId();
                helper.disableNetwork(networkId);
                WifiStatusDialog.this.dismiss();
                // onRefresh is called straight after dismissing, unlike the connect dialog, which
                // calls onRefreshDelayed.
                callback.onRefresh();
            }
        });
    }
}
