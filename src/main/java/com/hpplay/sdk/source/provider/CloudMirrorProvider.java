package com.hpplay.sdk.source.provider;

import android.content.Context;

import com.hpplay.sdk.source.api.CloudMirrorManager;
import com.hpplay.sdk.source.browse.device.DeviceManager;

public class CloudMirrorProvider {
    public static DeviceManager createDeviceManager(Context context) {
        return null;
    }

    public static CloudMirrorManager getManager() {
        return null;
    }
}
