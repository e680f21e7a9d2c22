/*
 * Checks how LelinkServiceInfo decides identity and merges browse records, using BrowseInfo values
 * built by info(). A uid decides equality when both sides have one, and name plus IP decide it
 * when one side lacks a uid. Each update adds its type to the joined type string and fills only
 * fields that are still empty. An alive update moves the IP both on the device and in its stored
 * browse record.
 */
package com.hpplay.sdk.source.browse.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.browse.data.BrowseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LelinkServiceInfoTest {

    /**
     * Builds a BrowseInfo of the given type with the second constructor argument fixed at 1; uid
     * may be null to model a device seen without one.
     */
    static BrowseInfo info(int type, String name, String ip, String uid) {
        BrowseInfo info = new BrowseInfo(type, 1);
        info.setName(name);
        info.setIp(ip);
        info.setUid(uid);
        return info;
    }

    @Test
    public void equalsByUidElseByNameAndIp() {
        LelinkServiceInfo a = new LelinkServiceInfo(1, info(1, "tv", "10.0.0.2", "u1"));
        // A type 4 record with a different name and IP still equals a, because the uids match.
        assertEquals(a, new LelinkServiceInfo(4, info(4, "other", "x", "u1")));
        // Same name and IP but a different uid is not equal, so a uid on both sides outranks name
        // and IP.
        assertNotEquals(a, new LelinkServiceInfo(1, info(1, "tv", "10.0.0.2", "u2")));
        // With no uid on one side, matching name and IP make the two equal; the next assertion
        // shows a different IP breaks that.
        assertEquals(a, new LelinkServiceInfo(3, info(3, "tv", "10.0.0.2", null)));
        assertNotEquals(a, new LelinkServiceInfo(3, info(3, "tv", "10.0.0.3", null)));
    }

    @Test
    public void typesAreJoinedAndDlnaAloneIsExact() {
        LelinkServiceInfo dlna = new LelinkServiceInfo(3, info(3, "tv", "10.0.0.2", null));
        assertEquals("DLNA", dlna.getTypes());
        // A type 1 update on a DLNA-only device gives "Lelink,DLNA", with Lelink listed first
        // although it was added second.
        dlna.updateByBroserInfo(1, info(1, "tv", "10.0.0.2", "u1"));
        assertEquals("Lelink,DLNA", dlna.getTypes());
        // An instance built with no arguments reports offline, while one built from a browse
        // record reports online.
        assertFalse(new LelinkServiceInfo().isOnLine());
        assertTrue(dlna.isOnLine());
    }

    @Test
    public void anUpdateFillsOnlyEmptyFieldsAndAnAliveOneMovesTheAddress() {
        LelinkServiceInfo tv = new LelinkServiceInfo(1, info(1, "tv", "10.0.0.2", null));
        // The type 4 update carries its own name and IP, but only the uid is taken from it,
        // because the device had none.
        tv.updateByBroserInfo(4, info(4, "cloud name", "10.9.9.9", "u1"));
        assertEquals("tv", tv.getName());
        assertEquals("10.0.0.2", tv.getIp());
        assertEquals("u1", tv.getUid());
        tv.updateByAliveBroserInfo(info(1, "tv", "10.0.0.7", null));
        assertEquals("10.0.0.7", tv.getIp());
        // The alive update rewrites the IP in the stored browse records as well as the device's
        // own IP.
        assertEquals("10.0.0.7", tv.getBrowserInfos().get(1).getIp());
    }
}
