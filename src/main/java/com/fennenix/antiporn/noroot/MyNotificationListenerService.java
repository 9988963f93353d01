/*
 * Runs as a notification listener that, on API 26 and later, snoozes notifications posted by the
 * "android" and "com.android.settings" packages, and keeps StatusBarService running. On connect it
 * snoozes matching notifications already showing, then calls ensureStatusBarService. If
 * StatusBarService is absent from the running services and no overlay exists yet, that method adds
 * a tiny transparent overlay window and starts the service, as a foreground service from API 26.
 * onDestroy removes the overlay if one was added.
 */
package com.fennenix.antiporn.noroot;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

public class MyNotificationListenerService extends NotificationListenerService {

    private View overlayView;


    private void addOverlayView() {
        // The null check means the overlay is added at most once per service instance.
        if (overlayView == null) {
            Context context = getApplicationContext();
            WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // TYPE_APPLICATION_OVERLAY needs API 26 or later and the draw-over-other-apps
            // permission; older versions take TYPE_PHONE.
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            params.gravity = Gravity.TOP;
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // A 5x5 transparent window is effectively invisible. NOT_FOCUSABLE and NOT_TOUCH_MODAL
            // let key input and outside touches reach other windows.
            params.width = 5;
            params.height = 5;
            params.format = PixelFormat.TRANSPARENT;


            overlayView = new View(this);

            windowManager.addView(overlayView, params);
        }
    }

    private boolean isServiceRunning(String serviceClassName){
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for all running services rather than a capped number.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (services.size() <= 0) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            // Matches on the fully qualified class name, as passed from
            // StatusBarService.class.getName().
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void ensureStatusBarService()
    {
        if (isServiceRunning( StatusBarService.class.getName())) return;
        //If Service not started
        if (overlayView == null) {
            addOverlayView();
            // From API 26, starting the service from here uses startForegroundService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(this, StatusBarService.class);
                startForegroundService(serviceIntent);
            }
            else {
                startService(new Intent(this, StatusBarService.class));
            }
        }
    }

    @Override
    public void onListenerConnected() {

        // Only operate these on Oreo and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            StatusBarNotification[] notifications = getActiveNotifications();
            for (StatusBarNotification notification : notifications)
                if (notification.getPackageName().equals("android") || notification.getPackageName().equals("com.android.settings")) {
                    // 3000000 ms is a 50-minute snooze for each matching notification already
                    // showing.
                    snoozeNotification(notification.getKey(), 3000000);
                }
        }

        ensureStatusBarService();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Only operate this code on Oreo and above
        // Snooze notifications from the system and the settings app
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The same two packages as on connect; each new matching notification is snoozed for
            // 50 minutes.
            if (sbn.getPackageName().equals("android") || sbn.getPackageName().equals("com.android.settings")) {
                snoozeNotification(sbn.getKey(), 3000000);
            }

        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    @Override
    public void onDestroy() {
        // Only removes a view that addOverlayView actually added.
        if (overlayView != null) {
            ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
        }
        super.onDestroy();
    }
}
