// Stand-in for the maker's common library (not available).
package com.hpplay.common.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class NetworkUtil {

    /**
     * "ssid|bssid|level" per access point, joined with commas; empty when the scan can't be read.
     */
    public static String getWifiScanResults(Context context) {
        StringBuilder sb = new StringBuilder();
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = wifiManager.getScanResults();
            for (ScanResult result : results) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(result.SSID).append("|").append(result.BSSID).append("|").append(result.level);
            }
        } catch (Exception e) {
            return "";
        }
        return sb.toString();
    }
}
