/*
 * Password prompt that checks input against an uppercase MD5 hex digest stored under "password" in
 * default shared preferences. It reports the outcome as a Message to whichever of Handler or
 * Handler.Callback the constructor received: 2 for cancel, 3 for a match with the stored hash, 4
 * for a rejection, and 5 for an online match that was then saved. An input starting with "+" that
 * fails the local check is sent, when a Handler exists, to a worker thread that compares it with
 * text fetched from a server. Cancelling interrupts that worker so it sends no result.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennenix.antiporn.noroot.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PasswordDialog extends Dialog implements View.OnClickListener, View.OnKeyListener, DialogInterface.OnCancelListener {
    public TextView messageView;
    public EditText passInput;
    public ProgressBar progressBar;
    private Context context;
    /**
     * Only one of callback and handler is set, depending on the constructor; the senders test
     * handler first.
     */
    private Handler.Callback callback;
    private Handler handler;

    /**
     * Thread for the online check, kept so that cancelling can interrupt it.
     */
    private Thread worker;

    public PasswordDialog(Context context, boolean set, final Handler.Callback callback) {
        super(context);
        // initView also sets the context field, which hideKeyboard and the preference helpers rely
        // on.
        initView(context, set);
        this.callback = callback;
    }
    public PasswordDialog(Context context, boolean set, final Handler handler) {
        super(context);
        initView(context, set);
        this.handler = handler;
    }

    private void sendCancel() {
        if(worker != null) {
            // The interrupt flag makes the worker skip its result message once its network call
            // returns.
            worker.interrupt();
        }
        Message msg = new Message();
        msg.what = 2;
        if(handler != null) {
            handler.sendMessage(msg);
        } else {
            callback.handleMessage(msg);
        }
    }

    private void hideKeyboard(View view) {
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // 以"+"开头的输入与服务器返回的动态密码比对，一致则保存为新密码
    private void verifyOnline(final String input) {
        progressBar.setVisibility(ProgressBar.VISIBLE);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://www.vendor.example/genpass/android.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Only connecting has a 3 second timeout; no read timeout is set on the body.
                    conn.setConnectTimeout(3000);
                    conn.connect();
                    String response = "";
                    // Any status other than 200 leaves the response empty, and an empty response
                    // never equals the 8-character derived value.
                    if (conn.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(conn.getInputStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            response += line;
                        }
                        reader.close();
                    }
                    conn.disconnect();
                    // Checked after the blocking request, so a cancel made during the request
                    // suppresses the result.
                    if (Thread.currentThread().isInterrupted()) return;
                    Message msg = new Message();
                    // The whole input, including its "+" prefix, is derived; on a match that same
                    // input becomes the stored password.
                    if(PasswordHasher.derivePassword(input).equals(response)) {
                        msg.what = 5;
                        savePassword(input);
                    } else {
                        msg.what = 4;
                    }
                    // Sends through handler directly, since submitPassword starts verifyOnline
                    // only when handler is non-null.
                    handler.sendMessage(msg);
                    return;
                } catch (MalformedURLException e2) {
                    e2.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A URL or network error reports a rejection, unless the dialog was cancelled.
                if (!Thread.currentThread().isInterrupted()) handler.sendEmptyMessage(4);
            }
        });
        worker.start();
    }
    private void submitPassword() {
        Message msg = new Message();
        String input = passInput.getText().toString();
        String newpass = PasswordHasher.md5Hex(input);
        // Compares digests, so the stored value must be the uppercase hex that savePassword
        // writes. With no password saved, the stored value is empty and no input can match.
        if(getStoredPassword().equals(newpass)) {
            msg.what = 3;
        } else {
            // safeSubstring returns "" for empty input instead of throwing, so empty input skips
            // the online path.
            if(handler != null && PasswordHasher.safeSubstring(input, 0, 1).equals("+")) {
                verifyOnline(input);
                return;
            }
            msg.what = 4;
        }
        if(handler != null) {
            handler.sendMessage(msg);
        } else {
            callback.handleMessage(msg);
        }
    }
    public String getStoredPassword() {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("password", "");
    }
    public void initView(Context context, boolean set) {
        this.context = context;
        LayoutInflater inflater = this.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.pass_dialog, null);
        messageView = (TextView) contentView.findViewById(R.id.pass_message);
        messageView.setText(set ? R.string.enternewpass : R.string.enterpass);
        Button confirm = (Button)contentView.findViewById(R.id.pass_ok);
        confirm.setOnClickListener(this);
        Button cancel = (Button)contentView.findViewById(R.id.pass_cancel);
        cancel.setOnClickListener(this);
        progressBar = (ProgressBar)contentView.findViewById(R.id.passdialog_progress);
        passInput = (EditText) contentView.findViewById(R.id.pass_input);
        passInput.setOnKeyListener(this);
        this.setTitle(set ? R.string.pass_titleset : R.string.pass_titleget);
        this.setOnCancelListener(this);
        this.setContentView(contentView);
        // Keeps the soft keyboard shown while the dialog is up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void savePassword(String pass) {
        Context context = this.context.getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        String newPass = PasswordHasher.md5Hex(pass);
        editor.putString("password", newPass);
        // commit writes synchronously, so the new hash is saved before the worker sends code 5.
        editor.commit();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        sendCancel();
    }
    @Override
    public void onClick(View v) {
        // The keyboard is hidden for either button before acting.
        hideKeyboard(passInput);
        if(v.getId() == R.id.pass_ok) {
            submitPassword();
        }
        if(v.getId() == R.id.pass_cancel) {
            sendCancel();
        }
    }
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter is consumed on both key down and key up but submits only on key down, so one
            // press submits once.
            if(event.getAction() == KeyEvent.ACTION_DOWN) submitPassword();
            return true;
        }
        return false;
    }
}
