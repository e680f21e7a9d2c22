package com.hpplay.sdk.source.permission;

import android.app.Activity;

public class PermissionBridgeActivity extends Activity {
}
