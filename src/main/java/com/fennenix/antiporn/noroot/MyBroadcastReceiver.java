package com.fennenix.antiporn.noroot;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.applist.ParentalDbHelper;

import java.util.List;

/** Brings the app back to front on system dialogs, home or recent apps keys, mounted media and USB connections */
public class MyBroadcastReceiver extends BroadcastReceiver {

    /**
     * Key and values of the "reason" extra sent with ACTION_CLOSE_SYSTEM_DIALOGS.
     */
    String extraReason = "reason";
    String homeKey = "homekey";
    String recentAppsKey = "recentapps";
    String globalActionsKey = "globalactions";

    /** Brings the app to the top of the Activity Task Stack */
    private void bringAppToFront(Context context, int tryCount){
        // While paused, nothing is brought forward.
        if(StatusBarService.paused) return;

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // Get the list of running tasks from the ActivityManager
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(20);
         //cycle through all running tasks
        for (ActivityManager.RunningTaskInfo task : tasks) {
            //if tasks exits, which Activity is root activity
            if (task.baseActivity.getPackageName().equals(context.getPackageName())) {
                // Only the first 20 running tasks are checked. The first task whose root activity
                // belongs to this package is moved forward, with home placed behind it.
                am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                break;
            }
        }
    }

    /** Locks the Screen unless the Service is paused */
    public void lockScreen(Context context){
        if(StatusBarService.paused) return;

        ComponentName admin = new ComponentName(context, AdminManageReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        // lockNow is called only while AdminManageReceiver is an active device admin.
        if(dpm.isAdminActive(admin))
            dpm.lockNow();
    }

    /** Unpauses the service if the suppressed flag is set */
    public void clearStatusBarFlag(){
        // This unpauses only when suppressed is set, and setPaused(false) also clears suppressed.
        if(StatusBarService.suppressed) StatusBarService.setPaused(false);
    }

    @Override
    public void onReceive( final Context context, Intent intent ) {
        String action = intent.getAction();
        //On the GOHOME broadcast, bring the app back to front
        if(action.equals("com.fennenix.antiporn.noroot.GOHOME"))
            bringAppToFront(context, 50);

        String reason; // Get the reason for closing the dialog
        // Close dialogs and notification window
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            reason = intent.getStringExtra(extraReason);
        //When home key, recent apps or global actions are used, bring our application to the top

        if (!TextUtils.equals(reason, globalActionsKey)){
                if (TextUtils.equals(reason, homeKey)){
                        clearStatusBarFlag();
                        bringAppToFront(context, 50);
                        }
                    else if (TextUtils.equals(reason, recentAppsKey)) {
                        clearStatusBarFlag();
                        // foregroundPackage is the value last written by StatusBarService's timer.
                        if(StatusBarService.foregroundPackage.equals(context.getPackageName()))
                        lockScreen(context);
                        bringAppToFront(context, 50);
                    }
            } else bringAppToFront(context, 50);

        }

        //If external device was added, bring our app to the front
        if((intent.getAction()).equals(Intent.ACTION_MEDIA_MOUNTED))
            bringAppToFront(context, 50);

        // Reloads the static list the service's timer reads, so the next tick uses the new apps.
        if((intent.getAction()).equals("com.fennenix.antiporn.noroot.UPDATEAPPS"))
            StatusBarService.allowedApps=new ParentalDbHelper(context).getAllApps();

        //Bring our app to the front when USB is connected
        if (intent.getAction().equals("android.hardware.usb.action.USB_STATE")
                && intent.getExtras().getBoolean("connected"))
            bringAppToFront(context, 50);

    }

}
