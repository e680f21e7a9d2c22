/*
 * The SDK starts this activity with a permission_type extra, and onCreate issues the matching
 * request, using the type as its request code so the result callbacks can tell them apart. A
 * storage grant replays the local playback stored in LelinkSdkManager's mLelinkServiceInfo, mPath
 * and mType, so those must be set before this starts. For mirroring it registers itself with the
 * manager and passes itself and the capture result to startMirror.
 */
package com.hpplay.sdk.source.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.process.LelinkSdkManager;

/**
 * Asks the user on the SDK's behalf: permission_type 1 phone state, 2 storage (then plays the local
 * media that waited for it), 3 screen capture (then mirrors).
 */
public class PermissionBridgeActivity extends Activity {
    public static final String TAG = "PermissionBridgeActivity";
    public static final int TYPE_PHONE_STATE = 1;
    public static final int TYPE_STORAGE = 2;
    public static final int TYPE_MIRROR = 3;
    public LelinkPlayerInfo mirrorInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("permission_type", 0);
        Logger.d(TAG, "permission_type " + type);
        if (type == TYPE_PHONE_STATE) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, TYPE_PHONE_STATE);
        } else if (type == TYPE_STORAGE) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, TYPE_STORAGE);
        } else if (type == TYPE_MIRROR) {
            // Registered before asking so that finishAll can close this activity when capture is
            // refused.
            LelinkSdkManager.getInstance().putAct(this);
            // mirror_info must hold a Serializable LelinkPlayerInfo; when it is missing, the
            // capture result is handled like a refusal.
            mirrorInfo = (LelinkPlayerInfo) getIntent().getSerializableExtra("mirror_info");
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), TYPE_MIRROR);
        } else {
            // An unknown or missing type, which reads as 0, closes the activity with nothing
            // asked.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request was interrupted, which counts as not granted.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Logger.d(TAG, "permission " + requestCode + " granted " + granted);
        if (requestCode == TYPE_STORAGE && granted) {
            LelinkSdkManager manager = LelinkSdkManager.getInstance();
            manager.startPlayLocalMedia(manager.mLelinkServiceInfo, manager.mPath, manager.mType);
        }
        // Both permission types finish here; a phone-state result has no follow-up action.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TYPE_MIRROR && resultCode == RESULT_OK && mirrorInfo != null) {
            LelinkSdkManager.getInstance().startMirror(this, data, mirrorInfo);
        } else {
            Logger.w(TAG, "screen capture refused");
            // Finishes this bridge and takes it off the manager's list, which would otherwise
            // keep the next startMirror from asking again.
            LelinkSdkManager.getInstance().finishAll();
        }
    }
}
