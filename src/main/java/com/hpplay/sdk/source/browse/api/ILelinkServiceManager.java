/*
 * Declares browse control: settings and varargs options, a browse listener, and starting browse by
 * type and stopping it. It also covers adding a receiver from a QR code, a PIN code or an NFC
 * intent, and writing device text to an NFC card.
 */
package com.hpplay.sdk.source.browse.api;

import android.content.Intent;

public interface ILelinkServiceManager {
    void setLelinkSetting(LelinkSetting setting);

    void setOption(int option, Object... values);

    void setOnBrowseListener(IBrowseListener listener);

    void browse(int type);

    void stopBrowse();

    void addQRServiceInfo(String qrCode, IParceResultListener listener);

    void addPinCodeServiceInfo(String pinCode, IParceResultListener listener);

    void addNfcTagToLelinkServiceInfo(Intent intent, IParceResultListener listener);

    boolean writeDeviceInfoToNfcCard(Intent intent, String text);
}
