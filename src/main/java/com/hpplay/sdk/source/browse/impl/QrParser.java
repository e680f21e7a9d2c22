package com.hpplay.sdk.source.browse.impl;

import android.net.Uri;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.adapter.BaseBrowseAdapter;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A receiver's QR code: a URL whose query carries its fields (ip, port, name, uid, the TXT keys,
 * platform). It gives a type-1 entry when it has an address and a type-4 entry when it has a uid.
 */
public class QrParser {
    public static final String TAG = "QrParser";
    public static final int RESULT_OK = 1;
    public static final int RESULT_FAILED = 0;

    /**
     * The listener gets the receiver, or null when the code tells of none.
     */
    public static void parse(String code, IParceResultListener listener) {
        Map<String, String> fields = new HashMap<>();
        try {
            Uri uri = Uri.parse(code.trim());
            for (String key : uri.getQueryParameterNames()) {
                fields.put(key, uri.getQueryParameter(key));
            }
        } catch (Exception e) {
            Logger.w(TAG, "not a receiver code: " + code);
        }
        String ip = fields.remove("ip");
        String name = fields.remove("name");
        String uid = fields.remove("uid");
        int port = 0;
        try {
            port = Integer.parseInt(fields.remove("port"));
        } catch (Exception e) {
            Logger.d(TAG, "no port in the code");
        }
        if (!TextUtils.isEmpty(uid) && !fields.containsKey("u")) {
            fields.put("u", uid);
        }
        LelinkServiceInfo serviceInfo = new LelinkServiceInfo();
        if (!TextUtils.isEmpty(ip)) {
            serviceInfo.updateByBroserInfo(1, newBrowseInfo(1, name, ip, port, uid, fields));
        }
        if (!TextUtils.isEmpty(uid)) {
            serviceInfo.updateByBroserInfo(4, newBrowseInfo(4, name, ip, port, uid, fields));
        }
        if (serviceInfo.getBrowserInfos().isEmpty()) {
            listener.onParceResult(RESULT_FAILED, null);
        } else {
            listener.onParceResult(RESULT_OK, serviceInfo);
        }
    }

    private static BrowseInfo newBrowseInfo(int type, String name, String ip, int port, String uid, Map<String, String> extras) {
        BrowseInfo info = new BrowseInfo(type, BaseBrowseAdapter.CREATE_QR);
        info.setName(name);
        info.setIp(ip);
        info.setPort(port);
        info.setUid(uid);
        info.setExtras(new HashMap<>(extras));
        return info;
    }

    /**
     * The entry of list that is the same receiver as info, or null.
     */
    public static LelinkServiceInfo match(LelinkServiceInfo info, List<LelinkServiceInfo> list) {
        for (LelinkServiceInfo known : list) {
            if (info.equals(known)) {
                return known;
            }
        }
        return null;
    }
}
