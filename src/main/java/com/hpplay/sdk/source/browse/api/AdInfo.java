/*
 * Reads an ad from JSON, reading a nested subCreative the same way, recursively.
 */
package com.hpplay.sdk.source.browse.api;

import org.json.JSONObject;

/**
 * An interactive ad pushed by the receiver's side.
 */
public class AdInfo {
    public int creativeId;
    public String adSessionId;
    public AdInfo subCreative;

    public AdInfo(JSONObject json) {
        // optInt and optString give 0 and the empty text for missing keys, so a missing field
        // never throws.
        creativeId = json.optInt("creativeId");
        adSessionId = json.optString("adSessionId");
        JSONObject sub = json.optJSONObject("subCreative");
        subCreative = sub != null ? new AdInfo(sub) : null;
    }

    public int getCreativeId() {
        return creativeId;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public AdInfo getSubCreative() {
        return subCreative;
    }
}
