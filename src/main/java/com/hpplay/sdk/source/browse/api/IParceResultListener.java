/*
 * Receives the result code of parsing a code into a receiver, together with that receiver.
 */
package com.hpplay.sdk.source.browse.api;

public interface IParceResultListener {
    void onParceResult(int resultCode, LelinkServiceInfo serviceInfo);
}
