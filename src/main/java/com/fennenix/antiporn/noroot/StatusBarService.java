/*
 * A Timer polls twice a second for the foreground package and compares it against exempt names and
 * allowedApps. onStartCommand calls startMonitoring, which creates the Timer once and only when
 * AppSettings.monitoringEnabled is set. onCreate loads allowedApps under the same setting. The
 * static fields paused, suppressed, foregroundPackage and allowedApps are shared with
 * MyBroadcastReceiver, which reads the package, toggles pause and can reload the list. Detection
 * uses usage events, then usage stats, on API 21+ with permission, or the top running task below
 * API 21.
 */
package com.fennenix.antiporn.noroot;

import app.core.AppSettings;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import app.applist.AppItem;
import app.applist.ParentalDbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Every 500 ms it finds the foreground package. Unless that package is exempt or listed in
 * allowedApps, it optionally locks the screen and brings up MainActivity.
 */
public class StatusBarService extends Service {

    /**
     * Read on each tick and matched by getLabel against the package name. MyBroadcastReceiver
     * replaces it on the UPDATEAPPS broadcast.
     */
    public static ArrayList<AppItem> allowedApps;

    private static final Pattern SLASH = Pattern.compile("/");

    /**
     * Empty until the first detection. MyBroadcastReceiver compares it with its own package on the
     * recent-apps key.
     */
    public static String foregroundPackage = "";

    /**
     * When paused is true, the timer skips detection and blocking, and lockScreen and
     * launchMainActivity return early. suppressed is reset whenever setPaused(false) runs.
     */
    public static boolean paused, suppressed;

    private Timer timer;
    /**
     * Incremented on each tick and wrapped back to 0, as shown below.
     */
    protected int tickCount = 0;


    private String getLastUsedPackage() {

        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usm = (UsageStatsManager)this.getSystemService(Context.USAGE_STATS_SERVICE);
                long timeNow = System.currentTimeMillis();
                // Queries daily buckets covering the last 1,000,000 ms, about 16.7 minutes.
                List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, timeNow - 1000 * 1000, timeNow);

