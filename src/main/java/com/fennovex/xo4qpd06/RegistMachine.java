/*
 * Gates use of the app behind a registration code that is tied to a device code. show picks a
 * machine code, either a random six-digit code saved in config or the first six hex digits of an
 * MD5 of the Android ID plus the build serial. It then checks any saved expiry and the saved
 * registration state, and calls showKami when a code must be entered. showKami lays a registration
 * screen over the activity. Its confirm button checks that the first six characters of the entered
 * code equal the first six hex digits of MD5(machine code + secret key), reads an optional hex day
 * count after them, and stores the result in config. The static fields pass the machine code, the
 * every-time flag and the overlay between show, showKami and hide.
 */
package com.fennovex.xo4qpd06;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.support.design.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennovex.xo4qpd06.urlhttp.AESUtil;
import com.fennovex.xo4qpd06.urlhttp.WebControl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * 类名称：RegistMachine
 * 描述：注册机式授权
 */
public class RegistMachine {

    /**
     * Decor view the overlay was added to, kept so hide can remove the overlay from it.
     */
    private static ViewGroup viewGroup;
    /**
     * Inflated registration screen; null means none is on screen, and showKami builds a new one
     * only while it is null.
     */
    private static ViewGroup viewCenter;
    /**
     * Machine code set by show and read by showKami when it shows the code and when it saves a
     * successful registration.
     */
    private static String machineCode = "";
    /**
     * Set by show: when true the screen appears on every launch and a fresh random ten-digit code
     * is shown instead of machineCode.
     */
    private static boolean isShowEveryTime;

