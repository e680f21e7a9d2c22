/*
 * Keeps a process-wide list of connected services, one per device. init creates the singleton
 * once, and getInstance throws until then. addService, called from LelinkService.onConnectResult,
 * releases and replaces any pooled service for the same device. release reaches removeService,
 * which matches by connectionId. The list is copy-on-write, so loops iterate a snapshot and may
 * remove entries while iterating.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LelinkServicePool {
    public List<LelinkService> services = new CopyOnWriteArrayList<LelinkService>();


    public Context context;
    public static final String TAG = "LelinkServicePool";
    public static LelinkServicePool instance;


    public LelinkServicePool(Context context) {
        this.context = context;
    }

    /**
     * Throws NullPointerException, rather than returning null, when init has not run.
     */
    public static synchronized LelinkServicePool getInstance() {
        if (instance == null) {
            throw new NullPointerException("must call after init");
        }
        return instance;
    }

    public Context getContext() {
        if (context == null) {
            throw new NullPointerException("must call after init");
        }
        return context;
    }

    public synchronized List<LelinkService> getServices() {
        return services;
    }

    /**
     * Later calls with another context are ignored, and the first context stays.
     */
    public static void init(Context context) {
        synchronized (LelinkServicePool.class) {
            if (instance == null) {
                instance = new LelinkServicePool(context);
            }
        }
    }


    /**
     * TextUtils.equals treats two nulls as equal, so a service whose connectionId is null matches
     * the first pooled entry whose id is also null. Only the first match is removed.
     */
    public synchronized boolean removeService(LelinkService service) {
        if (services != null) {
            for (LelinkService lelinkService : services) {
                if (TextUtils.equals(lelinkService.getConnectionId(),service.getConnectionId())) {
                    services.remove(lelinkService);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Services without info are not pooled. A matching device (same non-null uid, or same name and
     * ip) has its old service released and swapped for the new one, which ends the scan. A new
     * type-4 service also releases each non-matching type-4 entry met before that match.
     */
    public synchronized void addService(LelinkService service) {

        Logger.e(TAG, "setLelinkService");
        if (service.getServiceInfo() == null) {
            return;
        }
        if (services.size() > 0) {
            boolean hasSameService = false;
            for (LelinkService lelinkService : services) {
                if (lelinkService.getServiceInfo() == null || service.getServiceInfo() == null) {
                    continue;
                }
                if (isSameService(lelinkService.getServiceInfo(), service.getServiceInfo(), false)) {
                    hasSameService = true;
                    lelinkService.release();
                    services.remove(lelinkService);
                    services.add(service);
                    break;
                } else {
                    // only one internet connection is kept in the pool
                    if (service.getProtocolType() == 4 && lelinkService.getProtocolType() == 4) {
                        lelinkService.release();
                        services.remove(lelinkService);
                    }
                }

            }

            if (!hasSameService) {
                services.add(service);
            }


        } else {
            services.add(service);
        }


    }

    /**
     * Not synchronized. It iterates a snapshot and returns the first service for the same device,
     * or null.
     */
    public LelinkService findService(LelinkServiceInfo info)
    {
        if (services != null) {
            for (LelinkService service : services) {
                if(isSameService(service.getServiceInfo(),info,false))
                {
                    return service;
                }
            }
        }
        return null;
    }


    /**
     * Matches first on an equal non-null uid, otherwise on equal name and ip. Any exception, such
     * as from a null argument, is logged and counts as no match.
     */
    public boolean isSameService(LelinkServiceInfo info, LelinkServiceInfo serviceInfo, boolean sameInternet) {


        try {
            if (info.getUid() != null && serviceInfo.getUid() != null
                    && TextUtils.equals(info.getUid(), serviceInfo.getUid())) {
                return true;
            }


            return TextUtils.equals(info.getName(), serviceInfo.getName()) && TextUtils.equals(info.getIp(), serviceInfo.getIp());


        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return false;

    }


}
