/*
 * Reuses LocalAdapter's NsdManager browse for the _airplay._tcp type. Each resolved service is
 * reported as a type-1 BrowseInfo with its port in the airplay extra, unless a lelink service of
 * the same name has already resolved.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;

import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;

/**
 * Plain AirPlay receivers on the LAN, browsed like LocalAdapter: type 1, the service's port as the
 * `airplay` extra. A receiver the lelink browse already found is left to it.
 */
public class OtherAdapter extends LocalAdapter {
    public static final String SERVICE_TYPE = "_airplay._tcp";

    public OtherAdapter(Context context, BrowseListener listener, boolean isLocalOnly) {
        super(context, listener, isLocalOnly);
    }

    @Override
    public String getServiceType() {
        return SERVICE_TYPE;
    }

    @Override
    public BrowseInfo toBrowseInfo(NsdServiceInfo service) {
        // Returning null makes the inherited resolve callback skip storing and reporting this
        // service.
        if (LELINK_NAMES.contains(service.getServiceName())) {
            return null;
        }
        BrowseInfo info = newBrowseInfo(service);
        info.getExtras().put("airplay", String.valueOf(service.getPort()));
        return info;
    }
}
