package com.hpplay.sdk.source.browse.impl;

import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

public class QrParser {
    public static void parse(String code, IParceResultListener listener) {
        listener.onParceResult(0, null);
    }

    public static LelinkServiceInfo match(LelinkServiceInfo info, List<LelinkServiceInfo> list) {
        return null;
    }
}
