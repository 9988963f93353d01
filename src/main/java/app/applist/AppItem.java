/*
 * Wraps one installed app's ApplicationInfo for a list and lazily loads its icon and a shortened
 * label from the package manager. The two-argument constructor keeps the Context and derives the
 * APK File from sourceDir. getIcon and loadLabel check that file on every call and fall back when
 * it is gone. Both methods share the iconLoaded flag, so calling loadLabel on an existing APK also
 * marks the icon as loaded. Items built with the empty constructor carry only a record id and a
 * label, as read back from the selected-apps table.
 */
package app.applist;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.io.File;

public class AppItem {

    private int recordId;
    private ApplicationInfo appInfo;
    private File apkFile;
    /**
     * Public flag for the selection state in a list; nothing in this class reads it.
     */
    public boolean selected = false;
    private Drawable icon;
    private Context context;
    private boolean iconLoaded;
    private String label;

    public AppItem() {}

    public AppItem(Context context, ApplicationInfo appInfo) {
        this.context = context;
        this.appInfo = appInfo;
        this.apkFile = new File(appInfo.sourceDir);
    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Needs appInfo, so it throws on an item built with the empty constructor.
     */
    public String getPackageName() {
        return getAppInfo().packageName;
    }

    public int getRecordId() {
        return recordId;
    }

    // Falls back to the system default icon when the APK is no longer present
    public Drawable getIcon() {
        if (icon == null) {
            if (apkFile.exists()) {
                icon = appInfo.loadIcon(context.getPackageManager());
                return icon;
            } else {
                iconLoaded = false;
                return context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
            }
        }
        else if (!iconLoaded) {
            if (apkFile.exists()) {
                icon = appInfo.loadIcon(context.getPackageManager());
                iconLoaded = true;
            } else {
                return context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
            }
        }
        return icon;
    }

    public String getLabel() {
        return label;
    }

    // Labels longer than five characters are shortened with ".."
    public void loadLabel(Context context) {
        // The work is skipped only when a label already exists and iconLoaded is true. A missing
        // APK yields the raw package name, untruncated, while a label such as "Calculator" becomes
        // "Calcu..".
        if ((this.label == null) || (!iconLoaded)) {
            if (!apkFile.exists()) {
                iconLoaded = false;
                this.label = appInfo.packageName;
            } else {
                iconLoaded = true;
                CharSequence label = appInfo.loadLabel(context.getPackageManager());
                this.label = (label != null) ? label.toString() : appInfo.packageName;
                if (this.label.length() > 5) {
                    this.label = this.label.substring(0, 5) + "..";
                }
            }
        }
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
