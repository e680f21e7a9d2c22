/*
 * Receives a browse action code with a list of receivers.
 */
package com.hpplay.sdk.source.browse.api;

import java.util.List;

public interface IBrowseListener {
    void onBrowse(int action, List<LelinkServiceInfo> infos);
}
