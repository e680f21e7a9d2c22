/*
 * Holds the one process-wide entry point of the source SDK. It keeps the app's context, settings
 * and auth listener, and hands browse, QR, PIN and NFC requests to a single BrowserManager.
 * Building it registers a connectivity receiver that passes Wi-Fi and mobile transitions to that
 * manager. setLelinkSetting has to come first: it stores the keys in Session and starts the
 * licence check, and a successful check stores the tid and is passed to the listener set under
 * option 65540. PIN codes and NFC tags are both turned into a QR string and then take the same
 * addQRServiceInfo path as a scanned code.
 */
package com.hpplay.sdk.source.browse.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.browse.adapter.BaseBrowseAdapter;
import com.hpplay.sdk.source.browse.adapter.MobileAdapter;
import com.hpplay.sdk.source.browse.impl.BrowserManager;
import com.hpplay.sdk.source.browse.impl.QrParser;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.log.Logger;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * One per process: keeps the app's settings, asks for the licence and runs the browse.
 */
public class LelinkServiceManager implements ILelinkServiceManager {
    public static final String TAG = "LelinkServiceManager";
    /**
     * Created once, under the class lock that getInstance takes; later calls return the same
     * object.
     */
    private static LelinkServiceManager instance;
    /**
     * The application context when there is one, so the receiver registered on it lives as long as
     * the process.
     */
    public Context context;
    public BrowserManager browserManager;
    /**
     * Set through option 65540. While it is null, auth results are not passed on.
     */
    public AuthListener authListener;
    /**
     * The network state the browse last heard of.
     */
    public boolean wifiOn;
    /**
     * Both flags are tested against the single active network, so at most one of them is true at a
     * time. With Wi-Fi active, mobileOn reads false even when mobile data is on.
     */
    public boolean mobileOn;
    /**
     * Tells the browse when Wi-Fi or mobile data comes or goes. Only a change counts, so the sticky
     * broadcast that arrives on registration does nothing.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: a switch from Wi-Fi to mobile gives wifi false and then mobile true, so one
            // broadcast calls onWifiDisabled and then onMobileEnabled.
            boolean wifi = isConnected(ConnectivityManager.TYPE_WIFI);
            if (wifi != wifiOn) {
                wifiOn = wifi;
                if (wifi) {
                    browserManager.onWifiEnabled();
                } else {
                    browserManager.onWifiDisabled();
                }
            }
            boolean mobile = isConnected(ConnectivityManager.TYPE_MOBILE);
            if (mobile != mobileOn) {
                mobileOn = mobile;
                if (mobile) {
                    browserManager.onMobileEnabled();
                } else {
                    browserManager.onMobileDisabled();
                }
            }
        }
    };

    private LelinkServiceManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        browserManager = new BrowserManager(this.context);
        // Read before registering, so the sticky broadcast compares against the current state and
        // reports no change.
        wifiOn = isConnected(ConnectivityManager.TYPE_WIFI);
        mobileOn = isConnected(ConnectivityManager.TYPE_MOBILE);
        this.context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * True only when the active network exists, is connected and has the given type. A missing
     * ConnectivityManager or no active network gives false.
     */
    private boolean isConnected(int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected() && network.getType() == type;
    }

