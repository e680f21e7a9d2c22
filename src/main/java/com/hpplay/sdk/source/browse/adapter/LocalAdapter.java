/*
 * Browses DNS-SD through NsdManager for the service type that getServiceType returns. Each service
 * found is resolved, turned into a BrowseInfo by toBrowseInfo, stored in resolved under its name
 * and reported as added; a lost service is looked up by name and reported as removed. start
 * registers one discovery listener, and stop unregisters it and empties resolved and LELINK_NAMES.
 * OtherAdapter overrides these two hooks to browse another type with the same machinery.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.log.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lelink receivers on the LAN through DNS-SD (NsdManager): each service found is resolved, and its
 * TXT attributes become the extras of a type-1 BrowseInfo. OtherAdapter reuses this for another
 * service type.
 */
public class LocalAdapter extends BaseBrowseAdapter {
    public static final String TAG = "LocalAdapter";
    public static final String SERVICE_TYPE = "_lelink._tcp";
    /**
     * Names of the lelink receivers resolved so far; OtherAdapter leaves their AirPlay side out.
     */
    public static final Set<String> LELINK_NAMES = ConcurrentHashMap.newKeySet();
    /**
     * Doubles as the started flag for start and stop.
     */
    public NsdManager.DiscoveryListener discoveryListener;
    /**
     * What each service resolved to, by service name, so a lost service can be reported as such.
     */
    public Map<String, BrowseInfo> resolved = new ConcurrentHashMap<>();

    public LocalAdapter(Context context, BrowseListener listener, boolean isLocalOnly) {
        super(context, listener, isLocalOnly);
    }

    public String getServiceType() {
        return SERVICE_TYPE;
    }

    /**
     * A type-1 BrowseInfo with the resolved service's name, address and port.
     */
    public static BrowseInfo newBrowseInfo(NsdServiceInfo service) {
        BrowseInfo info = new BrowseInfo(1, CREATE_BROWSE);
        info.setName(service.getServiceName());
        // A service with no host gets a null ip.
        info.setIp(service.getHost() != null ? service.getHost().getHostAddress() : null);
        info.setPort(service.getPort());
        return info;
    }

    /**
     * The BrowseInfo to report for a resolved service; null leaves it out.
     */
    public BrowseInfo toBrowseInfo(NsdServiceInfo service) {
        BrowseInfo info = newBrowseInfo(service);
        for (Map.Entry<String, byte[]> attribute : service.getAttributes().entrySet()) {
            byte[] value = attribute.getValue();
            // A TXT key with no value is stored as the empty text, so it can be told apart from a
            // missing key, which gives null.
            info.getExtras().put(attribute.getKey(), value == null ? "" : new String(value, StandardCharsets.UTF_8));
        }
        // The uid comes from the TXT attribute u, and is null when the receiver sends none.
        info.setUid(info.getExtras().get("u"));
        // Only names added before an _airplay._tcp service resolves are skipped by OtherAdapter;
        // one that resolves earlier is still reported.
        LELINK_NAMES.add(info.getName());
        return info;
    }

    @Override
    public synchronized void start() {
        if (discoveryListener != null) {
            return;
        }
        final NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Each found service gets its own ResolveListener; a failed resolve is only
                // logged, so that service is never reported.
                nsd.resolveService(service, new NsdManager.ResolveListener() {
                    @Override
                    public void onServiceResolved(NsdServiceInfo service) {
                        BrowseInfo info = toBrowseInfo(service);
                        // This class never returns null from toBrowseInfo; the check serves
                        // overrides such as OtherAdapter's.
                        if (info != null) {
                            // A second resolve with the same name replaces the first entry without
                            // a removal being reported.
                            resolved.put(info.getName(), info);
                            listener.serviceAdded(info);
                        }
                    }

                    @Override
                    public void onResolveFailed(NsdServiceInfo service, int errorCode) {
                        Logger.w(TAG, "resolve failed " + service.getServiceName() + " " + errorCode);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // A service that was never resolved, or was already removed, gives null and no
                // report.
                BrowseInfo info = resolved.remove(service.getServiceName());
                if (info != null) {
                    listener.serviceRemoved(info);
                }
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Logger.d(TAG, "discovery started " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Logger.d(TAG, "discovery stopped " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Logger.w(TAG, "discovery failed " + serviceType + " " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Logger.w(TAG, "stop discovery failed " + serviceType + " " + errorCode);
            }
        };
        // getServiceType is overridable, so an OtherAdapter browses its own type through this same
        // start.
        nsd.discoverServices(getServiceType(), NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    @Override
    public synchronized void stop() {
        if (discoveryListener == null) {
            return;
        }
        // Any exception from stopServiceDiscovery is logged and ignored, so the fields below are
        // still reset and a later start can register again.
        try {
            ((NsdManager) context.getSystemService(Context.NSD_SERVICE)).stopServiceDiscovery(discoveryListener);
        } catch (Exception e) {
            Logger.w(TAG, "stop discovery " + e);
        }
        discoveryListener = null;
        resolved.clear();
        LELINK_NAMES.clear();
    }
}
