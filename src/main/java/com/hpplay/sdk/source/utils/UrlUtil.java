/*
 * Makes random identifiers from UUIDs and shortens pushed media locations for reporting.
 */
package com.hpplay.sdk.source.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.UUID;

public class UrlUtil {

    public static String createSessionId() {
        return UUID.randomUUID().toString();
    }

    public static String createUploadId() {
        // The 36-character UUID text without its four dashes, so 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String createMirrorId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The pushed media as reported: the url without its query, or the file name of a local path.
     */
    public static String toPushUri(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // Only the first ? counts.
        int query = url.indexOf('?');
        String plain = query >= 0 ? url.substring(0, query) : url;
        return plain.startsWith("/") ? Uri.encode(plain.substring(plain.lastIndexOf('/') + 1)) : plain;
    }
}
