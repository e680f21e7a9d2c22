/*
 * Hands out the cloud-side objects. The device manager is loaded by class name through reflection,
 * so a missing class gives null instead of a link error; the mirror manager is a fresh
 * CloudMirrorManagerImpl on each call.
 */
package com.hpplay.sdk.source.provider;

import android.content.Context;

import com.hpplay.sdk.source.api.CloudMirrorManager;
import com.hpplay.sdk.source.browse.device.DeviceManager;
import com.hpplay.sdk.source.browse.impl.LelinkDeviceManager;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.mirror.CloudMirrorManagerImpl;

public class CloudMirrorProvider {
    public static final String TAG = "CloudMirrorProvider";

    /**
     * The cloud device manager, the class LelinkDeviceManager.IMPL_CLASS names; null when it is
     * not there.
     */
    public static DeviceManager createDeviceManager(Context context) {
        try {
            // Needs a public constructor taking a Context; a missing class, a missing constructor
            // or a constructor that throws all end in the log and null.
            return (DeviceManager) Class.forName(LelinkDeviceManager.IMPL_CLASS)
                    .getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * Plays a cloud mirror: hands its url to the system's viewer.
     */
    public static CloudMirrorManager getManager() {
        return new CloudMirrorManagerImpl();
    }
}
