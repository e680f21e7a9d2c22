/*
 * Callbacks a discovery source uses to report that a BrowseInfo appeared, is still alive, or went
 * away.
 */
package com.hpplay.sdk.source.browse.listener;

import com.hpplay.sdk.source.browse.data.BrowseInfo;

public interface BrowseListener {
    void serviceAdded(BrowseInfo info);

    void serviceAlive(BrowseInfo info);

    void serviceRemoved(BrowseInfo info);
}
