package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.listener.BrowseListener;

public class OtherAdapter extends BaseBrowseAdapter {
    public OtherAdapter(Context context, BrowseListener listener, boolean isLocalOnly) {
        super(context, listener, isLocalOnly);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
