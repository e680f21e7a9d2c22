/*
 * Declares one call that starts a cloud mirror from a context, a url and three ids.
 */
package com.hpplay.sdk.source.api;

import android.content.Context;

public interface CloudMirrorManager {
    void startPlayCloudMirror(Context context, String url, String id, String uid, String appid);
}
