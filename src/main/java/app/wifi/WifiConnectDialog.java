/*
 * Shows a password dialog for one scanned Wi-Fi network, then passes its SSID, the trimmed
 * password and a cipher guessed from its capabilities string to WifiConnector.connect. The public
 * constructor sends SSID, level and capabilities through the private one, then keeps the scan
 * result and callback. onCreate inflates the layout, then initViews fills the view fields, then
 * bindListeners attaches handlers that use those fields, so that order must hold. The connect and
 * show-password controls stay disabled until the password field has text. After a connect, the
 * dialog closes and the callback is asked to refresh.
 */
package app.wifi;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennenix.antiporn.noroot.R;

import java.util.List;

public class WifiConnectDialog extends Dialog {

    private ListView listView;
    private int position;
    private ScanResultAdapter adapter;
    private ScanResult scanResult;
    private List<ScanResult> scanResults;

    private Context context;
    private String ssid;
    private int level;
    private String capabilities;

    private TextView nameView;
    private TextView signalView;
    private TextView securityView;
    private EditText passwordInput;
    private CheckBox showPasswordBox;
    private TextView cancelButton;
    private TextView connectButton;
    private ConnectCallback callback;

    /**
     * scanResult must not be null: it is read in the delegating call before any field is set, and
     * again when connect is pressed.
     */
    public WifiConnectDialog(Context context, int theme,ListView listView, int position,
                             ScanResultAdapter adapter, ScanResult scanResult, List<ScanResult> scanResults, ConnectCallback callback) {
        this(context, theme, scanResult.SSID, scanResult.level, scanResult.capabilities);
        this.listView = listView;
        this.position = position;
        this.adapter = adapter;
        this.scanResult = scanResult;
        this.scanResults = scanResults;
        this.callback = callback;
    }

    private WifiConnectDialog(Context context, int theme, String ssid, int level, String capabilities) {
        super(context, theme);
        this.context = context;
        this.ssid = ssid;
        this.level = level;
        this.capabilities = capabilities;
    }

    @Override
    public void show() {
        //设置窗口宽度为屏幕宽度的十分之九
        final WindowManager windowManager = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
        final Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        // The window width is set only after super.show() has run. Multiplying before dividing
        // keeps integer math useful: a 1080 px wide screen gives 1080 * 9 / 10 = 972 px, while 9 /
        // 10 alone would be 0.
        super.show();
        //设置窗口高度为包裹内容
        getWindow().setLayout(screenSize.x * 9 / 10 , WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_view_conn);
        // Tapping outside does not close the dialog, so the cancel and connect buttons are the
        // on-screen ways to leave it.
        setCanceledOnTouchOutside(false);
        initViews();
        bindListeners();
    }

    private void initViews() {
        nameView = (TextView)findViewById(R.id.txt_wifi_name);
        signalView = (TextView)findViewById(R.id.txt_signal_strength);
        securityView = (TextView)findViewById(R.id.txt_security_level);
        passwordInput = (EditText)findViewById(R.id.edt_password);
        showPasswordBox = (CheckBox)findViewById(R.id.cbx_show_pass);
        cancelButton = (TextView)findViewById(R.id.txt_btn_cancel);
        connectButton = (TextView)findViewById(R.id.txt_btn_connect);

        nameView.setText(ssid);
        signalView.setText(WifiConnector.signalLevelLabel(level));
        securityView.setText(capabilities);
        // Connect stays disabled until at least one character is typed, and this also holds for a
        // network that will be classed as NOPASS.
        connectButton.setEnabled(false);
        showPasswordBox.setEnabled(false);
    }

    private void bindListeners() {
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace counts as text here, so "   " enables connect, but the trim at
                // connect time then sends an empty password.
                boolean enabled =  !TextUtils.isEmpty(s) ;
                connectButton.setEnabled(enabled);
                showPasswordBox.setEnabled(enabled);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                passwordInput.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                                          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                Editable etext = passwordInput.getText();
                // Moves the cursor back to the end of the text after the input type changes, so
                // typing continues after the last character.
                Selection.setSelection(etext, etext.length());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("txtBtnCancel");
                dismiss();
            }
        });
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper-casing makes the match ignore case, and WPA is tested first.
                // "[WPA2-PSK-CCMP][ESS]" gives WPA, "[WEP][ESS]" gives WEP, and "[ESS]" gives
                // NOPASS.
                WifiCipher wifiCipher = scanResult.capabilities.toUpperCase().contains("WPA") ? WifiCipher.WIFICIPHER_WPA :
                        (scanResult.capabilities.toUpperCase().contains("WEP") ? WifiCipher.WIFICIPHER_WEP : WifiCipher.WIFICIPHER_NOPASS);
                WifiConnector helper = new WifiConnector(context);
                if( WifiConnectDialog.this!= null ) {
                    // The dialog is dismissed before connect is called.
                    WifiConnectDialog.this.dismiss();
                }
                helper.connect(scanResult.SSID, passwordInput.getText().toString().trim(), wifiCipher);
                // The refresh request is made only after connect has returned.
                callback.onRefreshDelayed();
            }
        });
    }
}
