/*
 * Describes one play request as plain fields with getters and setters, plus an options map keyed
 * by int codes and a list of monitor urls.
 */
package com.hpplay.sdk.source.api;

import android.content.Intent;
import android.net.Uri;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What to play and where: type 2 mirror, 101 audio, 102 video, 103 photo. The local Uri and the
 * capture intent stay with this process; the rest travels in an Intent extra.
 */
public class LelinkPlayerInfo implements Serializable {
    public int type;
    public String url;
    public String localPath;
    /**
     * Transient, like intent, so Java serialization skips both: a copy made by serializing has
     * them as null, and only the instance in this process carries them.
     */
    public transient Uri loaclUri;
    public transient Intent intent;
    public LelinkServiceInfo lelinkServiceInfo;
    /**
     * Starts empty rather than null, so getOption on a fresh object returns null instead of
     * throwing; setOption on an existing key replaces its value.
     */
    public Map<Integer, Object> options = new HashMap<>();
    /**
     * Null until setMonitors is called, so readers of getMonitors must allow for null.
     */
    public List<String> monitors;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Uri getLoaclUri() {
        return loaclUri;
    }

    public void setLocalUri(Uri uri) {
        this.loaclUri = uri;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public LelinkServiceInfo getLelinkServiceInfo() {
        return lelinkServiceInfo;
    }

    public void setLelinkServiceInfo(LelinkServiceInfo lelinkServiceInfo) {
        this.lelinkServiceInfo = lelinkServiceInfo;
    }

    /**
     * 1048632: mirror on the phone's own screen (Boolean).
     */
    public Object getOption(int key) {
        // Absent keys give null, and the value comes back as Object, so the caller casts it to the
        // type it stored.
        return options.get(key);
    }

    public void setOption(int key, Object value) {
        options.put(key, value);
    }

    /**
     * Third-party monitor URLs, each requested when playback starts.
     */
    public List<String> getMonitors() {
        return monitors;
    }

    public void setMonitors(List<String> monitors) {
        this.monitors = monitors;
    }
}
