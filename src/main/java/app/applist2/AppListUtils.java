/*
 * Keeps the launcher's grid of allowed apps in step with the ParentalDbHelper table, whose rows
 * store package names. loadApps rebuilds the shared MainActivity.apps list, a new
 * LauncherAppAdapter and the clock's visibility from the table, so MainActivity.appGrid and clock
 * must exist before it runs. showAppListDialog offers launchable apps not yet in the table and
 * inserts the ones SelectableAppAdapter has selected when its count button is pressed.
 * confirmDeleteWithPassword removes one row after the password dialog reports back. Both end the
 * same way: loadApps, then sendUpdateApps.
 */
package app.applist2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.applist.AppItem;
import app.applist.ParentalDbHelper;
import app.core.PasswordDialog;
import ui.LauncherAppAdapter;
import ui.SelectableAppAdapter;

import com.fennenix.antiporn.noroot.MainActivity;
import com.fennenix.antiporn.noroot.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher's allowed apps: the grid, the dialog that adds apps and the password-guarded
 * removal. The table's label column holds each allowed app's package name.
 */
public class AppListUtils {

    /**
     * Scales by the screen density and rounds to the nearest pixel; for example 64 dp at density
     * 2.75 is 176 px, and at density 1 it stays 64.
     */
    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Only the column width changes, and the dp value is converted with the activity's own
     * density.
     */
    public static void setupGrid(Activity activity, GridView grid, int dp) {
        grid.setColumnWidth(dpToPx(dp, activity));
    }

    /** Fills MainActivity.apps in place with the allowed apps still installed; the clock shows only when there are none. */
    public static void loadApps(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        MainActivity.apps.clear();
        for (AppItem row : new ParentalDbHelper(activity).getAllApps()) {
            try {
                // The item is built from the installed package's current ApplicationInfo, and the
                // table's record id is copied onto it so a later deleteApp call removes the right
                // row.
                AppItem app = new AppItem(activity, packageManager.getApplicationInfo(row.getLabel(), 0));
                app.setRecordId(row.getRecordId());
                app.loadLabel(activity);
                MainActivity.apps.add(app);
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled since it was allowed
            }
        }
        // A fresh adapter is set on every reload and MainActivity.appAdapter is replaced with it,
        // so that field always names the adapter now on appGrid.
        MainActivity.appAdapter = new LauncherAppAdapter(activity, MainActivity.apps);
        MainActivity.appGrid.setAdapter(MainActivity.appAdapter);
        MainActivity.clock.setVisibility(MainActivity.apps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Candidates are gathered first, then the dialog is built by hand: a filter box, the list and
     * a count button. The AlertDialog gets no buttons of its own, so the count button is its only
     * confirm action.
     */
    public static void showAppListDialog(final Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        Set<String> seen = new HashSet<String>();
        // Seeding the set with this app's own package keeps the launcher from offering itself.
        seen.add(activity.getPackageName());
        for (AppItem row : new ParentalDbHelper(activity).getAllApps()) {
            seen.add(row.getLabel());
        }
        List<AppItem> candidates = new ArrayList<AppItem>();
        // Only activities that answer MAIN with CATEGORY_LAUNCHER are found, so apps without a
        // launcher entry never appear.
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            // add() is false for this app, the allowed ones and a second launcher activity
            if (seen.add(appInfo.packageName)) {
                AppItem app = new AppItem(activity, appInfo);
                app.loadLabel(activity);
                candidates.add(app);
            }
        }

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText filterInput = new EditText(activity);
        ListView listView = new ListView(activity);
        Button countButton = new Button(activity);
        // The label starts at a count of zero; the same button is then handed to the adapter.
        countButton.setText(String.format(activity.getString(R.string.add_app_num), 0));
        layout.addView(filterInput);
        // Height 0 with weight 1 gives the list whatever space the filter box and button leave, so
        // the button stays on screen however long the list is.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(countButton);

        final SelectableAppAdapter adapter = new SelectableAppAdapter(activity, candidates, countButton);
        listView.setAdapter(adapter);
        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit restarts the adapter's filter; Android's Filter works off the main
                // thread and publishes its result later, so the list changes only after the main
                // looper runs.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The dialog is created before the click listener so the listener's final reference can
        // dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).create();
        countButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParentalDbHelper helper = new ParentalDbHelper(activity);
                // selectedApps is a static field of SelectableAppAdapter; with nothing selected no
                // row is inserted, but the dialog still closes and the grid still reloads.
                for (AppItem app : SelectableAppAdapter.selectedApps) {
                    helper.insertApp(app);
                }
                dialog.dismiss();
                loadApps(activity);
                sendUpdateApps(activity);
            }
        });
        dialog.show();
    }

    public static void confirmDeleteWithPassword(final Context context, final AppItem app) {
        // A one-element array gives the callback a final slot for reaching the dialog, which is
        // only stored after the constructor that receives the callback returns.
        final PasswordDialog[] dialog = new PasswordDialog[1];
        dialog[0] = new PasswordDialog(context, false, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // what 3 deletes the row by the record id that loadApps copied onto the item; what
                // 4 shows pass_error and changes nothing.
                if (msg.what == 3) {
                    new ParentalDbHelper(context).deleteApp(app.getRecordId());
                    // context must be an Activity here, otherwise the cast throws
                    // ClassCastException.
                    loadApps((Activity) context);
                    sendUpdateApps(context);
                } else if (msg.what == 4) {
                    Toast.makeText(context, R.string.pass_error, Toast.LENGTH_SHORT).show();
                }
                // Every message closes the dialog, so after a wrong entry the user has to
                // long-press again to retry.
                dialog[0].dismiss();
                return true;
            }
        });
        dialog[0].show();
    }

    // MyBroadcastReceiver reloads the service's list of allowed apps
    private static void sendUpdateApps(Context context) {
        Intent intent = new Intent("com.fennenix.antiporn.noroot.UPDATEAPPS");
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
