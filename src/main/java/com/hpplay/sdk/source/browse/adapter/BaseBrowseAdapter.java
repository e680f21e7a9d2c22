package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;

public abstract class BaseBrowseAdapter {
    public Context context;
    public BrowseListener listener;
    public boolean isLocalOnly;

    public BaseBrowseAdapter(Context context, BrowseListener listener, boolean isLocalOnly) {
        this.context = context;
        this.listener = listener;
        this.isLocalOnly = isLocalOnly;
    }

    public abstract void start();

    public abstract void stop();

    public void release() {
        stop();
    }

    public void dispatchInfo(BrowseInfo info) {
    }
}
