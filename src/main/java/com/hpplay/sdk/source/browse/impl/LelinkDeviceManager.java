/*
 * Holds one process-wide wrapper around an optional DeviceManager and forwards sync, listener, add
 * and delete calls to it. The wrapped manager is created only by loadDeviceManager after
 * setAuthSuccess. Until then each forwarding call only logs, so calls made earlier, such as
 * setListener, have no effect and must be repeated after loading.
 */
package com.hpplay.sdk.source.browse.impl;

import android.content.Context;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.device.DeviceManager;
import com.hpplay.sdk.source.provider.CloudMirrorProvider;
import com.hpplay.sdk.source.log.Logger;

public class LelinkDeviceManager {

    public static final String TAG = "LelinkDeviceManager";
    public DeviceManager deviceManager;
    /**
     * Set by setAuthSuccess and never cleared here; it gates loadDeviceManager.
     */
    public boolean isAuthSuccess;
    public static final String IMPL_CLASS = "com.hpplay.sdk.source.devicemgr.impl.LelinkDeviceManagerImpl";

    /**
     * Returns the holder's instance, which is built when InstanceHolder is first used.
     */
    public static synchronized LelinkDeviceManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public void setAuthSuccess() {
        isAuthSuccess = true;
    }

    public void syncDevices() {
        if (deviceManager != null) {
            Logger.d(TAG, "syncDevices");
            deviceManager.sync();
        } else {
            Logger.d(TAG, "syncDevices mLelinkDeviceManager is null");
        }

    }

    /**
     * Deletes all devices held by the wrapped manager; the wrapper and its manager stay usable.
     */
    public void release() {
        if (deviceManager != null) {
            Logger.d(TAG, "deleteDevices all local devs");
            deviceManager.deleteAll();
        } else {
            Logger.d(TAG, "release mLelinkDeviceManager is null");
        }
    }

    public static class InstanceHolder {
        public static final LelinkDeviceManager INSTANCE = new LelinkDeviceManager();

        public static LelinkDeviceManager getInstance() {
            return INSTANCE;
        }
    }

    private LelinkDeviceManager() {
    }

    public void setListener(DeviceManager.SyncCallback syncListener) {
        if (deviceManager != null) {
            deviceManager.setListener(syncListener);
        } else {
            Logger.d(TAG, "setListener mLelinkDeviceManager is null");
        }
    }

    public void deleteDevices(LelinkServiceInfo... infos) {
        if (deviceManager != null) {
            Logger.d(TAG, "deleteDevices");
            deviceManager.deleteDevices(infos);
        } else {
            Logger.d(TAG, "deleteDevices mLelinkDeviceManager is null");
        }
    }

    /**
     * Creates the manager at most once; a call before auth success leaves it null and can be
     * retried later.
     */
    public void loadDeviceManager(Context context) {
        if (deviceManager != null) {
            Logger.d(TAG, "loadLelinkDeivceManager is initialized");
        } else if (isAuthSuccess) {
            deviceManager = CloudMirrorProvider.createDeviceManager(context);
        } else {
            Logger.d(TAG, "loadLelinkDeivceManager error:isAuthSuccess is false");
        }
    }


    public void addDevices(LelinkServiceInfo... infos) {
        if (deviceManager != null) {
            Logger.d(TAG, "addDevices");
            deviceManager.addDevices(infos);
        } else {
            Logger.d(TAG, "addDevices mLelinkDeviceManager is null");
        }
    }

}
