/*
 * Holds one shared Session, created on the first getInstance, that the rest of the SDK reads for
 * the app's key, user and settings and for this phone's ids. init must run before anything needs
 * context: getHID, getIMEI and getMac read it, and Logger.enable opens its file through it. getUID
 * and getHID keep generated ids in Preference so they stay the same across launches. getIMEI and
 * getMac ask the system on every call and fall back to an empty string.
 */
package com.hpplay.sdk.source.common.store;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.hpplay.sdk.source.api.IDebugAVListener;
import com.hpplay.sdk.source.common.cloud.ThirdDataReport;
import com.hpplay.sdk.source.permission.PermissionUtils;

import java.net.NetworkInterface;
import java.util.UUID;

/**
 * Process-wide state of the SDK: this phone's ids and the settings of the app that uses it.
 */
public class Session {
    private static Session instance;
    public Context context;
    public String appKey;
    public String appSecret;
    public String appVersion;
    public String userId;
    public String oaid;
    public String tid;
    public boolean isOnlyLelink;
    public boolean debugTimestamp;
    public IDebugAVListener debugAVListener;
    public String pushUri;
    private final ThirdDataReport thirdDataReport = new ThirdDataReport();

    /**
     * Synchronized so two threads calling for the first time at once still get the same instance.
     */
    public static synchronized Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    /**
     * Keeps the application context.
     */
    public static void init(Context context) {
        // Prefers the application context so the process-wide singleton does not keep an Activity
        // alive; a context that returns no application context is kept as given.
        getInstance().context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * This phone's cast id: made on first use and kept.
     */
    public synchronized String getUID() {
        String uid = Preference.getInstance().get("key_uid");
        if (TextUtils.isEmpty(uid)) {
            // A UUID string is 36 characters; dropping its four dashes leaves 32 hex digits, and
            // the first 16 become the uid. Storing it means later calls and launches return the
            // same value.
            uid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            Preference.getInstance().put("key_uid", uid);
        }
        return uid;
    }

    /**
     * The hardware id: the Android id, or a kept random one where there is none.
     */
    public synchronized String getHID() {
        String hid = null;
        try {
            // When init has not run, context is null and this throws; the catch treats that like a
            // missing Android id and falls back to the stored one.
            hid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            hid = null;
        }
        if (TextUtils.isEmpty(hid)) {
            hid = Preference.getInstance().get("key_hid");
            if (TextUtils.isEmpty(hid)) {
                // All 32 hex digits are kept here, unlike getUID's 16.
                hid = UUID.randomUUID().toString().replace("-", "");
                Preference.getInstance().put("key_hid", hid);
            }
        }
        return hid;
    }

    /**
     * Empty unless the app holds the phone-state permission and the system gives the id.
     */
    public String getIMEI() {
        // Checked first so no system call is made before init or without READ_PHONE_STATE; both
        // cases give an empty string.
        if (context == null || PermissionUtils.checkPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The Wi-Fi MAC without separators, lower case; empty when it can't be read.
     */
    public String getMac() {
        try {
            // The wlan0 interface is tried first; only when it gives no address is WifiManager
            // asked, and its colon-separated form is reduced to the same bare lower-case form.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan != null ? wlan.getHardwareAddress() : null;
            if (address == null && context != null) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String mac = wifi.getConnectionInfo().getMacAddress();
                return mac == null ? "" : mac.replace(":", "").toLowerCase();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : address) {
                // Each byte becomes two lower-case hex digits; %02x prints a negative byte
                // unsigned, so -1 prints as ff.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public String getPushUri() {
        return pushUri;
    }

    public void setPushUri(String pushUri) {
        this.pushUri = pushUri;
    }

    public void setDebugTimestamp(boolean debugTimestamp) {
        this.debugTimestamp = debugTimestamp;
    }

    public void setDebugAVListener(IDebugAVListener debugAVListener) {
        this.debugAVListener = debugAVListener;
    }

    /**
     * One ThirdDataReport per Session, made with it and never replaced, so every caller gets the
     * same object.
     */
    public ThirdDataReport get3rdDataReport() {
        return thirdDataReport;
    }
}
