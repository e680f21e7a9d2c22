/*
 * Receives a result code and an untyped list as the answer to an online check.
 */
package com.hpplay.sdk.source;

import java.util.List;

public interface OnLineCheckListener {
    void onResult(int code, List list);
}
