/*
 * Registers as a device admin using only DeviceAdminReceiver's default callbacks.
 */
package com.fennenix.antiporn.noroot;

import android.app.admin.DeviceAdminReceiver;

public class AdminManageReceiver extends DeviceAdminReceiver {
}
