/*
 * Receives an interactive ad, as AdInfo, when it is shown.
 */
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.AdInfo;

public interface InteractiveAdListener {
    void onAdShow(AdInfo adInfo);
}