    public static void show(final Activity context, String finalTitle, final String secretKey, String useRandomMC, final String isLong, final String finalLink, final String initBg, String showEveryTime) {
        // Flags arrive as strings and count as true only for "true" in any case; any other text is
        // false.
        isShowEveryTime = showEveryTime.toLowerCase().equals("true");
        if (useRandomMC.toLowerCase().equals("true")) {
            // The random code is kept under the config key "machineCode", so the same six digits
            // come back on later launches; "" means none has been saved yet.
            machineCode = WebControl.getConfig(context, "machineCode", "");
            if ("".equals(machineCode)) {
                machineCode = getRandomString(6);
                WebControl.setConfig(context, "machineCode", machineCode);
            }
        } else {
            // Device-derived code, recomputed on each call rather than read from config.
            machineCode = getUniqueId(context);
        }
        if (isShowEveryTime) {
            showKami(context, finalTitle, secretKey, isLong, finalLink, initBg);
        } else {
            //检查已保存的到期时间和注册状态
            if (!WebControl.getConfig(context, "final_date", "").equals("")) {
                // The stored text was written by Date.toString() in the confirm handler, and the
                // Date(String) constructor parses that form back.
                Date finalDate = new Date(WebControl.getConfig(context, "final_date", ""));
                // compareTo <= 0 treats the expiry moment itself as expired, so a code counts as
                // valid only while the current time is strictly earlier.
                if (finalDate.compareTo(new Date()) <= 0) {
                    final AlertDialog dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert).create();
                    dialog.setMessage("您的注册码已经过期，请重新输入新的注册码");
                    dialog.setTitle("提示信息");
                    dialog.setCancelable(false);
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showKami(context, finalTitle, secretKey, isLong, finalLink, initBg);
                        }
                    });
                    dialog.show();
                    // Returns so that the registration check below does not open a second screen
                    // on top of the expiry dialog.
                    return;
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                    Toast.makeText(context, "您的注册码将在" + sdf.format(finalDate) + "0点到期", Toast.LENGTH_LONG).show();
                }
            }
            // Registration counts only if "is_reg_ok" is "true" and the code saved under
            // "machinecode" (lowercase key, separate from the "machineCode" key above) equals the
            // current machine code. A changed device code therefore asks for a code again.
            if (!(WebControl.getConfig(context, "is_reg_ok", "").equals("true") && WebControl.getConfig(context, "machinecode", "").equals(machineCode))) {
                //弹出显示注册机
                showKami(context, finalTitle, secretKey, isLong, finalLink, initBg);
            }
        }

    }

    /**
     * 从注册码的日期部分提取天数：16进制转10进制，须能被23整除，结果除以23
     *
     * @param inputCode 注册码的日期部分
     * @return -1：解码失败
     */
    public static int hexDecode(String inputCode) {
        // -1 marks failure for both a non-hex string and a value that is not a multiple of 23. For
        // example "2E" is 46, and 46/23 gives 2 days, while "2F" is 47 and returns -1.
        int a = -1;
        try {
            a = Integer.parseInt(inputCode, 16);//将16进制数转为十进制
            if ((a % 23) != 0) {
                a = -1;
            } else {
                a = a / 23;
            }
        } catch (NumberFormatException ex) {
            a = -1;
        }
        return a;
    }

    /**
     * 生成随机字符串
     *
     * @param length 生成字符串的长度
     * @return 由1-9组成的随机字符串
     */
    public static String getRandomString(int length) {
        String str = "123456789";
        Random random = new Random();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // nextInt(9) gives 0..8, an index into the nine digits, so the result never contains 0
            // and each character is 1 to 9.
            int num = random.nextInt(9);
            buf.append(str.charAt(num));
        }
        return buf.toString();
    }

    /**
     * 根据注册码的日期部分计算到期日期
     *
     * @param inputCode 注册码的日期部分
     * @return 到期日期
     */
    public static Date getFinalDate(String inputCode) {
        Calendar date = Calendar.getInstance();
        String baseDate = "2019/12/1";
        // Date(String) parses the base date in the default time zone. The decoded day count is
        // then added, and a failed decode (-1) moves the date one day earlier than the base.
        date.setTime(new Date(baseDate));
        date.add(Calendar.DAY_OF_YEAR, hexDecode(inputCode));
        return date.getTime();
    }

    /**
     * 根据机器码和秘钥生成注册码
     *
     * @param code      机器码
     * @param secretKey 秘钥
     * @return 注册码，失败时为null
     */
    public static String getFingerPrint(String code, String secretKey) {
        String fingerprint = null;
        try {
            // Hashes the machine code directly followed by the secret key and keeps the first six
            // lowercase hex characters. Only these six are compared with the entered code, and the
            // comparison is case-sensitive.
            fingerprint = getMD5Hex(code + secretKey);
            fingerprint = fingerprint.substring(0, 6);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Stays null only if MD5 is unavailable.
        return fingerprint;
    }

    public static String getMD5Hex(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(input.getBytes());
        byte[] b = md.digest();
        String s = convertByteToHex(b);
        return s;
    }

    private static String convertByteToHex(byte[] byteData) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces a three-digit hex string, and dropping the first digit leaves
            // exactly two. For example byte 0x0A gives 266, then "10a", then "0a".
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    public static String getUniqueId(Context context) {
        // String concatenation turns a null ANDROID_ID into the text "null" rather than failing.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)  + Build.SERIAL;
        String temp = deviceId;
        try {
            return toMD5(deviceId).substring(0, 6);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; it returns the whole unhashed ID string, not a
        // six-character code.
        return temp;
    }

    private static String toMD5(String str) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("MD5").digest(str.getBytes());
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            String hx = Integer.toHexString(0xFF & hash[i]);
            // Pads single-digit bytes with a leading zero so each byte takes two hex characters,
            // as convertByteToHex does by another route.
            if (hx.length() < 2) hex.append(0);
            hex.append(hx);
        }
        return hex.toString();
    }

    private static boolean isLandscapeOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 显示注册机卡密登录界面
     *
     * @param context 当前Activity
     */
    public static void showKami(final Activity context, final String finalTitile, final String keyCode, final String isLongCode, final String finalLink, final String isFullScreen) {
        // Runs on the UI thread because it touches views, so callers such as the expiry dialog in
        // show can call it from any thread.
        context.runOnUiThread(new Runnable() {
            public void run() {
                // Guards against stacking a second screen when showKami is called again while one
                // is still attached; hide resets viewCenter so that a later call can build it
                // again.
                if (viewCenter == null) {
                    viewGroup = (ViewGroup) context.getWindow().getDecorView();
                    // Views are found by resource name through Common.getResourceId, so the layout
                    // and every id named here must exist under these names.
                    viewCenter = (ViewGroup) ViewGroup.inflate(context, Common.getResourceId(context, "R.layout.registcode_welcome"), null);
                    viewGroup.addView(viewCenter);
                    final Button link1 = viewCenter.findViewById(Common.getResourceId(context, "R.id.link1"));
                    Button link2 = viewCenter.findViewById(Common.getResourceId(context, "R.id.link2"));
                    Button link3 = viewCenter.findViewById(Common.getResourceId(context, "R.id.link3"));

                    ImageView btn_close = viewCenter.findViewById(Common.getResourceId(context, "R.id.btn_close"));
                    ImageView icon = viewCenter.findViewById(Common.getResourceId(context, "R.id.icon"));

                    TextView appname = viewCenter.findViewById(Common.getResourceId(context, "R.id.appname"));
                    TextView version = viewCenter.findViewById(Common.getResourceId(context, "R.id.version"));
                    TextView tv_info = viewCenter.findViewById(Common.getResourceId(context, "R.id.tv_info"));

                    final EditText tvMachineCode = viewCenter.findViewById(Common.getResourceId(context, "R.id.tvMachineCode"));
                    final EditText tvRegistCode = viewCenter.findViewById(Common.getResourceId(context, "R.id.tvRegistCode"));

                    FrameLayout divWindowBg = viewCenter.findViewById(Common.getResourceId(context, "R.id.divWindowBg"));
                    if (isFullScreen.toLowerCase().equals("true")) {
                        divWindowBg.setBackgroundColor(Color.parseColor("#888888"));
                    } else {
                        divWindowBg.setBackgroundColor(Color.parseColor("#99000000"));
                    }
                    // In every-time mode the field shows ten random digits, and the confirm
                    // handler hashes the field text, so the entered code must match the value
                    // shown on this screen.
                    tvMachineCode.setText(isShowEveryTime ? getRandomString(10) : machineCode);
                    tvMachineCode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager systemService = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Tapping the code field copies its current text, using that text both
                            // as the clip label and as the clip content.
                            systemService.setPrimaryClip(ClipData.newPlainText(tvMachineCode.getText(), tvMachineCode.getText()));
                            Toast.makeText(context, "机器码已经拷贝到剪切板", Toast.LENGTH_SHORT).show();

                        }
                    });
                    PackageManager pm = context.getPackageManager();
                    try {
                        // Every step in this block sits in one try, so a failed package lookup
                        // leaves the icon, version and name fields as the layout set them, with no
                        // message.
                        tv_info.setVisibility("".equals(finalTitile) ? View.GONE : View.VISIBLE);
                        link2.setVisibility("".equals(finalLink) ? View.GONE : View.VISIBLE);
                        tv_info.setText(finalTitile);
                        // In landscape the info text is hidden even when a title is given.
                        if (isLandscapeOrientation(context)) {
                            tv_info.setVisibility(View.GONE);
                        }
                        ApplicationInfo applicationInfo = null;
                        applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        icon.setImageDrawable(applicationInfo.loadIcon(pm));
                        PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                        version.setText("版本名称：" + info.versionName + "(版本号：" + info.versionCode + ")");
                        appname.setText("应用名称：" + info.applicationInfo.loadLabel(pm).toString());
                    } catch (Exception e) {
                    }

                    btn_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing the screen ends the process instead of dismissing the
                            // overlay.
                            System.exit(0);
                        }
                    });
                    link1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String registCode = tvRegistCode.getText().toString().trim();
                            if (isLongCode.toLowerCase().equals("true")) {
                                // Builds a 16-character key from the secret key: it pads with
                                // zeros, keeps the first eight characters and repeats them. For
                                // example "abc" gives "abc00000abc00000".
                                String rm5key = (keyCode + "00000000000").substring(0, 8);
                                rm5key += rm5key;
                                registCode = AESUtil.decodeECB(registCode, rm5key);
                            }
                            String registCode1 = "";
                            String msg = "";
                            // The first six characters are the code, and anything after them is
                            // the hex day count. For example "a1b2c32E" splits into code "a1b2c3"
                            // and "2E", which is 2 days past the base date.
                            if (registCode.length() > 6) {
                                String date1 = registCode.substring(6);
                                Date finalDate = getFinalDate(date1);
                                registCode1 = registCode.substring(0, 6);
                                //判断是否过期
                                if (finalDate.compareTo(new Date()) <= 0) {
                                    final AlertDialog dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert).create();
                                    dialog.setMessage("注册码校验失败，请重新输入注册码");
                                    dialog.setTitle("提示信息");
                                    dialog.setCancelable(false);
                                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.exit(0);
                                        }
                                    });
                                    dialog.show();
                                    return;
                                }
                                // The expiry is saved before the fingerprint is checked, so it is
                                // stored even when the code then fails to match.
                                WebControl.setConfig(context, "final_date", finalDate.toString());
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                                msg = "注册码校验成功，您的注册码将在" + sdf.format(finalDate) + "0点到期";
                            } else {
                                // A code of six characters or fewer has no date part, so it is
                                // compared in full and a match means no expiry.
                                registCode1 = registCode;
                                msg = "注册码校验成功，您可以无限制使用本软件了";
                            }

                            String code = getFingerPrint(tvMachineCode.getText().toString(), keyCode);
                            if (code.equals(registCode1)) {
                                WebControl.setConfig(context, "is_reg_ok", "true");
                                // The value saved is machineCode, not the field text, so in
                                // every-time mode the saved code can differ from the one shown.
                                WebControl.setConfig(context, "machinecode", machineCode);
                                final AlertDialog dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert).create();
                                dialog.setMessage(msg);
                                dialog.setTitle("提示信息");
                                dialog.setCancelable(false);
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // hide is called first so the screen is removed before the
                                        // dialog closes.
                                        hide();
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();
                            } else {
                                final AlertDialog dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert).create();
                                dialog.setMessage("注册码校验失败，请重新输入注册码");
                                dialog.setTitle("提示信息");
                                dialog.setCancelable(false);
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A wrong code exits the process rather than letting the
                                        // user try again.
                                        System.exit(0);
                                    }
                                });
                                dialog.show();
                            }

                        }
                    });
                    link2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the configured link; the button is hidden when the link is
                            // empty.
                            Common.openUrl(context, finalLink);
                        }
                    });
                    link3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.exit(0);
                        }
                    });
                }
            }
        });
    }

    private static void hide() {
        // Removing the view and clearing viewCenter lets a later showKami inflate a new screen;
        // when nothing is attached this does nothing.
        if (viewGroup != null && viewCenter != null) {
            viewGroup.removeView(viewCenter);
            viewCenter = null;
        }
    }
}
