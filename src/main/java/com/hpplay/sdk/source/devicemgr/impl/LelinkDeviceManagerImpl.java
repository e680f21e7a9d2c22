/*
 * Keeps a local list of the user's devices in step with a cloud store. addDevices and
 * deleteDevices change the local list at once and post the change with op add or delete, without
 * waiting for the answer. sync replaces the local list from download on the shared browse worker
 * and reports to the SyncCallback. The list is a CopyOnWriteArrayList because the worker writes it
 * while other threads add or delete.
 */
package com.hpplay.sdk.source.devicemgr.impl;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.browse.adapter.BaseBrowseAdapter;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.browse.device.DeviceManager;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's devices kept in the cloud (CloudAPI.sDeviceUrl, per user): add and delete upload,
 * sync downloads them into the local copy and hands them to the listener.
 */
public class LelinkDeviceManagerImpl implements DeviceManager {
    public static final String TAG = "LelinkDeviceManagerImpl";
    public Context context;
    public SyncCallback callback;
    public List<LelinkServiceInfo> devices = new CopyOnWriteArrayList<>();

    public LelinkDeviceManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * The user the devices are kept for: the app's user id, else this phone's uid.
     */
    public static String getDevicesUrl(String op) {
        Session session = Session.getInstance();
        // An empty or null app user id falls back to the phone's uid, so devices are kept per
        // phone until the app sets one.
        String user = TextUtils.isEmpty(session.userId) ? session.getUID() : session.userId;
        // With user id abc and op delete this yields sDeviceUrl plus ?user=abc&op=delete, the
        // builder encoding both values; download passes null and gets no op parameter.
        Uri.Builder builder = Uri.parse(CloudAPI.sDeviceUrl).buildUpon().appendQueryParameter("user", user);
        if (op != null) {
            builder.appendQueryParameter("op", op);
        }
        return builder.build().toString();
    }

    /**
     * Asks the cloud for the user's devices, on the calling thread; null when it can't be asked.
     * Each comes with a type-4 (internet) BrowseInfo.
     */
    public static List<LelinkServiceInfo> download() {
        AsyncHttpParameter parameter = new AsyncHttpParameter(getDevicesUrl(null), null);
        AsyncManager.request(parameter);
        // resultType 0 is the only outcome treated as an answer; anything else returns null, which
        // sync reports as failure.
        if (parameter.out.resultType != 0) {
            Logger.w(TAG, "download devices failed " + parameter.out.responseCode);
            return null;
        }
        List<LelinkServiceInfo> list = new ArrayList<>();
        try {
            // If the body or an entry is malformed, parsing stops at the exception and the entries
            // read so far are returned, possibly none, rather than null.
            JSONArray array = new JSONObject(parameter.out.result).getJSONArray("devices");
            for (int i = 0; i < array.length(); i++) {
                JSONObject device = array.getJSONObject(i);
                BrowseInfo info = new BrowseInfo(4, BaseBrowseAdapter.CREATE_SYNC);
                // uid is required, so an entry without it ends parsing there; name, ip and port
                // are optional and default to empty, null and 0.
                info.setUid(device.getString("uid"));
                info.setName(device.optString("name"));
                info.setIp(device.optString("ip", null));
                info.setPort(device.optInt("port"));
                info.getExtras().put("u", info.getUid());
                list.add(new LelinkServiceInfo(4, info));
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return list;
    }

    /**
     * The listener gets 1 and the downloaded devices, or 0 and null when the cloud can't be asked.
     */
    @Override
    public void sync() {
        BaseBrowseAdapter.WORKER.execute(new Runnable() {
            @Override
            public void run() {
                List<LelinkServiceInfo> list = download();
                if (list != null) {
                    // A failed download leaves the local list as it was; a successful one replaces
                    // it, even with an empty list.
                    devices.clear();
                    devices.addAll(list);
                }
                if (callback != null) {
                    callback.onSync(list != null ? 1 : 0, list);
                }
            }
        });
    }

    @Override
    public void deleteAll() {
        // Only the local list is cleared; nothing is posted to the cloud.
        devices.clear();
    }

    @Override
    public void setListener(SyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void deleteDevices(LelinkServiceInfo... infos) {
        JSONArray uids = new JSONArray();
        for (LelinkServiceInfo info : infos) {
            // Removal goes by LelinkServiceInfo's equals; the uid is posted even when the device
            // was not in the local list, and no callback follows.
            devices.remove(info);
            uids.put(info.getUid());
        }
        AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(getDevicesUrl("delete"), uids.toString()), null);
    }

    @Override
    public void addDevices(final LelinkServiceInfo... infos) {
        JSONArray array = new JSONArray();
        try {
            for (LelinkServiceInfo info : infos) {
                // Removing before adding keeps one entry per device (by equals) and moves it to
                // the end.
                devices.remove(info);
                devices.add(info);
                array.put(new JSONObject().put("uid", info.getUid()).put("name", info.getName())
                        .put("ip", info.getIp()).put("port", info.getPort()));
            }
        } catch (Exception e) {
            // An exception while building the JSON stops the loop, so later devices are neither
            // added locally nor posted, though the callback still gets all of them.
            Logger.error(TAG, e);
        }
        AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(getDevicesUrl("add"), array.toString()), null);
        if (callback != null) {
            callback.onAddDevice(infos);
        }
    }
}
