/*
 * Merges the reports about one receiver. Each BrowseInfo is kept in browserInfos under its browse
 * type, and the summary fields name, ip, port, uid and manufacturer are filled from them.
 * updateByBroserInfo fills only fields that are still empty, while updateByAliveBroserInfo first
 * lets a fresh report move ip and port. equals treats two infos as one receiver by uid, or by name
 * and ip when a uid is missing, and compareTo puts lelink receivers first.
 */
package com.hpplay.sdk.source.browse.api;

import android.text.TextUtils;

import com.hpplay.sdk.source.browse.data.BrowseInfo;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One receiver, with every way it was found keyed by the browse type.
 */
public class LelinkServiceInfo implements Comparable<LelinkServiceInfo>, Serializable {
    public String name;
    public String ip;
    public int port;
    public String uid;
    public String manufacturer;
    public boolean connect;
    /**
     * A sorted concurrent map, so getTypes and getExtra walk keys in ascending order and can read
     * while other threads write.
     */
    public Map<Integer, BrowseInfo> browserInfos = new ConcurrentSkipListMap<>();

    public LelinkServiceInfo() {
    }

    public LelinkServiceInfo(int key, BrowseInfo info) {
        updateByBroserInfo(key, info);
    }

    /**
     * Stores the info under key and fills the fields that are still empty from it.
     */
    public void updateByBroserInfo(int key, BrowseInfo info) {
        if (info == null) {
            return;
        }
        // The first source to give a field keeps it: found by DLNA as "TV" and then by lelink as
        // "Living room", the name stays "TV", though both infos are stored.
        browserInfos.put(key, info);
        if (TextUtils.isEmpty(name)) {
            name = info.getName();
        }
        if (TextUtils.isEmpty(ip)) {
            ip = info.getIp();
        }
        if (port <= 0) {
            port = info.getPort();
        }
        if (TextUtils.isEmpty(uid)) {
            uid = info.getUid();
        }
        // manufacturer is read only from the extras, where DlnaAdapter puts it.
        if (TextUtils.isEmpty(manufacturer) && info.getExtras() != null) {
            manufacturer = info.getExtras().get("manufacturer");
        }
    }

    /**
     * A fresh report of a way already known: it replaces the stored one, and the address follows it.
     */
    public void updateByAliveBroserInfo(BrowseInfo info) {
        if (info == null) {
            return;
        }
        browserInfos.put(info.getKey(), info);
        // ip and port are set before updateByBroserInfo runs, so its empty-only rule no longer
        // holds them back; the other fields still keep their first value.
        if (!TextUtils.isEmpty(info.getIp())) {
            ip = info.getIp();
        }
        if (info.getPort() > 0) {
            port = info.getPort();
        }
        updateByBroserInfo(info.getKey(), info);
    }

    public boolean isOnLine() {
        return !browserInfos.isEmpty();
    }

    /**
     * The ways the device was found, in key order: for example "Lelink,DLNA".
     */
    public String getTypes() {
        StringBuilder sb = new StringBuilder();
        for (Integer key : browserInfos.keySet()) {
            // Keys 1, 3 and 4 have names and any other key is Other; the indexOf check writes
            // Other once, so keys {1, 2, 3, 5} give "Lelink,Other,DLNA".
            String type = key == 1 ? "Lelink" : key == 3 ? "DLNA" : key == 4 ? "Internet" : "Other";
            if (sb.indexOf(type) < 0) {
                sb.append(sb.length() > 0 ? "," : "").append(type);
            }
        }
        return sb.toString();
    }

    private String getExtra(String key) {
        // Returns the first non-empty value in key order, so a key-1 entry's value wins over a
        // key-3 one.
        for (BrowseInfo info : browserInfos.values()) {
            if (info.getExtras() != null && !TextUtils.isEmpty(info.getExtras().get(key))) {
                return info.getExtras().get(key);
            }
        }
        return null;
    }

    public String getAppId() {
        return getExtra("appid");
    }

    public String getPackageName() {
        return getExtra("packagename");
    }

    public Map<Integer, BrowseInfo> getBrowserInfos() {
        return browserInfos;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    /**
     * The same device: the same non-empty uid, else the same name and ip.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LelinkServiceInfo)) {
            return false;
        }
        LelinkServiceInfo other = (LelinkServiceInfo) o;
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(other.uid)) {
            return TextUtils.equals(uid, other.uid);
        }
        return TextUtils.equals(name, other.name) && TextUtils.equals(ip, other.ip);
    }

    @Override
    public int hashCode() {
        // One value for every object keeps hashCode consistent with equals, which can match two
        // infos by uid alone or by name and ip alone.
        return 0;
    }

    /**
     * Lelink receivers first, then by name.
     */
    @Override
    public int compareTo(LelinkServiceInfo o) {
        boolean lelink = browserInfos.containsKey(1);
        boolean otherLelink = o.browserInfos.containsKey(1);
        if (lelink != otherLelink) {
            return lelink ? -1 : 1;
        }
        // String.valueOf turns a null name into the text "null", so it sorts as that text rather
        // than throwing.
        return String.valueOf(name).compareTo(String.valueOf(o.name));
    }

    @Override
    public String toString() {
        return "LelinkServiceInfo{name=" + name + ", ip=" + ip + ", port=" + port + ", uid=" + uid + ", types=" + getTypes() + ", connect=" + connect + "}";
    }
}
