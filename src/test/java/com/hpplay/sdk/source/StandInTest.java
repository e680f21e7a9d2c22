/*
 * Base class for tests that drive the SDK against a StandInCloud and a StandInTv on this machine.
 * Each test gets a fresh TV with a unique uid and a freshly initialised SDK already past the
 * licence check. The helpers build the BrowseInfo records by which the TV is found on the LAN or
 * in the cloud, merge them into a LelinkServiceInfo and connect to it.
 */
package com.hpplay.sdk.source;

import android.app.Application;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.process.LelinkSdkManager;
import com.hpplay.sdk.source.push.PublicCastClient;
import com.hpplay.sdk.source.service.LelinkService;
import com.hpplay.sdk.source.service.LelinkServicePool;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCloud;
import standin.StandInTv;

/**
 * Starts the cloud and TV stand-ins and inits the SDK before each test; disconnects and stops
 * them after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected final LelinkSdkManager sdk = LelinkSdkManager.getInstance();
    protected Application app;
    protected StandInCloud cloud;
    protected StandInTv tv;

    /**
     * Whether the test begins behind the licence check.
     */
    protected boolean licensed() {
        return true;
    }

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = new StandInCloud().use();
        // nanoTime gives each test its own uid, so cloud state left by one test cannot match the
        // next TV.
        tv = new StandInTv("Living room", "tv" + System.nanoTime());
        // Reset so the wait below sees this init's licence answer and not one left over from an
        // earlier test.
        AuthSDK.getInstance().mAuthStatusCode = 0;
        sdk.initSdk(app, "10000", "secret", null, "1.0", null);
        Wait.until("the licence answer", () -> AuthSDK.getInstance().mAuthStatusCode != 0);
        if (licensed()) {
            // The test begins behind the licence check.
            AuthSDK.getInstance().mAuthStatusCode = AuthSDK.AUTH_OK;
        }
    }

    @After
    public void stopStandIns() {
        for (LelinkService service : LelinkServicePool.getInstance().getServices()) {
            service.disconnect();
        }
        tv.stop();
        cloud.stop();
        // Waits for the IM connection to drop after the cloud stops, so the next test starts with
        // it closed.
        Wait.until("the IM closed", () -> !PublicCastClient.getInstance().isConnected());
    }

    /**
     * The TV as found on the LAN by the given way, with the given extras (key, value, ...).
     */
    protected BrowseInfo lan(int type, String... extras) {
        BrowseInfo browse = new BrowseInfo(type, 1);
        browse.setName(tv.name);
        browse.setIp("127.0.0.1");
        browse.setUid(tv.uid);
        // Extras come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            browse.getExtras().put(extras[i], extras[i + 1]);
        }
        return browse;
    }

    /**
     * The TV's plain AirPlay service on the LAN.
     */
    protected BrowseInfo airplay() {
        // The port goes in as text under "airplay".
        return lan(1, "airplay", "" + tv.airplay.port());
    }

    /**
     * The TV's Lelink service on the LAN with the TXT record it announces.
     */
    protected BrowseInfo lelink() {
        BrowseInfo browse = lan(1);
        browse.getExtras().putAll(tv.txt());
        return browse;
    }

    /**
     * The TV as the cloud lists it.
     */
    protected BrowseInfo internet() {
        BrowseInfo browse = new BrowseInfo(4, 1);
        browse.setName(tv.name);
        browse.setUid(tv.uid);
        return browse;
    }

    protected static LelinkServiceInfo device(BrowseInfo... browses) {
        LelinkServiceInfo info = new LelinkServiceInfo();
        for (BrowseInfo browse : browses) {
            // Each browse record is merged into the one info under its own type.
            info.updateByBroserInfo(browse.getType(), browse);
        }
        return info;
    }

    protected LelinkServiceInfo connect(LelinkServiceInfo info) {
        sdk.connect(info);
        // Returns only once the service pool holds a service for info.
        Wait.until("the connection", () -> LelinkServicePool.getInstance().findService(info) != null);
        return info;
    }
}
