/*
 * Returns whether this app, or during an IPC call the calling process, holds the permission, via
 * checkCallingOrSelfPermission.
 */
package com.hpplay.sdk.source.permission;

import android.content.Context;

public class PermissionUtils {
    /**
     * PackageManager.PERMISSION_GRANTED (0) when granted, PERMISSION_DENIED (-1) when not.
     */
    public static int checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission);
    }
}
