/*
 * Opens the cloud mirror url with an ACTION_VIEW intent carrying id, uid and appid as extras, for
 * whatever app handles it.
 */
package com.hpplay.sdk.source.mirror;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hpplay.sdk.source.api.CloudMirrorManager;
import com.hpplay.sdk.source.log.Logger;

/**
 * Plays a cloud mirror by handing its url to the system's viewer.
 */
public class CloudMirrorManagerImpl implements CloudMirrorManager {

    @Override
    public void startPlayCloudMirror(Context context, String url, String id, String uid, String appid) {
        Logger.i("CloudMirrorManagerImpl", "startPlayCloudMirror " + url + " id " + id);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because context may not be an Activity; starting an activity from another context
        // without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", id);
        intent.putExtra("uid", uid);
        intent.putExtra("appid", appid);
        context.startActivity(intent);
    }
}