                if (appList != null) {
                    SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : appList) {
                        // Keyed by last-used time, so lastKey gives the most recently used
                        // package. Entries with equal times overwrite each other.
                        mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (mySortedMap != null && !mySortedMap.isEmpty()) {
                        return mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    }
                }
            }
        }
        // Returns an empty string below API 21 or when no stats come back.
        return "";
    }

    private String getTopActivityPackage(){
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // get Info about the currently running task - The tack on the top of the stack (Foreground)
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(1);
        // Index 0 of getRunningTasks(1) is the task on top of the stack.
        ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfoList.get(0);
        return runningTaskInfo.topActivity.getPackageName();
    }

    private void launchMainActivity(Context context, int tryCount){
        if(paused) return;

        ComponentName cn;
        // Targets MainActivity by explicit component. NEW_TASK is needed because a Service has no
        // activity task to start into.
        cn = new ComponentName("com.fennenix.antiporn.noroot",
                "com.fennenix.antiporn.noroot.MainActivity");
        Intent myIntent = new Intent();
        myIntent.setComponent(cn);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(myIntent);
    }

    public static boolean hasUsageStatsPermission()
    {
        Context context = MyApplication.getAppContext();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Below API 21 the mode is -1, which never equals MODE_ALLOWED, so the method returns
        // false there.
        int mode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName()) :
                -1;
        return mode == AppOpsManager.MODE_ALLOWED;
    }


    /** Get recent event package*/
    private String getRecentEventPackage() {
        String currentApp = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            long time = System.currentTimeMillis();
            UsageStatsManager usm = (UsageStatsManager) this.getSystemService(
                    Context.USAGE_STATS_SERVICE);
            UsageEvents.Event event = new UsageEvents.Event();
            // Scans events from the last 100,000 ms (100 s). Each MOVE_TO_FOREGROUND overwrites
            // currentApp, so the latest one wins.
            UsageEvents usageEvents = usm.queryEvents(time - 1000 * 100, time);
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    currentApp = event.getPackageName();
                }
            }
            if (!TextUtils.isEmpty(currentApp)) {
                return currentApp;
            }
        }
        // Empty string when no foreground event was found or the API is below 21.
        return "";
    }

    private void startMonitoring(){

        if(!AppSettings.monitoringEnabled) return;

        // The guard keeps repeated onStartCommand calls from creating more timers.
        if(timer == null){

            timer = new Timer();
            // Runs immediately (delay 0), then every 500 ms on the Timer's own background thread.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    boolean isStarted = false;

                    // Wraps at ten million ticks, about 58 days at 500 ms each, to keep the
                    // counter bounded.
                    if(++tickCount >= 10000000) tickCount = 0;

                    // If not the default home launcher, launch the home screen
                    if(!AppSettings.ignoreDefaultHome && !MainActivity.isDefaultHome()){
                            // This check runs before the paused return, so the home-screen launch
                            // still happens while paused.
                            MainActivity.launchHomeScreen(MyApplication.getAppContext());
                    }

                    //While paused, don't do anything further
                    if(paused) return;

                    //RecentEvent package detection
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Without usage-stats permission on API 21+, foregroundPackage keeps its
                        // previous value.
                        if(hasUsageStatsPermission()) {
                            // Events are checked first. When none in the last 100 s is a
                            // foreground move, the result is "" and usage stats supply the package
                            // instead.
                            foregroundPackage = getRecentEventPackage();
                            if (foregroundPackage.equals(""))
                                foregroundPackage = getLastUsedPackage();
                        }
                    }
                    else{
                        //TopActivity package detection
                        foregroundPackage = getTopActivityPackage();
                    }
                    // Runs every tick while not paused, independent of the foreground package
                    // check.
                    if (AppSettings.lockOnUsb && hasUsbDrive())
                        lockScreen();
                    //Unless the package is exempt, look it up in the app list
                    if(!foregroundPackage.trim().isEmpty() && !foregroundPackage.contains("android.internal.app")
                            && !foregroundPackage.equals("com.android.packageinstaller") && !foregroundPackage.equals("android")
                            && !foregroundPackage.contains("fennenix") && !foregroundPackage.equals("com.android.documentsui")
                            && !foregroundPackage.equals("org.codeaurora.snapcam") && !foregroundPackage.contains("contacts") &&
                            !foregroundPackage.contains("incallui") && !foregroundPackage.equals("com.android.mms")
                            && !foregroundPackage.contains("appmarket") && !foregroundPackage.contains("gallery")
                            && !foregroundPackage.contains("coauthservice"))                     {
                        // Exempt or empty packages skip the lookup. For the rest, isStarted
                        // becomes true only if an allowedApps label equals the package exactly.
                        isStarted=false;
                        for (final AppItem entry : allowedApps){
                            //If running package found in the list, leave it alone
                            if(foregroundPackage.equals(entry.getLabel())){
                                isStarted = true;
                                break;
                            }
                        }
                    } else isStarted=true;

                    //If package not found in the list, optionally lock the screen and bring up the main activity
                    if (!isStarted) {
                        // An unlisted package causes a screen lock if lockWhenBlocked is set, and
                        // always a MainActivity launch. Both are skipped while paused.
                        if (AppSettings.lockWhenBlocked) lockScreen();
                            launchMainActivity(null, 50);

                    }
                }
            }, 0, 500);

        }
    }

    public static void setPaused(boolean pause){

        // Unpausing also resets suppressed, so MyBroadcastReceiver's clearStatusBarFlag unpauses
        // only once per suppression.
        if (!pause) StatusBarService.suppressed = false;
        StatusBarService.paused = pause;
    }

    public boolean hasUsbDrive(){
        File f = new File("/storage/usbotg/usbotg-sda1");
        // The fixed path must both exist and be executable for a USB drive to count as present.
        return f.exists() && f.canExecute();
    }

    /** Locks the Screen unless the Service is paused */
    public void lockScreen() {
        if(StatusBarService.paused) return;

        ComponentName admin = new ComponentName(this, AdminManageReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        // lockNow only runs when AdminManageReceiver is an active device admin; otherwise nothing
        // happens.
        if (dpm.isAdminActive(admin))
            dpm.lockNow();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. The service runs only through start calls.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // With monitoring off, allowedApps is not loaded and startMonitoring returns at once.
        if(!AppSettings.monitoringEnabled) return;

        // Loaded once here. Each timer tick then iterates this list.
        allowedApps = new ParentalDbHelper(this).getAllApps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // timer stays null when monitoring was disabled, hence the check. Cancelling stops further
        // ticks.
        if(timer != null) timer.cancel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request calls startMonitoring, but the timer guard keeps it to a single
        // timer.
        startMonitoring();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

}
