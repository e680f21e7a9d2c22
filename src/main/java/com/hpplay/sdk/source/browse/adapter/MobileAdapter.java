/*
 * Reports receivers reachable over the internet. start downloads the user's saved devices on the
 * worker pool, asks the cloud in one request which of their uids are online, and reports the
 * type-4 BrowseInfo of each online device while the adapter is started. getOnlineUids is the
 * shared helper; dispatchInfo reuses it to report one known device as alive by its uid instead of
 * by a TCP check.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.devicemgr.impl.LelinkDeviceManagerImpl;
import com.hpplay.sdk.source.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receivers reached through the internet (type 4): the user's devices kept in the cloud that the
 * cloud says are online.
 */
public class MobileAdapter extends BaseBrowseAdapter {
    public static final String TAG = "MobileAdapter";
    /**
     * Volatile because start and stop set it on the caller's thread while the worker reads it.
     */
    public volatile boolean started;

    public MobileAdapter(Context context, BrowseListener listener, boolean isLocalOnly) {
        super(context, listener, isLocalOnly);
    }

    /**
     * Asks the cloud which of the uids are online, on the calling thread; empty when it can't be
     * asked.
     */
    public static Set<String> getOnlineUids(Collection<String> uids) {
        Set<String> online = new HashSet<>();
        if (uids.isEmpty()) {
            return online;
        }
        // All uids travel as one comma-joined value of the uids query parameter; for uids a and b
        // that value is "a,b".
        String url = Uri.parse(CloudAPI.sOnlineUrl).buildUpon()
                .appendQueryParameter("uids", TextUtils.join(",", uids)).build().toString();
        AsyncHttpParameter parameter = new AsyncHttpParameter(url, null);
        AsyncManager.request(parameter);
        if (parameter.out.resultType != 0) {
            Logger.w(TAG, "online check failed " + parameter.out.responseCode);
            return online;
        }
        try {
            // Expects a JSON object whose online array lists the online uids; a malformed body is
            // logged, and whatever was added before the error is returned.
            JSONArray array = new JSONObject(parameter.out.result).getJSONArray("online");
            for (int i = 0; i < array.length(); i++) {
                online.add(array.getString(i));
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return online;
    }

    @Override
    public void start() {
        started = true;
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                List<LelinkServiceInfo> devices = LelinkDeviceManagerImpl.download();
                // A null list reports nothing and ends this run; each call to start schedules a
                // fresh download and check.
                if (devices == null) {
                    return;
                }
                List<String> uids = new ArrayList<>();
                for (LelinkServiceInfo device : devices) {
                    uids.add(device.getUid());
                }
                Set<String> online = getOnlineUids(uids);
                for (LelinkServiceInfo device : devices) {
                    // started is checked per device, so a stop during the download or the online
                    // check suppresses every later report.
                    if (started && online.contains(device.getUid())) {
                        // Only the device's key-4 BrowseInfo is reported, the entry that getTypes
                        // names Internet.
                        listener.serviceAdded(device.getBrowserInfos().get(4));
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public void dispatchInfo(final BrowseInfo info) {
        // Without a uid there is nothing to ask the cloud about, so the info is dropped.
        if (TextUtils.isEmpty(info.getUid())) {
            return;
        }
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                if (getOnlineUids(Collections.singletonList(info.getUid())).contains(info.getUid())) {
                    listener.serviceAlive(info);
                }
            }
        });
    }
}
