/*
 * Drives BrowserManager's serviceListener directly with BrowseInfo records and checks what the
 * browse listener is told. The listener set in setUp flattens each report into an
 * "action:name(types)..." string collected in shown, so last() is the most recent report. The
 * tests cover merging records into one device by uid or by name and IP, the order of devices in a
 * report, removal, and the only-Lelink session flag. isOnlyLelink is static session state, so
 * tearDown resets it to keep it from leaking into other tests.
 */
package com.hpplay.sdk.source.browse.impl;

import static org.junit.Assert.assertEquals;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.common.store.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceListenerTest {
    private BrowserManager manager;
    /**
     * Each browse report is appended here as one string, oldest first.
     */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() {
        Session.init(RuntimeEnvironment.getApplication());
        manager = new BrowserManager(RuntimeEnvironment.getApplication());
        // Each report is written as the action, a colon, then name(types) for each device in
        // report order, e.g. "1:tv(Lelink)".
        manager.setBrowseListener((action, infos) -> {
            StringBuilder sb = new StringBuilder(action + ":");
            for (LelinkServiceInfo info : infos) {
                sb.append(info.getName()).append("(").append(info.getTypes()).append(")");
            }
            shown.add(sb.toString());
        });
    }

    @After
    public void tearDown() {
        // Session is a shared singleton, so a flag set by one test would otherwise carry into the
        // next.
        Session.getInstance().isOnlyLelink = false;
    }

    private static BrowseInfo info(int type, String name, String ip, String uid) {
        BrowseInfo info = new BrowseInfo(type, 1);
        info.setName(name);
        info.setIp(ip);
        info.setUid(uid);
        return info;
    }

    private String last() {
        return shown.get(shown.size() - 1);
    }

    @Test
    public void devicesMergeByUidOrByNameAndIpAndAreSorted() {
        manager.serviceListener.serviceAdded(info(3, "b-dlna", "10.0.0.3", null));
        manager.serviceListener.serviceAdded(info(1, "z-tv", "10.0.0.2", "u1"));
        // The Lelink device z-tv is reported before the DLNA-only b-dlna even though its name
        // sorts later.
        assertEquals("1:z-tv(Lelink)b-dlna(DLNA)", last());
        // This type 4 record has no IP but shares uid u1, so it merges into z-tv and adds Internet
        // instead of making a third device.
        manager.serviceListener.serviceAdded(info(4, "cloud", "", "u1"));
        // A Lelink record with no uid but matching b-dlna's name and IP merges into it.
        manager.serviceListener.serviceAdded(info(1, "b-dlna", "10.0.0.3", null));
        // Once both devices have Lelink, they are reported in name order.
        assertEquals("1:b-dlna(Lelink,DLNA)z-tv(Lelink,Internet)", last());
        // serviceAlive moves z-tv's IP; z-tv is second in getServiceInfos, matching its place in
        // the last report.
        manager.serviceListener.serviceAlive(info(1, "z-tv", "10.0.0.9", "u1"));
        assertEquals("10.0.0.9", manager.getServiceInfos().get(1).getIp());
        // Four adds and an alive update still leave only two entries.
        assertEquals(2, manager.syncedServices.size());
    }

    @Test
    public void removalGoesByUidElseNameAndIp() {
        manager.serviceListener.serviceAdded(info(1, "tv", "10.0.0.2", "u1"));
        manager.serviceListener.serviceAdded(info(3, "box", "10.0.0.3", null));
        // Removal by a matching uid ignores the record's different name and IP.
        manager.serviceListener.serviceRemoved(info(1, "renamed", "x", "u1"));
        assertEquals("1:box(DLNA)", last());
        // Without a uid, a different IP matches nothing, so box stays and the report repeats
        // unchanged.
        manager.serviceListener.serviceRemoved(info(3, "box", "10.0.0.4", null));
        assertEquals("1:box(DLNA)", last());
        manager.serviceListener.serviceRemoved(info(3, "box", "10.0.0.3", null));
        // An empty device list is reported as the action followed by nothing.
        assertEquals("1:", last());
    }

    @Test
    public void onlyLelinkHidesOtherDevicesOnlyWhenALelinkOneIsThere() {
        // With only-Lelink on, a lone DLNA device is still reported; once a Lelink device appears,
        // the DLNA one is left out.
        Session.getInstance().isOnlyLelink = true;
        manager.serviceListener.serviceAdded(info(3, "box", "10.0.0.3", null));
        assertEquals("1:box(DLNA)", last());
        manager.serviceListener.serviceAdded(info(1, "tv", "10.0.0.2", "u1"));
        assertEquals("1:tv(Lelink)", last());
    }
}
