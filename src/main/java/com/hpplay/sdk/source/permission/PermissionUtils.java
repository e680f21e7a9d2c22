package com.hpplay.sdk.source.permission;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {
    /**
     * 0 when granted, -1 when not.
     */
    public static int checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? 0 : -1;
    }
}
