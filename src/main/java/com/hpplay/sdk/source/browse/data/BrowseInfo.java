/*
 * A serializable record of one discovery of a device. type and createType are fixed when it is
 * constructed. Name, address, port, uid, DLNA description url and a map of further fields are
 * filled in afterwards through setters, by adapters or by QrParser.
 */
package com.hpplay.sdk.source.browse.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One way a device was found: type 1 lelink on the LAN, 3 DLNA, 4 internet. createType tells who
 * made it (the adapter, a QR code, a sync, a bare address).
 */
public class BrowseInfo implements Serializable {
    public int type;
    public int createType;
    public String name;
    public String ip;
    public int port;
    public String uid;
    public String url;
    /**
     * Starts empty, but setExtras can replace it with any map, including null. getExtras returns
     * the map itself, so a caller's changes show here.
     */
    public Map<String, String> extras = new HashMap<>();

    public BrowseInfo(int type, int createType) {
        this.type = type;
        this.createType = createType;
    }

    /**
     * The key a device stores this info under: its type.
     */
    public int getKey() {
        // The key is the type alone, so two infos of the same type yield the same key whatever
        // their address or uid.
        return type;
    }

    public int getType() {
        return type;
    }

    public int getCreateType() {
        return createType;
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

    /**
     * DLNA: the location of the device description.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        // createType and url are left out of this text.
        return "BrowseInfo{type=" + type + ", name=" + name + ", ip=" + ip + ", port=" + port + ", uid=" + uid + ", extras=" + extras + "}";
    }
}
