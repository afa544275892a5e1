/*
 * Subclasses DeviceAdminReceiver without overriding anything, so every callback keeps its
 * inherited behavior.
 */
package com.zaltevel.activenotifications;

import android.app.admin.DeviceAdminReceiver;

public class DeviceAdminManager extends DeviceAdminReceiver {
	
}
