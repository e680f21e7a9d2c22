/*
 * Exercises the rules LelinkServicePool uses to add, replace, find and remove services, using a
 * minimal LelinkService subclass that carries only a name, ip, uid, protocol and connection id and
 * always reports itself connected. The pool is a singleton, so setUp initialises it and empties
 * its list before every test. The tests show that a new service for the same device replaces and
 * stops the old one, that only one protocol 4 service is kept, that removal matches by connection
 * id, and that lookup matches by uid or by name and ip together.
 */
package com.hpplay.sdk.source.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.player.BasePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LelinkServicePoolTest {
    private LelinkServicePool pool;

    /**
     * Overrides only what the pool reads; disconnect and setFailListener do nothing, and the
     * inherited stopped flag is read afterwards to see whether the pool released a service.
     */
    static class Service extends LelinkService {
        final int protocol;

        Service(String name, String ip, String uid, int protocol, String connectionId) {
            this.protocol = protocol;
            // The connection id is what removeService matches on.
            this.connectionId = connectionId;
            serviceInfo = new LelinkServiceInfo();
            serviceInfo.setName(name);
            serviceInfo.setIp(ip);
            serviceInfo.setUid(uid);
        }

        public LelinkServiceInfo getServiceInfo() {
            return serviceInfo;
        }

        public void setFailListener(ConnectFailedListener failListener) {
        }

        public BasePlayer getPlayer() {
            return null;
        }

        public boolean isConnected() {
            return true;
        }

        public int getProtocolType() {
            return protocol;
        }

        public void disconnect() {
        }
    }

    @Before
    public void setUp() {
        LelinkServicePool.init(RuntimeEnvironment.getApplication());
        pool = LelinkServicePool.getInstance();
        // Emptied because services added by earlier tests would remain in the singleton.
        pool.getServices().clear();
    }

    @Test
    public void theSameDeviceReplacesAndReleasesTheOldService() {
        Service old = new Service("tv", "10.0.0.2", "u1", 1, "c1");
        Service other = new Service("box", "10.0.0.3", null, 3, "c2");
        pool.addService(old);
        pool.addService(other);
        // Same uid "u1" with a different name, ip and protocol still counts as the same device, so
        // it replaces old instead of becoming a third entry.
        Service again = new Service("renamed", "10.0.0.9", "u1", 5, "c3");
        pool.addService(again);
        assertTrue(old.stopped);
        assertEquals(2, pool.getServices().size());
        assertTrue(pool.getServices().contains(again));
        assertFalse(pool.getServices().contains(old));
    }

    @Test
    public void onlyOneInternetServiceIsKept() {
        // Both use protocol 4; the later one is kept and the first is stopped, even though their
        // uids differ.
        Service first = new Service("a", "1", "u1", 4, "c1");
        Service second = new Service("b", "2", "u2", 4, "c2");
        pool.addService(first);
        pool.addService(second);
        assertEquals(1, pool.getServices().size());
        assertSame(second, pool.getServices().get(0));
        assertTrue(first.stopped);
    }

    @Test
    public void aServiceWithoutInfoIsNotPooled() {
        Service none = new Service("a", "1", null, 1, "c1");
        // Cleared after construction; the pool then skips the service instead of storing it.
        none.serviceInfo = null;
        pool.addService(none);
        assertEquals(0, pool.getServices().size());
    }

    @Test
    public void removeAndFindGoByConnectionIdAndDevice() {
        Service a = new Service("tv", "10.0.0.2", null, 1, "c1");
        pool.addService(a);
        // Same name and ip but connection id "other" removes nothing, while "x"/"y" with "c1"
        // below is removed, so removal goes by connection id alone.
        assertFalse(pool.removeService(new Service("tv", "10.0.0.2", null, 1, "other")));
        LelinkServiceInfo byNameAndIp = new LelinkServiceInfo();
        byNameAndIp.setName("tv");
        byNameAndIp.setIp("10.0.0.2");
        // With no uid, findService matches on name and ip together; changing only the ip misses.
        assertSame(a, pool.findService(byNameAndIp));
        byNameAndIp.setIp("10.0.0.3");
        assertNull(pool.findService(byNameAndIp));
        assertTrue(pool.removeService(new Service("x", "y", null, 1, "c1")));
        assertEquals(0, pool.getServices().size());
    }

    @Test
    public void isSameServiceRules() {
        LelinkServiceInfo a = new Service("tv", "1", "u1", 1, null).serviceInfo;
        // With false as the last argument: a shared uid matches despite a different name and ip, a
        // differing uid still matches when name and ip agree, a different ip with a different uid
        // does not, and null never matches.
        assertTrue(pool.isSameService(a, new Service("other", "2", "u1", 1, null).serviceInfo, false));
        assertTrue(pool.isSameService(a, new Service("tv", "1", "u2", 1, null).serviceInfo, false));
        assertFalse(pool.isSameService(a, new Service("tv", "2", "u2", 1, null).serviceInfo, false));
        assertFalse(pool.isSameService(a, null, false));
    }
}
