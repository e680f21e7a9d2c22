/*
 * Small static helpers: the app's version name, a shared package-to-manufacturer map, and the host
 * and port of a url parsed with Uri.
 */
package com.hpplay.sdk.source.common.utils;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HapplayUtils {
    /**
     * Receiver app package name to manufacturer. Empty unless the app fills it.
     */
    public static final Map<String, String> CONFIG_MAPS = new HashMap<>();

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the live map itself, so entries put through it show up in CONFIG_MAPS.
     */
    public static Map<String, String> getConfigMaps() {
        return CONFIG_MAPS;
    }

    public static String getHost(String url) {
        return Uri.parse(url).getHost();
    }

    /**
     * The url's port, or the scheme's default.
     */
    public static int getPort(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getPort() > 0) {
            return uri.getPort();
        }
        return "https".equals(uri.getScheme()) ? 443 : 80;
    }
}
