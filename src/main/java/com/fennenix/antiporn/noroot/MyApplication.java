/*
 * Stores the application Context in a static field at startup, so static code without a Context,
 * such as StatusBarService.hasUsageStatsPermission, can reach it.
 */
package com.fennenix.antiporn.noroot;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return MyApplication.appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyApplication.appContext = getApplicationContext();
    }
}
