package com.hpplay.sdk.source.provider;

import android.content.Context;

import com.hpplay.sdk.source.api.CloudMirrorManager;
import com.hpplay.sdk.source.browse.device.DeviceManager;
import com.hpplay.sdk.source.browse.impl.LelinkDeviceManager;
import com.hpplay.sdk.source.log.Logger;

public class CloudMirrorProvider {
    public static final String TAG = "CloudMirrorProvider";

    /**
     * The cloud device manager, the class LelinkDeviceManager.IMPL_CLASS names; null when it is
     * not there.
     */
    public static DeviceManager createDeviceManager(Context context) {
        try {
            return (DeviceManager) Class.forName(LelinkDeviceManager.IMPL_CLASS)
                    .getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return null;
        }
    }

    public static CloudMirrorManager getManager() {
        return null;
    }
}