    /**
     * Only the first call's context is kept. Session.init runs on every call with the caller's
     * context, so Preference, which reads Session's context, works after any call.
     */
    public static synchronized LelinkServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new LelinkServiceManager(context);
        }
        Session.init(context);
        return instance;
    }

    /**
     * Keeps the settings in Session, then asks the licence server.
     */
    @Override
    public void setLelinkSetting(LelinkSetting setting) {
        // These fields are written before the request is made, so they stay in Session even when
        // auth fails.
        Session session = Session.getInstance();
        session.appKey = setting.appId;
        session.appSecret = setting.secretKey;
        session.appVersion = setting.appVersion;
        session.oaid = setting.oaid;
        session.userId = setting.userId;
        AuthSDK.getInstance().authenticate(setting.appId, setting.secretKey, new AuthListener() {
            @Override
            public void onAuthSuccess(String desc, String tid) {
                // The tid is stored before the app's listener hears of success, so code that the
                // listener runs can read it.
                Session.getInstance().tid = tid;
                browserManager.markStopped();
                if (authListener != null) {
                    authListener.onAuthSuccess(desc, tid);
                }
            }

            @Override
            public void onAuthFailed(int type) {
                if (authListener != null) {
                    authListener.onAuthFailed(type);
                }
            }
        });
    }

    @Override
    public void setOption(int option, Object... values) {
        // The values must match the option: 65539 takes a listener and a device list, 65540 an
        // AuthListener, 65541 a Boolean and 1048615 an ILogCallback. A wrong type or too few
        // values throws. Unknown options are only logged.
        switch (option) {
            case 65539:
                checkOnline((IAPICallbackListener) values[0], (List<LelinkServiceInfo>) values[1]);
                break;
            case 65540:
                authListener = (AuthListener) values[0];
                break;
            case 65541:
                Session.getInstance().isOnlyLelink = (Boolean) values[0];
                break;
            case 1048615:
                Logger.setLogCallback((ILogCallback) values[0]);
                break;
            default:
                Logger.i(TAG, "setOption " + option + " has no meaning here");
                break;
        }
    }

    /**
     * Asks the cloud which of the devices are online; the listener gets those, under 65539.
     */
    private void checkOnline(final IAPICallbackListener listener, final List<LelinkServiceInfo> devices) {
        // Runs on BaseBrowseAdapter.WORKER, so the listener is called on that worker thread, not
        // on the main thread.
        BaseBrowseAdapter.WORKER.execute(new Runnable() {
            @Override
            public void run() {
                // Devices with an empty uid are not asked about, and they cannot appear in the
                // result.
                List<String> uids = new ArrayList<>();
                for (LelinkServiceInfo device : devices) {
                    if (!TextUtils.isEmpty(device.getUid())) {
                        uids.add(device.getUid());
                    }
                }
                Set<String> online = MobileAdapter.getOnlineUids(uids);
                List<LelinkServiceInfo> found = new ArrayList<>();
                // Example: devices A (uid a), B (no uid) and C (uid c) with online {c} give [C].
                // Input order is kept.
                for (LelinkServiceInfo device : devices) {
                    if (online.contains(device.getUid())) {
                        found.add(device);
                    }
                }
                listener.onResult(65539, found);
            }
        });
    }

    @Override
    public void setOnBrowseListener(IBrowseListener listener) {
        browserManager.setBrowseListener(listener);
    }

    @Override
    public void browse(int type) {
        browserManager.startBrowse(type);
    }

    @Override
    public void stopBrowse() {
        browserManager.reportRelation();
        browserManager.stopBrowse();
    }

    @Override
    public void addQRServiceInfo(String qrCode, IParceResultListener listener) {
        browserManager.addQRServiceInfo(qrCode, listener);
    }

    /**
     * The cloud looks the code up among the TVs registered with it and answers with the TV's QR
     * code, which is then added like a scanned one; an unknown code gives null.
     */
    @Override
    public void addPinCodeServiceInfo(String pinCode, final IParceResultListener listener) {
        // Example: pin 1234 gives the pin address with code=1234 as its query.
        // appendQueryParameter encodes the code.
        String url = Uri.parse(CloudAPI.sPinCodeUrl).buildUpon().appendQueryParameter("code", pinCode).build().toString();
        AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(url, null), new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                String qrCode = null;
                // resultType 0 is the success path. A body without a "qr" field gives null, and so
                // does a body that is not JSON.
                if (parameter.out.resultType == 0) {
                    try {
                        qrCode = new JSONObject(parameter.out.result).optString("qr", null);
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                } else {
                    Logger.w(TAG, "pin code not found " + parameter.out.responseCode);
                }
                final String code = qrCode;
                // Both outcomes are posted to the main looper, so the listener and
                // addQRServiceInfo run on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(code)) {
                            listener.onParceResult(QrParser.RESULT_FAILED, null);
                        } else {
                            addQRServiceInfo(code, listener);
                        }
                    }
                });
            }
        });
    }

    /**
     * The first NDEF text record of the intent's messages, parsed as a QR code; none gives null.
     */
    @Override
    public void addNfcTagToLelinkServiceInfo(Intent intent, IParceResultListener listener) {
        String text = null;
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // The outer loop stops once a text is found, and the inner text == null test keeps the
        // first matching record of a message, so at most one record is read.
        for (int i = 0; messages != null && i < messages.length && text == null; i++) {
            for (NdefRecord record : ((NdefMessage) messages[i]).getRecords()) {
                if (text == null && record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                        && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    // Status byte: bit 7 is the encoding, bits 0-5 the length of the language code.
                    byte[] payload = record.getPayload();
                    // Example: status 0x02 skips 3 bytes (the status byte and a two-byte language
                    // code) and decodes as UTF-8. Status 0x82 skips the same 3 bytes and decodes
                    // as UTF-16.
                    int skip = 1 + (payload[0] & 0x3f);
                    Charset charset = (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
                    text = new String(payload, skip, payload.length - skip, charset);
                }
            }
        }
        // No messages, no text record, or an empty text each report RESULT_FAILED at once, on the
        // caller's thread.
        if (TextUtils.isEmpty(text)) {
            listener.onParceResult(QrParser.RESULT_FAILED, null);
        } else {
            addQRServiceInfo(text, listener);
        }
    }

    /**
     * Writes text as an NDEF text record to the tag in the intent; false when there is no tag or
     * it can't be written.
     */
    @Override
    public boolean writeDeviceInfoToNfcCard(Intent intent, String text) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Ndef.get returns null for a tag that does not support NDEF, which ends here with false.
        Ndef ndef = tag != null ? Ndef.get(tag) : null;
        if (ndef == null) {
            return false;
        }
        try {
            ndef.connect();
            // The inner try makes close run after the writability check and after the write,
            // whether they return or throw.
            try {
                if (!ndef.isWritable()) {
                    return false;
                }
                ndef.writeNdefMessage(new NdefMessage(NdefRecord.createTextRecord(null, text)));
                return true;
            } finally {
                ndef.close();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }
}
