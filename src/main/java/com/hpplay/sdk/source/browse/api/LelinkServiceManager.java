package com.hpplay.sdk.source.browse.api;

import android.content.Context;
import android.content.Intent;

import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.browse.impl.BrowserManager;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.log.Logger;

import java.util.List;

/**
 * One per process: keeps the app's settings, asks for the licence and runs the browse.
 */
public class LelinkServiceManager implements ILelinkServiceManager {
    public static final String TAG = "LelinkServiceManager";
    private static LelinkServiceManager instance;
    public Context context;
    public BrowserManager browserManager;
    public AuthListener authListener;

    private LelinkServiceManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        browserManager = new BrowserManager(this.context);
    }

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
        Session session = Session.getInstance();
        session.appKey = setting.appId;
        session.appSecret = setting.secretKey;
        session.appVersion = setting.appVersion;
        session.oaid = setting.oaid;
        session.userId = setting.userId;
        AuthSDK.getInstance().authenticate(setting.appId, setting.secretKey, new AuthListener() {
            @Override
            public void onAuthSuccess(String desc, String tid) {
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

    private void checkOnline(IAPICallbackListener listener, List<LelinkServiceInfo> devices) {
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

    @Override
    public void addPinCodeServiceInfo(String pinCode, IParceResultListener listener) {
    }

    @Override
    public void addNfcTagToLelinkServiceInfo(Intent intent, IParceResultListener listener) {
    }

    @Override
    public boolean writeDeviceInfoToNfcCard(Intent intent, String text) {
        return false;
    }
}
