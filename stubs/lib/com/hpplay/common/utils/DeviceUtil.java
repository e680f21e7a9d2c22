// Stand-in for the maker's common library (not available): names of this phone.
package com.hpplay.common.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtil {

    public static String getBluetoothName() {
        return Build.MODEL;
    }

    /**
     * The advertising id is a Play service this library does not have; the Android id stands in.
     */
    public static String getOAID(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
    }
}
