/*
 * Runs the SDK's licence check. authenticate sends Session's UID and HID with the app id in the
 * query, and the id and secret in a JSON body, to sAuthUrl. On the HTTP callback, only a body with
 * status 200 yields a tid and marks the SDK usable; anything else records why it failed.
 * mAuthStatusCode holds that outcome for checkSdkUsable, and each later authenticate call
 * overwrites it with the newest answer.
 */
package com.hpplay.sdk.source.common.cloud;

import android.net.Uri;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.log.Logger;

import org.json.JSONObject;

/**
 * The licence check: the SDK is usable only after the licence server accepted this app.
 */
public class AuthSDK {
    public static final String TAG = "AuthSDK";
    public static final int AUTH_OK = 200;
    /**
     * The licence server refused this app.
     */
    public static final int AUTH_REFUSED = -101;
    /**
     * The licence server could not be asked.
     */
    public static final int AUTH_UNREACHABLE = -1;
    private static final AuthSDK INSTANCE = new AuthSDK();
    /**
     * 0 until the licence server has answered.
     */
    public volatile int mAuthStatusCode = 0;

    public static AuthSDK getInstance() {
        return INSTANCE;
    }

    public boolean checkSdkUsable() {
        return mAuthStatusCode == AUTH_OK;
    }

    /**
     * Asks the licence server about appId and secretKey and tells the listener.
     */
    public void authenticate(String appId, String secretKey, final AuthListener listener) {
        Session session = Session.getInstance();
        String url = Uri.parse(CloudAPI.sAuthUrl).buildUpon()
                .appendQueryParameter("appid", appId)
                .appendQueryParameter("uid", session.getUID())
                .appendQueryParameter("hid", session.getHID()).build().toString();
        // The secret goes only in this body, never in the query string.
        JSONObject body = new JSONObject();
        try {
            body.put("appid", appId);
            body.put("secret", secretKey);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(url, body.toString()), new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                String tid = null;
                if (parameter.out.resultType == 0) {
                    try {
                        JSONObject answer = new JSONObject(parameter.out.result);
                        // Success needs resultType 0 and a body status of 200. An HTTP reply with
                        // any other body status counts as a failure.
                        if (answer.optInt("status") == AUTH_OK) {
                            tid = answer.optString("tid");
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
                if (tid != null) {
                    mAuthStatusCode = AUTH_OK;
                    listener.onAuthSuccess("auth success", tid);
                } else {
                    // responseCode 0 means no HTTP reply came, which gives AUTH_UNREACHABLE (-1).
                    // Example: HTTP 200 with body status 403 leaves tid null with responseCode
                    // 200, which gives AUTH_REFUSED (-101). The listener receives the same code.
                    mAuthStatusCode = parameter.out.responseCode == 0 ? AUTH_UNREACHABLE : AUTH_REFUSED;
                    Logger.w(TAG, "auth failed " + parameter.out.responseCode);
                    listener.onAuthFailed(mAuthStatusCode);
                }
            }
        });
    }
}
