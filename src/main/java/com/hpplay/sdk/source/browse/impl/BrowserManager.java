/*
 * Finds devices through browse adapters, merges what they report into one device list and passes
 * that list to an IBrowseListener. Adapters push each found, alive or lost BrowseInfo into
 * ServiceListener, which updates syncedServices, rebuilds the online, filtered and sorted
 * serviceInfos and calls onBrowse with status 1. Clearing paths report status 2, and the 30-second
 * auto-stop reports 3. SyncListener takes device lists from the device manager, merges them with
 * browsed entries and feeds their browse infos back to the adapters. Network change callbacks
 * clear the list and then stop, release or restart adapters.
 */
package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.hpplay.common.utils.NetworkUtil;
import com.hpplay.sdk.source.browse.adapter.BaseBrowseAdapter;
import com.hpplay.sdk.source.browse.adapter.DlnaAdapter;
import com.hpplay.sdk.source.browse.adapter.LocalAdapter;
import com.hpplay.sdk.source.browse.adapter.MobileAdapter;
import com.hpplay.sdk.source.browse.adapter.OtherAdapter;
import com.hpplay.sdk.source.browse.device.DeviceManager;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.utils.FeatureUtil;
import com.hpplay.sdk.source.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrowserManager {

    public static final String TAG = "BrowserManager";


    /**
     * Delay in milliseconds (30 s) after startBrowse before the posted runnable stops every
     * adapter and reports status 3.
     */
    public static final int AUTO_STOP_DELAY = 30 * 1000;

    /**
     * Marks that no browse is running; stopBrowse and reset set it, and onMobileEnabled restarts
     * only when currentType differs from it.
     */
    public static final int TYPE_NONE = -2500;
    /**
     * Browse types passed to startBrowse that also serve as keys in adapters; dispatchAliveInfo
     * looks adapters up by BrowseInfo type, so a key must equal the type of the infos its adapter
     * handles.
     */
    public static final int LOCAL_TYPE_ADAPTER = 1;
    public static final int LOCAL_TYPE_DLNA_ADAPTER = 3;
    public static final int LOCAL_TYPE_MOBILE_ADAPTER = 4;
    public static final int TYPE_OTHER = 5;
    public int currentType = TYPE_NONE;

    /**
     * Adapters keyed by type, filled lazily by createAdapters and emptied by stopBrowse, reset,
     * release, the auto-stop runnable and the network-off callbacks.
     */
    public SparseArray<BaseBrowseAdapter> adapters;

    public Context context;
    /**
     * Online, filtered and sorted view given to browseListener; the same list object is passed
     * each time, so a listener that keeps it sees later clears and refills.
     */
    public List<LelinkServiceInfo> serviceInfos;
    /**
     * Every service the adapters have reported, online or not, merged by uid or by name plus ip;
     * copy-on-write, so loops iterate a snapshot while callbacks add or remove entries.
     */
    public List<LelinkServiceInfo> syncedServices;

    public IBrowseListener browseListener;
    public ServiceListener serviceListener;
    public SyncListener syncListener;
    /**
     * Bound to the main looper, so the auto-stop runnable runs on the main thread.
     */
    public Handler handler;
    public LelinkDeviceManager deviceManager;
    /**
     * When true, startBrowse skips device-manager syncing and the stop paths leave the device
     * manager's devices in place.
     */
    public boolean isLocalOnly;
    public static final int ADAPTER_LOCAL = 1;
    /**
     * Bits combined in createAdapters; for example LOCAL_TYPE_DLNA_ADAPTER yields 0x10 | 0x100 =
     * 0x110, which creates the DLNA and mobile adapters.
     */
    public static final int ADAPTER_DLNA_FLAG = 0x10;
    public static final int ADAPTER_MOBILE_FLAG = 0x100;
    public boolean isStopped;
    public boolean isSynced;
    public static final String SYNC_TYPE_CODE = "2";
    public static final String LOCAL_TYPE_CODE = "1";


    public BrowserManager(Context context) {
        this(context, false);
    }

    public BrowserManager(Context context, boolean isLocalOnly) {
        this.context = context;
        this.isLocalOnly = isLocalOnly;
        adapters = new SparseArray<>();
        syncedServices = new CopyOnWriteArrayList<>();
        serviceInfos = new CopyOnWriteArrayList<>();
        serviceListener = new ServiceListener(this);
        handler = new Handler(context.getMainLooper());
        // Sync support exists only while the feature is enabled; otherwise syncListener and
        // deviceManager stay null and the uses of them below check for null.
        if (!FeatureUtil.isDisabled()) {
            syncListener = new SyncListener(this);
            deviceManager = LelinkDeviceManager.getInstance();
            deviceManager.setListener(syncListener);
        }
    }

    /**
     * Only adds adapters whose key is still empty, so repeated calls never replace adapters
     * already present. Any type not listed, TYPE_OTHER included, selects all three flags.
     */
    private void createAdapters(int type) {
        // Each flag bit selects the adapters to create; the mobile adapter is part of every non-empty set
        int flag;
        switch (type) {
            case TYPE_NONE:
                flag = 0;
                break;
            case LOCAL_TYPE_ADAPTER:
                flag = ADAPTER_LOCAL | ADAPTER_MOBILE_FLAG;
                break;
            case LOCAL_TYPE_MOBILE_ADAPTER:
                flag = ADAPTER_MOBILE_FLAG;
                break;
            case LOCAL_TYPE_DLNA_ADAPTER:
                flag = ADAPTER_DLNA_FLAG | ADAPTER_MOBILE_FLAG;
                break;
            default:
                flag = ADAPTER_LOCAL | ADAPTER_MOBILE_FLAG | ADAPTER_DLNA_FLAG;
                break;
        }
        if ((flag & ADAPTER_LOCAL) != 0) {
            if (adapters.get(LOCAL_TYPE_ADAPTER) == null) {
                // The local flag creates two adapters, the local one and the OtherAdapter under
                // TYPE_OTHER, both decided by whether the local slot is empty.
                adapters.put(LOCAL_TYPE_ADAPTER, new LocalAdapter(context, serviceListener, isLocalOnly));
                adapters.put(TYPE_OTHER, new OtherAdapter(context, serviceListener, isLocalOnly));
            }
        }
        if ((flag & ADAPTER_DLNA_FLAG) != 0) {
            if (adapters.get(LOCAL_TYPE_DLNA_ADAPTER) == null) {
                adapters.put(LOCAL_TYPE_DLNA_ADAPTER, new DlnaAdapter(context, serviceListener, isLocalOnly));
            }
        }
        if ((flag & ADAPTER_MOBILE_FLAG) != 0) {
            if (adapters.get(LOCAL_TYPE_MOBILE_ADAPTER) == null) {
                adapters.put(LOCAL_TYPE_MOBILE_ADAPTER, new MobileAdapter(context, serviceListener, isLocalOnly));
            }
        }
    }

    /**
     * Stops every adapter and empties the lists and adapters without notifying the listener,
     * unlike stopBrowse; a failing stop is logged and the loop goes on. Pending handler callbacks
     * are left in place.
     */
    public void reset() {
        currentType = TYPE_NONE;
        if (adapters != null) {
            int size = adapters.size();
            for (int i = 0; i < size; i++) {
                try {
                    BaseBrowseAdapter ba = adapters.valueAt(i);
                    if (ba != null) {
                        ba.stop();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        }
        if (serviceInfos != null) {
            serviceInfos.clear();
        }
        if (syncedServices != null) {
            syncedServices.clear();
        }
        if (adapters != null) {
            adapters.clear();
        }
        // Device-manager devices are deleted only for a manager that is not local-only.
        if (deviceManager != null && !isLocalOnly) {
            deviceManager.release();
        }
    }

    /**
     * Besides setting isStopped, this marks auth as succeeded on the device manager, which is what
     * lets a later loadDeviceManager create the wrapped DeviceManager.
     */
    public void markStopped() {
        isStopped = true;
        if (deviceManager != null) {
            deviceManager.setAuthSuccess();
        }
    }

    /**
     * Stops browsing when adapters exist, then clears both lists and reports status 2 to the
     * listener.
     */
    public synchronized void release() {
        if (adapters != null) {
            stopBrowse();
            adapters.clear();
        }
        clearAndNotify();
    }

    public List<LelinkServiceInfo> getServiceInfos() {
        return serviceInfos;
    }

    /**
     * Creates missing adapters, starts every adapter present (including ones from earlier calls),
     * syncs the device manager and schedules the auto-stop. Any exception is logged and swallowed.
     */
    public synchronized void startBrowse(int type) {
        try {
            // When the SDK is unusable no adapter starts; the listener gets an empty list with
            // status -2 if the auth status code is -101, else -1.
            if (!AuthSDK.getInstance().checkSdkUsable()) {
                Logger.w(TAG, "browser ignore, sdk unusable");
                serviceInfos.clear();
                syncedServices.clear();
                if (browseListener != null) {
                    int status;
                    if (AuthSDK.getInstance().mAuthStatusCode == -101) {
                        status = -2;
                    } else {
                        status = -1;
                    }
                    browseListener.onBrowse(status, serviceInfos);
                }
                return;
            }
            // Recorded before adapters start; onMobileEnabled reads it and restores it after its
            // own startBrowse call.
            currentType = type;
            createAdapters(type);
            int size = adapters.size();
            for (int i = 0; i < size; i++) {
                BaseBrowseAdapter ba = adapters.valueAt(i);
                ba.start();
            }
            // loadDeviceManager creates the manager only after setAuthSuccess, which markStopped
            // calls. The listener is set again after loading because setListener is ignored while
            // no manager exists.
            if (deviceManager != null && !isLocalOnly && !FeatureUtil.isDisabled()) {
                deviceManager.loadDeviceManager(context);
                deviceManager.setListener(syncListener);
                deviceManager.syncDevices();
            }

            if (handler != null) {
                // Removing all callbacks first keeps a single auto-stop pending, so each
                // startBrowse restarts the 30 s window.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Auto-stop stops and drops the adapters but keeps serviceInfos, reporting
                        // the last list with status 3.
                        if (adapters != null) {
                            Logger.d(TAG, " auto stop browse ");
                            try {
                                int size = adapters.size();
                                for (int i = 0; i < size; i++) {
                                    BaseBrowseAdapter ba = adapters.valueAt(i);
                                    if (ba != null) {
                                        ba.stop();
                                    }
                                }
                                adapters.clear();
                                if (browseListener != null) {
                                    browseListener.onBrowse(3, serviceInfos);
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }
                        }
                    }
                }, AUTO_STOP_DELAY);
            }
        } catch (Exception e) {
            Logger.w(TAG, e.toString());
        }
    }

    /**
     * Stops and drops the adapters, cancels the pending auto-stop, clears the lists with status 2,
     * and deletes device-manager devices unless local-only.
     */
    public void stopBrowse() {
        try {
            currentType = TYPE_NONE;
            if (adapters != null) {
                int size = adapters.size();
                for (int i = 0; i < size; i++) {
                    BaseBrowseAdapter ba = adapters.valueAt(i);
                    if (ba != null) {
                        ba.stop();
                    }
                }
                adapters.clear();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            clearAndNotify();

            if (deviceManager != null && !isLocalOnly) {
                deviceManager.release();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void setBrowseListener(IBrowseListener listener) {
        this.browseListener = listener;
    }

    /**
     * A match is both uids non-null and equal; otherwise, including when the uids differ, name and
     * ip must both be equal.
     */
    private synchronized boolean isSameService(LelinkServiceInfo oldInfo, LelinkServiceInfo newInfo) {
        if (oldInfo.getUid() != null && newInfo.getUid() != null) {
            if (TextUtils.equals(oldInfo.getUid(), newInfo.getUid())) {
                return true;
            }
        }
        return TextUtils.equals(oldInfo.getName(), newInfo.getName()) && TextUtils.equals(oldInfo.getIp(), newInfo.getIp());
    }

    /**
     * Receives adapter callbacks. The manager is held weakly, so callbacks that arrive after it
     * has been collected return without effect.
     */
    public static class ServiceListener implements BrowseListener {

        public WeakReference<BrowserManager> managerRef;

        public ServiceListener(BrowserManager browserManager) {
            this.managerRef = new WeakReference<>(browserManager);
        }

        @Override
        public void serviceAdded(final BrowseInfo info) {
            if (managerRef == null) {
                Logger.i(TAG, "serviceAdded imple reference is null");
                return;
            }
            if (info == null) {
                Logger.i(TAG, "serviceAdded BrowserInfo is null");
                return;
            }
            Logger.d(TAG, "serviceAdded name:" + info.getName() + " type:" + info.getType());
            BrowserManager browserManager = managerRef.get();
            if (browserManager == null) {
                return;
            }
            // Found services take the non-alive path, so every match is updated with
            // updateByBroserInfo.
            resolveInfo(false, info);
        }

        @Override
        public void serviceAlive(final BrowseInfo info) {
            Logger.d(TAG, "serviceAlive uid:" + info.getUid() + " name:"
                    + info.getName() + " type:" + info.getType());
            // Alive reports refresh uid matches with updateByAliveBroserInfo; matches by name and
            // ip still use updateByBroserInfo.
            resolveInfo(true, info);
        }

        @Override
        public void serviceRemoved(final BrowseInfo info) {
            if (managerRef == null) {
                Logger.i(TAG, "serviceAdded imple reference is null");
                return;
            }
            if (info == null) {
                Logger.i(TAG, "serviceAdded BrowserInfo is null");
                return;
            }
            BrowserManager browserManager = managerRef.get();
            if (browserManager == null) {
                return;
            }
            List<LelinkServiceInfo> syncedInfos = browserManager.syncedServices;
            // Removing from the copy-on-write list while iterating is allowed because the iterator
            // walks a snapshot. Uids decide when both are non-empty, otherwise name and ip do, and
            // every matching entry is dropped.
            for (Iterator<LelinkServiceInfo> it = syncedInfos.iterator(); it.hasNext(); ) {
                LelinkServiceInfo sInfo = it.next();
                if (!TextUtils.isEmpty(sInfo.getUid()) && !TextUtils.isEmpty(info.getUid())) {
                    if (TextUtils.equals(sInfo.getUid(), info.getUid())) {
                        syncedInfos.remove(sInfo);
                    }
                } else if (TextUtils.equals(sInfo.getName(), info.getName())
                        && TextUtils.equals(sInfo.getIp(), info.getIp())) {
                    syncedInfos.remove(sInfo);
                }
            }
            if (browserManager.browseListener != null) {
                // After a removal the visible list is rebuilt, sorted and reported with status 1,
                // but only when a listener is set.
                filterOnline(syncedInfos, browserManager.getServiceInfos());
                sortServices(browserManager.getServiceInfos());
                browserManager.browseListener.onBrowse(1, browserManager.getServiceInfos());
            }
        }

        /**
         * Updates every known service matching the info, by uid when both sides have one, else by
         * name and ip; an info with no match becomes a new LelinkServiceInfo. The visible list is
         * then rebuilt, sorted and sent with status 1.
         */
        private synchronized void resolveInfo(boolean isAlive, final BrowseInfo info) {
            if (managerRef == null) {
                Logger.d(TAG, "resolveInfo reference is null");
                return;
            }
            if (info == null) {
                Logger.d(TAG, "resolveInfo BrowserInfo is null");
                return;
            }
            BrowserManager manager = managerRef.get();
            if (manager == null) {
                Logger.d(TAG, "resolveInfo manager is null");
                return;
            }
            List<LelinkServiceInfo> syncedInfos = manager.syncedServices;
            // stays true while no known service matches the info, which then gets added
            boolean isNew = true;
            for (LelinkServiceInfo sInfo : syncedInfos) {
                if (!TextUtils.isEmpty(sInfo.getUid()) && !TextUtils.isEmpty(info.getUid())) {
                    if (TextUtils.equals(sInfo.getUid(), info.getUid())) {
                        isNew = false;
                        if (isAlive) {
                            Logger.d(TAG, "resolveInfo update 0:" + sInfo.getName() + "/" + info);
                            sInfo.updateByAliveBroserInfo(info);
                        } else {
                            Logger.d(TAG, "resolveInfo update 1:" + sInfo.getName() + "/" + info);
                            sInfo.updateByBroserInfo(info.getKey(), info);
                        }
                    }
                } else if (TextUtils.equals(sInfo.getName(), info.getName())
                        && TextUtils.equals(sInfo.getIp(), info.getIp())) {
                    Logger.d(TAG, "resolveInfo update 2:" + sInfo.getName() + "/" + info);
                    isNew = false;
                    sInfo.updateByBroserInfo(info.getKey(), info);
                }
            }
            if (isNew) {
                Logger.d(TAG, "resolveInfo  add " + info);
                syncedInfos.add(new LelinkServiceInfo(info.getKey(), info));
            }
            if (manager.browseListener != null) {
                filterOnline(syncedInfos, manager.getServiceInfos());
                sortServices(manager.getServiceInfos());
                manager.browseListener.onBrowse(1, manager.getServiceInfos());
            }
        }

        /**
         * Rebuilds resultInfos in two passes: the first finds whether any online entry's types
         * contain Lelink, the second copies online entries not already present.
         */
        private synchronized void filterOnline(List<LelinkServiceInfo> syncedInfos,
                                               List<LelinkServiceInfo> resultInfos) {
            resultInfos.clear();
            boolean isFindLelink = false;
            for (LelinkServiceInfo info : syncedInfos) {
                if (info.isOnLine()
                        && info.getTypes().contains("Lelink")) {
                    isFindLelink = true;
                    break;
                }
            }
            for (LelinkServiceInfo info : syncedInfos) {
                if (info.isOnLine() && !resultInfos.contains(info)) {
                    // With a non-empty config map, each kept entry gets its manufacturer from the
                    // map by package name, or unknow when none is found.
                    if (HapplayUtils.getConfigMaps().size() > 0) {
                        String mf = HapplayUtils.getConfigMaps().get(info.getPackageName());
                        if (TextUtils.isEmpty(mf)) {
                            mf = "unknow";
                        }
                        Logger.d(TAG, "get mf is " + mf);
                        info.setManufacturer(mf);
                    }
                    // Non-Lelink entries are dropped only when isOnlyLelink is set and at least
                    // one online Lelink entry exists; an online Lelink device plus an online
                    // DLNA-only one leaves just the first, while the DLNA one alone would be kept.
                    if (Session.getInstance().isOnlyLelink
                            && isFindLelink && !info.getTypes().contains("Lelink")) {
                        Logger.d(TAG, "filter " + info.getName() + ";" + info.getTypes());
                        continue;
                    }
                    resultInfos.add(info);
                }
            }
        }

        /**
         * Sorts by the natural order of LelinkServiceInfo on an array copy, then refills the same
         * list object so listeners holding it see the new order.
         */
        private synchronized void sortServices(List<LelinkServiceInfo> resultInfos) {
            List<LelinkServiceInfo> temp = Arrays.asList(resultInfos.toArray(new LelinkServiceInfo[0]));
            Collections.sort(temp);
            resultInfos.clear();
            resultInfos.addAll(temp);
        }
    }


    /**
     * Sends the visible list to the report service. Devices with a uid go into a comma-separated
     * uid list; a device with no uid and exactly one browse info whose types are DLNA adds
     * manufacturer|name|current time millis to the second list. Nothing is sent when the list is
     * empty.
     */
    public synchronized void reportRelation() {
        if (serviceInfos == null) {
            return;
        }
        if (serviceInfos.size() <= 0) {
            return;
        }
        StringBuilder uidSB = new StringBuilder();
        StringBuilder dlnaSB = new StringBuilder();
        for (LelinkServiceInfo info : serviceInfos) {
            String uid = info.getUid();
            if (!TextUtils.isEmpty(uid)) {
                uidSB.append(uid).append(",");
            } else {
                Map<Integer, BrowseInfo> bis = info.getBrowserInfos();
                if (bis != null && bis.size() == 1) {
                    String typeStr = info.getTypes();
                    if (typeStr.equals("DLNA")) {
                        // The DLNA entry is looked up under key 3, the value of
                        // LOCAL_TYPE_DLNA_ADAPTER.
                        BrowseInfo dlnaInfo = bis.get(3);
                        if (dlnaInfo != null && dlnaInfo.getExtras() != null) {
                            String mf = dlnaInfo.getExtras().get("manufacturer");
                            dlnaSB.append(mf).append("|").append(dlnaInfo.getName()).append("|").append(System.currentTimeMillis()).append(",");
                        }
                    }
                }
            }
        }
        // Drops the trailing comma; for example uids a and b give a,b rather than a,b,.
        if (!TextUtils.isEmpty(uidSB)) {
            uidSB.deleteCharAt(uidSB.toString().length() - 1);
        }
        if (!TextUtils.isEmpty(dlnaSB)) {
            dlnaSB.deleteCharAt(dlnaSB.toString().length() - 1);
        }
        Logger.d(TAG, "start report relation -->  ulist " + uidSB.toString() + "  dlist +" + dlnaSB.toString());
        String strengthInfo = NetworkUtil.getWifiScanResults(context);
        SourceDataReport.getInstance().relation(uidSB.toString(), dlnaSB.toString(), 200.0, 200.0, strengthInfo);
    }

    /**
     * Passes the infos to addDevices. Nothing happens when the device manager is absent.
     */
    public void addServices(LelinkServiceInfo... infos) {
        if (deviceManager != null) {
            deviceManager.addDevices(infos);
        }
    }

    /**
     * Wi-Fi coming on only clears the list and reports status 2; browsing is not restarted here.
     */
    public void onWifiEnabled() {
        Logger.d(TAG, "enableWifi");
        clearAndNotify();
    }

    /**
     * Clears and reports status 2, then stops, releases and drops every adapter, so a later
     * startBrowse builds new ones.
     */
    public void onWifiDisabled() {
        Logger.d(TAG, "disabledWifi");
        clearAndNotify();
        if (adapters != null && adapters.size() > 0) {
            int size = adapters.size();
            for (int i = 0; i < size; i++) {
                BaseBrowseAdapter ba = adapters.valueAt(i);
                ba.stop();
                ba.release();
            }
            adapters.clear();
        }
    }

    /**
     * If a browse was running, adds and starts the mobile adapter through startBrowse, which
     * starts every other present adapter too, then restores the type that startBrowse overwrote.
     */
    public void onMobileEnabled() {
        Logger.d(TAG, "enableMobile");
        clearAndNotify();
        int lastType = currentType;
        if (lastType != TYPE_NONE) {
            startBrowse(LOCAL_TYPE_MOBILE_ADAPTER);
            currentType = lastType;
        }
    }

    /**
     * Unlike onWifiDisabled, adapters are released without stop being called first.
     */
    public void onMobileDisabled() {
        Logger.d(TAG, "disabledMobile");
        clearAndNotify();
        if (adapters != null) {
            int size = adapters.size();
            for (int i = 0; i < size; i++) {
                BaseBrowseAdapter ba = adapters.valueAt(i);
                ba.release();
            }
            adapters.clear();
        }
    }

    public void onDestroy() {
    }

    /**
     * Shared by the network and stop paths: empties both lists and reports the now empty
     * serviceInfos with status 2.
     */
    private void clearAndNotify() {
        if (serviceInfos != null) {
            serviceInfos.clear();
        }
        if (syncedServices != null) {
            syncedServices.clear();
        }
        if (browseListener != null) {
            browseListener.onBrowse(2, serviceInfos);
        }
    }

    /**
     * Pushes every browse info of each synced service to the adapter registered for its type.
     */
    private void dispatchServiceInfos(List<LelinkServiceInfo> syncedServices) {
        Logger.d(TAG, "aliveDispatchLelinkServiceInfoToSession");
        if (syncedServices == null) {
            return;
        }
        for (LelinkServiceInfo serviceInfo : syncedServices) {
            Map<Integer, BrowseInfo> bis = serviceInfo.getBrowserInfos();
            if (bis != null && bis.size() > 0) {
                for (Integer type : bis.keySet()) {
                    BrowseInfo bi = bis.get(type);
                    dispatchAliveInfo(bi);
                }
            }
        }
    }

    /**
     * Infos whose type has no adapter, or that arrive after adapters were cleared, are ignored.
     */
    private void dispatchAliveInfo(BrowseInfo info) {
        Logger.d(TAG, "aliveDispatchBrowserInfoToSession info:" + info);
        if (info == null) {
            return;
        }
        if (adapters != null) {
            BaseBrowseAdapter adapter = adapters.get(info.getType());
            if (adapter != null) {
                adapter.dispatchInfo(info);
            }
        }
    }

    /**
     * A code matching a known service returns the known entry; otherwise the parsed entry's browse
     * infos are dispatched to adapters, first created as local plus mobile if none exist unless
     * the code contains platform=windows. The listener is called in every case, with null when
     * parsing gave no service. Empty codes throw.
     */
    public void addQRServiceInfo(final String qrCode, final IParceResultListener listener) {
        if (TextUtils.isEmpty(qrCode)) {
            throw new IllegalArgumentException("addQRLelinkServiceInfo QRCode can't empty");
        }
        QrParser.parse(qrCode, new IParceResultListener() {
            @Override
            public void onParceResult(int resultType, LelinkServiceInfo serviceInfo) {
                if (serviceInfo != null) {
                    LelinkServiceInfo foundInfo = QrParser.match(serviceInfo, getServiceInfos());
                    if (foundInfo == null) {
                        Logger.d(TAG, "addQRLelinkServiceInfo not equals");
                        if (adapters.size() <= 0) {
                            if (!TextUtils.isEmpty(qrCode) && qrCode.contains("platform=windows")) {
                                // do nothing
                            } else {
                                // createAdapters does not start these adapters; they only receive
                                // the infos dispatched below.
                                createAdapters(LOCAL_TYPE_ADAPTER);
                            }
                        }
                        Map<Integer, BrowseInfo> bis = serviceInfo.getBrowserInfos();
                        if (bis != null && bis.size() > 0) {
                            for (Integer type : bis.keySet()) {
                                BrowseInfo bi = bis.get(type);
                                dispatchAliveInfo(bi);
                            }
                        }
                    } else {
                        serviceInfo = foundInfo;
                    }
                    listener.onParceResult(resultType, serviceInfo);
                } else {
                    listener.onParceResult(resultType, serviceInfo);
                }
            }
        });
    }

    /**
     * Receives device lists from the device manager and merges them with browsed services.
     */
    public static class SyncListener implements DeviceManager.SyncCallback {

        public final static String TAG = "SyncListener";
        public WeakReference<BrowserManager> managerRef;

        public SyncListener(BrowserManager browserManager) {
            this.managerRef = new WeakReference<>(browserManager);
        }

        @Override
        public void onAddDevice(LelinkServiceInfo... infos) {
        }

        /**
         * Copies only entries with a non-empty uid into a new list.
         */
        private List<LelinkServiceInfo>
        filterUid(List<LelinkServiceInfo> src) {
            List<LelinkServiceInfo> dst = new CopyOnWriteArrayList<>();
            for (LelinkServiceInfo serviceInfo : src) {
                if (TextUtils.isEmpty(serviceInfo.getUid())) {
                    continue;
                }
                dst.add(serviceInfo);
            }
            return dst;
        }

        /**
         * Each synced device matching a browsed one takes that one's name, ip and browse infos. If
         * any matched, devices with a uid are written back via addDevices. All synced infos are
         * then dispatched to the adapters, matched or not.
         */
        @Override
        public void onSync(int resultType, List<LelinkServiceInfo> infos) {
            Logger.d(TAG, "SyncListener onSync:" + infos);
            if (infos == null) {
                Logger.i(TAG, "SyncListener infos is empty");
                return;
            }
            BrowserManager browserManager = managerRef.get();
            if (browserManager == null) {
                Logger.i(TAG, "onRead browserManager is empty");
                return;
            }
            boolean isChange = false;
            for (LelinkServiceInfo nS : infos) {
                for (LelinkServiceInfo oS : browserManager.syncedServices) {
                    if (browserManager.isSameService(nS, oS)) {
                        isChange = true;
                        nS.setName(oS.getName());
                        nS.setIp(oS.getIp());
                        Map<Integer, BrowseInfo> bis = oS.getBrowserInfos();
                        if (bis != null && !bis.isEmpty()) {
                            for (Integer type : bis.keySet()) {
                                BrowseInfo b = bis.get(type);
                                nS.updateByBroserInfo(b.getKey(), b);
                            }
                        }
                    }
                }
            }
            Logger.d(TAG, "SyncListener isChange:" + isChange);
            if (isChange) {
                List<LelinkServiceInfo> dStList = filterUid(infos);
                browserManager.deviceManager.addDevices(dStList.toArray(new LelinkServiceInfo[dStList.size()]));
            }
            browserManager.dispatchServiceInfos(infos);
        }
    }

}
