/*
 * Exercises the launcher's monitoring under Robolectric: the timer-driven StatusBarService that
 * reacts to the foreground app, the broadcast receivers that bring the launcher's task forward or
 * lock the screen, the notification listener, and MainActivity's permission prompts. Two shadows
 * record calls Robolectric would otherwise drop, moved task ids and snoozed notification keys, in
 * static lists that setUp clears. setUp also resets the service's static pause and foreground
 * state. Tests that start the service depend on its own Timer thread, so they poll for started
 * activities with real sleeps, and stopTimer cancels that timer by reflection after each test.
 */
package com.fennenix.antiporn.noroot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import app.applist.AppItem;
import app.applist.ParentalDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MonitoringTest.TaskMovingActivityManager.class, MonitoringTest.SnoozingListener.class})
public class MonitoringTest {
    /** Records the tasks moved to the front, which Robolectric's task manager drops. */
    @Implements(ActivityManager.class)
    public static class TaskMovingActivityManager extends ShadowActivityManager {
        /**
         * Static so tests can read it without reaching the shadow instance; it outlives each test,
         * which is why setUp clears it.
         */
        static List<Integer> moved = new ArrayList<>();

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            // Only records the id and reorders nothing, so each receiver call shows up as exactly
            // one entry.
            moved.add(taskId);
        }
    }

    /** Records the notifications snoozed, which an unbound listener drops. */
    @Implements(NotificationListenerService.class)
    public static class SnoozingListener extends ShadowNotificationListenerService {
        /**
         * Static and cleared in setUp for the same reason as moved.
         */
        static List<String> snoozed = new ArrayList<>();

        @Implementation
        protected void snoozeNotification(String key, long durationMs) {
            // Records the key alone, so a test can compare snoozed keys with those returned by
            // addActiveNotification.
            snoozed.add(key);
        }
    }

    // Id given to the launcher's own task in setTasks; entries equal to it in moved show that the
    // launcher, not the other task, was brought forward.
    private static final int OUR_TASK = 5;
    private Application app;
    private StatusBarService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TaskMovingActivityManager.moved.clear();
        SnoozingListener.snoozed.clear();
        // The service keeps pause and foreground state in statics that survive between tests, so
        // each test starts unpaused with no foreground package.
        StatusBarService.setPaused(false);
        StatusBarService.foregroundPackage = "";
        // Stores FirstRun as false in the share preferences before any activity or service of the
        // test reads them.
        app.getSharedPreferences("share", 0).edit().putBoolean("FirstRun", false).commit();
    }

    @After
    public void stopTimer() throws Exception {
        if (service != null) {
            // The timer field is private, so it is read by reflection; a Timer that is not
            // cancelled keeps its thread alive and could fire into later tests.
            Field timer = StatusBarService.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ((Timer) timer.get(service)).cancel();
        }
    }

    private static void idle() {
        // Runs whatever is queued on the main looper, such as broadcast deliveries and posted
        // callbacks, so effects are visible before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Grants this app's uid usage-stats access, which the service's foreground checks in these
        // tests rely on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    private ComponentName admin() {
        return new ComponentName(app, AdminManageReceiver.class);
    }

    private void activateAdmin() {
        // Makes AdminManageReceiver an active device admin; the tests that assert locked() call
        // this first.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin());
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    private void foreground(String pkg) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Adds a MOVE_TO_FOREGROUND event stamped now, so the service's next check sees pkg as the
        // foreground app.
        shadowOf(usage).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    private void startMonitoring() {
        // Creates the service and delivers a start command with flags 0 and start id 1, which
        // starts the timer that stopTimer later cancels.
        service = Robolectric.buildService(StatusBarService.class).create().startCommand(0, 1).get();
    }

    /** Waits up to the given time for an activity the service starts. */
    private Intent startedWithin(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent started;
        // Checks every 50 ms until an activity is recorded or the deadline passes, returning null
        // on timeout; with 1200 ms that is about 24 checks, and tests use the null to assert that
        // nothing started.
        while ((started = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return started;
    }

    @Test
    public void blockedForegroundAppBringsLauncherBackAndLocks() throws Exception {
        // With usage access and admin granted, a foreground app missing from the allowed list
        // should make the service start MainActivity in a new task, record the package and lock
        // the screen within three seconds.
        grantUsageAccess();
        activateAdmin();
        foreground("com.example.game");
        startMonitoring();
        Intent started = startedWithin(3000);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("com.example.game", StatusBarService.foregroundPackage);
        assertTrue(locked());

        // The short sleep lets any tick already running finish; after clearing recorded starts,
        // nothing new may start within 1.2 s of destroying the service.
        service.onDestroy();
        Thread.sleep(100);
        shadowOf(app).clearNextStartedActivities();
        assertNull(startedWithin(1200));
    }

    @Test
    public void allowedExemptOrPausedAppsAreLeftAlone() throws Exception {
        // Installing calc and storing it in the parental database puts it on the allowed list, so
        // its being in the foreground starts nothing.
        LauncherTest.installApp("com.example.calc", "Calc", Intent.CATEGORY_LAUNCHER);
        AppItem calc = new AppItem(app, app.getPackageManager().getApplicationInfo("com.example.calc", 0));
        new ParentalDbHelper(app).insertApp(calc);
        grantUsageAccess();
        foreground("com.example.calc");
        startMonitoring();
        assertNull(startedWithin(1200));

        // Contacts is not in the database, yet it too starts nothing.
        foreground("com.android.contacts");
        assertNull(startedWithin(1200));

        // While paused even an unlisted app is ignored; unpausing lets a later check catch the
        // game, which is still the latest foreground event.
        StatusBarService.setPaused(true);
        foreground("com.example.game");
        assertNull(startedWithin(1200));
        StatusBarService.setPaused(false);
        assertNotNull(startedWithin(3000));
    }

    @Test
    public void anotherDefaultHomeIsSentToTheHomeChooser() throws Exception {
        // Registers another home activity with a priority 1 preferred HOME filter, so
        // isDefaultHome reports false before monitoring starts.
        LauncherTest.installApp("com.other.home", "Home", Intent.CATEGORY_HOME);
        ComponentName otherHome = new ComponentName("com.other.home", "com.other.home.Main");
        IntentFilter preferred = new IntentFilter(Intent.ACTION_MAIN);
        preferred.addCategory(Intent.CATEGORY_HOME);
        preferred.addCategory(Intent.CATEGORY_DEFAULT);
        preferred.setPriority(1);
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(otherHome);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(otherHome, preferred);
        assertFalse(MainActivity.isDefaultHome());
        startMonitoring();
        // The service is expected to start a HOME intent and to leave FakeLauncherActivity in its
        // default enabled state.
        Intent home = startedWithin(3000);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, FakeLauncherActivity.class)));
    }

    private void setTasks() {
        // One foreign task with id 2 and the launcher's own task with OUR_TASK; receivers must
        // choose the task whose base activity is MainActivity.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.id = 2;
        other.baseActivity = new ComponentName("com.example.game", "com.example.game.Main");
        ActivityManager.RunningTaskInfo ours = new ActivityManager.RunningTaskInfo();
        ours.id = OUR_TASK;
        ours.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(other, ours));
    }

    private void broadcast(Intent intent) {
        // Idling right after sending makes delivery effectively synchronous for the assertions
        // that follow.
        app.sendBroadcast(intent);
        idle();
    }

    private Intent ours(String action) {
        // Limiting the intent to this package reaches the app's own receivers for both custom and
        // system actions.
        return new Intent(action).setPackage(app.getPackageName());
    }

    private Intent systemDialogs(String reason) {
        // The reason extra tells the receiver whether home, recents or the power menu closed the
        // dialogs.
        return new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason);
    }

    @Test
    public void systemKeysAndDevicesBringTheLauncherToFront() {
        setTasks();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Six triggers follow: the GOHOME action, the home key, recents, global actions, a media
        // mount and a USB connect, each expected to move OUR_TASK once without locking.
        broadcast(ours("com.fennenix.antiporn.noroot.GOHOME"));
        broadcast(systemDialogs("homekey"));
        broadcast(systemDialogs("recentapps"));
        broadcast(systemDialogs("globalactions"));
        // Robolectric registers manifest receivers by action alone, so the mount comes without its file: path
        broadcast(ours(Intent.ACTION_MEDIA_MOUNTED));
        broadcast(ours("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        assertEquals(Arrays.asList(OUR_TASK, OUR_TASK, OUR_TASK, OUR_TASK, OUR_TASK, OUR_TASK), TaskMovingActivityManager.moved);
        assertFalse(locked());

        // A USB disconnect must add no seventh move.
        broadcast(ours("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        assertEquals(6, TaskMovingActivityManager.moved.size());
    }

    @Test
    public void recentAppsOverTheLauncherLocks() {
        setTasks();
        activateAdmin();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With the launcher itself reported as foreground, a recents press is expected to lock the
        // screen.
        StatusBarService.foregroundPackage = app.getPackageName();
        broadcast(systemDialogs("recentapps"));
        assertTrue(locked());
    }

    @Test
    public void pausedMovesNothingUntilHomeClearsASuppressedPause() {
        setTasks();
        Robolectric.buildActivity(MainActivity.class).setup();
        // While paused neither GOHOME nor the home key moves any task.
        StatusBarService.setPaused(true);
        broadcast(ours("com.fennenix.antiporn.noroot.GOHOME"));
        broadcast(systemDialogs("homekey"));
        assertTrue(TaskMovingActivityManager.moved.isEmpty());

        // Once suppressed is set, a home key clears the pause and moves the launcher's task
        // exactly once.
        StatusBarService.suppressed = true;
        broadcast(systemDialogs("homekey"));
        assertFalse(StatusBarService.paused);
        assertEquals(Arrays.asList(OUR_TASK), TaskMovingActivityManager.moved);
    }

    @Test
    public void updateAppsReloadsTheAllowedList() throws Exception {
        // Starting from an empty list means a size of 1 afterwards can only come from the
        // UPDATEAPPS broadcast reloading the database.
        StatusBarService.allowedApps = new ArrayList<>();
        LauncherTest.installApp("com.example.calc", "Calc", Intent.CATEGORY_LAUNCHER);
        new ParentalDbHelper(app).insertApp(new AppItem(app, app.getPackageManager().getApplicationInfo("com.example.calc", 0)));
        broadcast(ours("com.fennenix.antiporn.noroot.UPDATEAPPS"));
        assertEquals(1, StatusBarService.allowedApps.size());
        // The reloaded item's label is expected to equal the package name, not the Calc label
        // given at install.
        assertEquals("com.example.calc", StatusBarService.allowedApps.get(0).getLabel());
    }

    @Test
    public void listenerSnoozesSystemNotificationsAndStartsTheService() {
        // Of the two notifications active at connect, only the one from package android is
        // snoozed, and connecting starts StatusBarService.
        ServiceController<MyNotificationListenerService> controller = Robolectric.buildService(MyNotificationListenerService.class).create();
        MyNotificationListenerService listener = controller.get();
        Notification notification = new Notification();
        String system = shadowOf(listener).addActiveNotification("android", 1, notification);
        shadowOf(listener).addActiveNotification("com.example.chat", 2, notification);
        listener.onListenerConnected();
        assertEquals(Arrays.asList(system), SnoozingListener.snoozed);
        assertEquals(StatusBarService.class.getName(), shadowOf(listener).getNextStartedService().getComponent().getClassName());

        SnoozingListener.snoozed.clear();
        String settings = shadowOf(listener).addActiveNotification("com.android.settings", 3, notification);
        String chat = shadowOf(listener).addActiveNotification("com.example.chat", 4, notification);
        // Only the two newer notifications are posted; the settings one is snoozed and the chat
        // one is not.
        for (StatusBarNotification posted : listener.getActiveNotifications()) {
            if (posted.getKey().equals(settings) || posted.getKey().equals(chat)) {
                listener.onNotificationPosted(posted);
            }
        }
        assertEquals(Arrays.asList(settings), SnoozingListener.snoozed);
    }

    @Test
    public void listenerLeavesARunningServiceAlone() {
        // With ActivityManager reporting StatusBarService as already running, connecting must
        // start no service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, StatusBarService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        MyNotificationListenerService listener = Robolectric.buildService(MyNotificationListenerService.class).create().get();
        listener.onListenerConnected();
        assertNull(shadowOf(listener).getNextStartedService());
    }

    private long overlayViews() {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Counts windows added with TYPE_APPLICATION_OVERLAY among all views the window manager
        // shadow holds.
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream()
                .filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                .count();
    }

    @Test
    public void missingPermissionsAreListedAndRequested() throws Exception {
        // With only usage access granted, setting up the activity posts notification id 1 asking
        // for permissions.
        grantUsageAccess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification asking = shadowOf(notifications).getNotification(1);
        assertEquals(activity.getString(R.string.request_permissions_title), shadowOf(asking).getContentTitle());

        // Sending the notification's content intent shows a dialog numbering the three missing
        // permissions in a fixed order.
        asking.contentIntent.send();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1) " + activity.getString(R.string.request_permissions_notification_access) + "\n"
                + "2) " + activity.getString(R.string.request_permissions_activate_device_admin_app) + "\n"
                + "3) " + activity.getString(R.string.request_permissions_display_over_other_apps) + "\n",
                shadowOf(dialog).getMessage().toString());
        // Drops activities started during setup, so only those launched by the positive button
        // remain.
        shadowOf(activity).clearNextStartedActivities();
        // started activities come back newest first

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The button sets the service's pause flag before the permission screens open.
        assertTrue(StatusBarService.paused);
        // Read back newest first: device admin request for this app's admin component, then the
        // overlay permission screen, then notification listener settings, and nothing more.
        Intent adminRequest = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.getAction());
        assertEquals(admin(), adminRequest.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // No overlay view exists until the permission is granted; returning RESULT_OK from the
        // overlay screen while canDrawOverlays is true adds exactly one.
        assertEquals(0, overlayViews());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null);
        assertEquals(1, overlayViews());
    }

    @Test
    public void allPermissionsGrantedAsksNothing() {
        // All four permissions granted: usage access, device admin, overlay and this listener in
        // enabled_notification_listeners.
        grantUsageAccess();
        activateAdmin();
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MyNotificationListenerService.class).flattenToString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Consumes the started service, whose presence this test does not assert, before checking
        // that no activity was started.
        shadowOf(activity).getNextStartedService();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With overlay permission already held, the overlay view is added during setup.
        assertEquals(1, overlayViews());
    }
}
