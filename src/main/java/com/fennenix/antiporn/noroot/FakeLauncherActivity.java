/*
 * Empty Activity subclass that adds nothing beyond Activity's default behaviour.
 */
package com.fennenix.antiporn.noroot;

import android.app.Activity;

public class FakeLauncherActivity extends Activity {
}
