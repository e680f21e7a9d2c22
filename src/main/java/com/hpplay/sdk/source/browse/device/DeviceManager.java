/*
 * Declares the operations on the user's device list kept in the cloud: sync, add, delete some, or
 * delete all. A SyncCallback receives devices that were added and each sync's result type with its
 * list.
 */
package com.hpplay.sdk.source.browse.device;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

/**
 * The user's devices kept in the cloud.
 */
public interface DeviceManager {
    void sync();

    void deleteAll();

    void setListener(SyncCallback callback);

    void deleteDevices(LelinkServiceInfo... infos);

    void addDevices(LelinkServiceInfo... infos);

    interface SyncCallback {
        void onAddDevice(LelinkServiceInfo... infos);

        void onSync(int resultType, List<LelinkServiceInfo> infos);
    }
}
