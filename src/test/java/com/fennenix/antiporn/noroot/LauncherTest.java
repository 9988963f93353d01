/*
 * Drives MainActivity under Robolectric through its first-run policy dialog, password creation and
 * entry, the parent menu, and the adding, launching and password-guarded removal of allowed apps.
 * Helpers seed the FirstRun flag in the "share" preferences and the MD5 password hash in the
 * default ones, install fake packages into the shadow PackageManager, and idle loopers so posted
 * work finishes. MainActivity keeps apps, appGrid, appAdapter and clock in static fields, which
 * the tests read directly after each step.
 */
package com.fennenix.antiporn.noroot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.applist.ParentalDbHelper;
import app.core.PasswordDialog;
import app.core.PasswordHasher;
import ui.SelectableAppAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Without this, start() shows the privacy policy dialog first.
     */
    private void notFirstRun() {
        app.getSharedPreferences("share", 0).edit().putBoolean("FirstRun", false).commit();
    }

    /**
     * Stores the hash in the same form the create-password dialog writes, as createPassword
     * checks.
     */
    private void setPassword(String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("password", PasswordHasher.md5Hex(password)).commit();
    }

    /**
     * Every known looper is idled, then the main one again, so work handed back to the main thread
     * from another looper also runs.
     */
    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a package with one activity, pkg + ".Main", whose MAIN filter carries the given
     * category plus DEFAULT; CATEGORY_LAUNCHER makes it an add-apps candidate and CATEGORY_HOME a
     * home app.
     */
    static void installApp(String pkg, String label, String category) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = RuntimeEnvironment.getApplication().getPackageCodePath();
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        // The activity shares the package's ApplicationInfo, which showAppListDialog reads through
        // activityInfo.applicationInfo.
        activity.applicationInfo = info.applicationInfo;
        packageManager.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Any exception from registering the filter is rethrown as AssertionError, failing the
            // test at setup.
            packageManager.addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void enterPassword(String password) {
        // The password goes into the dialog's passInput field and is submitted with its OK button.
        PasswordDialog dialog = (PasswordDialog) ShadowDialog.getLatestDialog();
        dialog.passInput.setText(password);
        dialog.findViewById(R.id.pass_ok).performClick();
        idle();
    }

    /**
     * Counts the rows of the latest AlertDialog's list, which are the parent menu's visible items.
     */
    private int visibleMenuItems() {
        return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount();
    }

    @Test
    public void launcherStarts() {
        MainActivity activity = start();
        assertNotNull(MainActivity.clock);
        assertNotNull(MainActivity.appGrid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_browser).getVisibility());
        // Starting the launcher also starts StatusBarService.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(StatusBarService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void firstRunAgreeStoresAndAsksForPermissions() {
        MainActivity activity = start();
        // With FirstRun unset the privacy policy dialog shows first; agreeing stores FirstRun
        // false and opens the permission request dialog.
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("隐私政策", shadowOf(policy).getTitle());
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.getSharedPreferences("share", 0).getBoolean("FirstRun", true));
        AlertDialog permissions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.request_permissions_title), shadowOf(permissions).getTitle());
    }

    @Test
    public void firstRunDeclineFinishes() {
        MainActivity activity = start();
        // Declining the policy finishes the launcher.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createPassword() {
        notFirstRun();
        MainActivity activity = start();
        // With no password stored, the home button opens the create-password dialog.
        activity.findViewById(R.id.button_home).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText first = dialog.findViewById(R.id.createpass_input);
        EditText second = dialog.findViewById(R.id.createpass_input2);
        View ok = dialog.findViewById(R.id.createpass_ok);

        // Empty input gives password_empty; two different entries give password_not_same and keep
        // the dialog open; matching entries store the MD5 hash and close it.
        ok.performClick();
        assertEquals(activity.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        first.setText("1234");
        second.setText("4321");
        ok.performClick();
        assertEquals(activity.getString(R.string.password_not_same), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        second.setText("1234");
        ok.performClick();
        assertEquals(activity.getString(R.string.passdefined), ShadowToast.getTextOfLatestToast());
        assertEquals(PasswordHasher.md5Hex("1234"),
                PreferenceManager.getDefaultSharedPreferences(app).getString("password", ""));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rightPasswordOpensFullParentMenu() {
        notFirstRun();
        setPassword("1234");
        MainActivity activity = start();
        activity.findViewById(R.id.button_home).performClick();
        enterPassword("1234");
        // The right password opens the menu with all 9 items.
        assertEquals(9, visibleMenuItems());
    }

    @Test
    public void wrongPasswordAsksAgainAndCancelHidesParentItems() throws Exception {
        notFirstRun();
        setPassword("1234");
        MainActivity activity = start();
        activity.findViewById(R.id.button_home).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        // A wrong password shows pass_error and opens a new dialog rather than reusing the first
        // one.
        enterPassword("0000");
        assertEquals(activity.getString(R.string.pass_error), ShadowToast.getTextOfLatestToast());
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());

        EditText input = second.findViewById(R.id.pass_input);
        input.setText("0000");
        // Enter in the input submits too, giving the second toast.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(2, ShadowToast.shownToastCount());

        enterPassword("+1");
        // Waits up to 100 times 50 ms, idling after each pause, until the third toast arrives.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 2; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(activity.getString(R.string.pass_error), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());

        // Cancelling opens the menu with only 3 items.
        ShadowDialog.getLatestDialog().findViewById(R.id.pass_cancel).performClick();
        idle();
        assertEquals(3, visibleMenuItems());
    }

    @Test
    public void parentMenuItemsStartTheirScreens() {
        notFirstRun();
        setPassword("1234");
        MainActivity activity = start();
        // A second home app gives action_show_desktop a target; its Main activity is what that
        // item starts.
        installApp("com.other.home", "Home", Intent.CATEGORY_HOME);
        shadowOf(activity).getNextStartedService();

        assertStarts(activity, R.id.action_set_whitelist, DisplayActivity.class.getName());
        assertStarts(activity, R.id.action_set_keywords, KeywordsActivity.class.getName());
        assertStarts(activity, R.id.action_set_WIFI, "com.fennenix.antiporn.noroot.wifi.WifiActivity");
        assertStarts(activity, R.id.action_show_desktop, "com.other.home.Main");
        // Brightness and uninstall are not matched by class name: one uses the brightness dialog
        // action, the other ACTION_DELETE on this app's own package.
        activity.onContextItemSelected(new RoboMenuItem(R.id.action_set_bright));
        assertEquals("android.intent.action.SHOW_BRIGHTNESS_DIALOG", shadowOf(activity).getNextStartedActivity().getAction());
        activity.onContextItemSelected(new RoboMenuItem(R.id.action_uninstall));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + activity.getPackageName(), uninstall.getDataString());

        // The remaining items open dialogs: create password, the privacy policy and the add-apps
        // dialog built from a ViewGroup.
        activity.onContextItemSelected(new RoboMenuItem(R.id.action_set_password));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MainActivity.CreatePasswordDialog);
        activity.onContextItemSelected(new RoboMenuItem(R.id.action_privacy_policy));
        assertEquals("隐私政策", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        activity.onContextItemSelected(new RoboMenuItem(R.id.action_add_apps));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof ViewGroup);
    }

    private void assertStarts(MainActivity activity, int itemId, String className) {
        activity.onContextItemSelected(new RoboMenuItem(itemId));
        assertEquals(className, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addAppsThenLaunchAndRemoveWithPassword() {
        notFirstRun();
        setPassword("1234");
        installApp("com.example.calc", "Calc", Intent.CATEGORY_LAUNCHER);
        installApp("com.example.maps", "Maps", Intent.CATEGORY_LAUNCHER);
        installApp("com.example.chat", "Chat", Intent.CATEGORY_LAUNCHER);
        MainActivity activity = start();
        // With no allowed apps the clock shows.
        assertEquals(View.VISIBLE, MainActivity.clock.getVisibility());

        activity.onContextItemSelected(new RoboMenuItem(R.id.action_add_apps));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        EditText filter = (EditText) content.getChildAt(0);
        ListView list = (ListView) content.getChildAt(1);
        Button count = (Button) content.getChildAt(2);
        SelectableAppAdapter adapter = (SelectableAppAdapter) list.getAdapter();
        // Three candidates: the three installed apps, with the launcher itself left out.
        assertEquals(3, adapter.getCount());

        // "ma" leaves only Maps, which is selected while filtered; the selection outlives the "zz"
        // and empty filters, so choosing row 0 afterwards makes two.
        filter.setText("ma");
        idle();
        assertEquals(1, adapter.getCount());
        assertEquals("Maps", adapter.getItem(0).getLabel());
        adapter.getView(0, null, list).performClick();
        filter.setText("zz");
        idle();
        assertEquals(0, adapter.getCount());
        filter.setText("");
        idle();
        assertEquals(3, adapter.getCount());
        adapter.getView(0, null, list).performClick();
        assertEquals(String.format(activity.getString(R.string.add_app_num), 2), count.getText().toString());

        // Confirming stores both rows, fills the grid, hides the clock and sends the update
        // broadcast.
        count.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, new ParentalDbHelper(activity).getAllApps().size());
        assertEquals(2, MainActivity.appGrid.getAdapter().getCount());
        assertEquals(View.GONE, MainActivity.clock.getVisibility());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.fennenix.antiporn.noroot.UPDATEAPPS".equals(i.getAction())));

        View first = MainActivity.appGrid.getChildAt(0);
        String firstPackage = MainActivity.apps.get(0).getPackageName();
        first.performClick();
        // Tapping a grid cell launches that app's package.
        assertEquals(firstPackage, shadowOf(activity).getNextStartedActivity().getPackage());
        String secondLabel = MainActivity.apps.get(1).getLabel();
        // With the grid filtered to the second label, row 0 launches the second app, so taps
        // follow the filtered list.
        MainActivity.appAdapter.getFilter().filter(secondLabel);
        MainActivity.appAdapter.getView(0, null, MainActivity.appGrid).performClick();
        assertEquals(MainActivity.apps.get(1).getPackageName(), shadowOf(activity).getNextStartedActivity().getPackage());
        MainActivity.appAdapter.getFilter().filter("");

        // A long press is built from a touch down, a clock advance past the long-press timeout and
        // a touch up; it opens the password dialog and launches nothing.
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 1));
        first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PasswordDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A wrong password leaves both rows; a second long press with the right one removes the
        // first app from the table and the grid.
        enterPassword("0000");
        assertEquals(2, new ParentalDbHelper(activity).getAllApps().size());
        first.performLongClick();
        enterPassword("1234");
        assertEquals(1, new ParentalDbHelper(activity).getAllApps().size());
        assertEquals(1, MainActivity.apps.size());
        assertNotEquals(firstPackage, MainActivity.apps.get(0).getPackageName());
    }

    @Test
    public void confirmingWithNothingSelectedStoresNothing() {
        notFirstRun();
        installApp("com.example.calc", "Calc", Intent.CATEGORY_LAUNCHER);
        MainActivity activity = start();
        activity.onContextItemSelected(new RoboMenuItem(R.id.action_add_apps));
        // Child 2 is the count button; with nothing selected it still closes the dialog, stores
        // nothing and leaves the clock showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) shadowOf(dialog).getView()).getChildAt(2).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new ParentalDbHelper(activity).getAllApps().isEmpty());
        assertEquals(View.VISIBLE, MainActivity.clock.getVisibility());
    }
}
