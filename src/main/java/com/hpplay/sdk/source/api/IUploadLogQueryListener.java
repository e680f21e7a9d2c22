/*
 * Receives the text answer of an upload-log query, or an error with no details.
 */
package com.hpplay.sdk.source.api;

public interface IUploadLogQueryListener {
    void onQueryResult(String msg);

    void onError();
}
