/*
 * Tests device browsing end to end against a StandInCloud and a StandInTv. It covers NSD
 * announcements through the shadow NsdManager, DLNA over SSDP on loopback, the user's cloud list,
 * network changes, QR, pin and NFC codes, and the online check. setUp gives each test a fresh
 * LelinkServiceManager and an SDK past the licence check, and records every browse callback as a
 * status and the latest device list. Tests then drive events and read the outcome through device,
 * lastStatus and the parsed list.
 */
package com.hpplay.sdk.source.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;

import com.hpplay.sdk.source.OnLineCheckListener;
import com.hpplay.sdk.source.Wait;
import com.hpplay.sdk.source.browse.adapter.DlnaAdapter;
import com.hpplay.sdk.source.browse.adapter.LocalAdapter;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceManager;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.process.LelinkSdkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInCloud;
import standin.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private final LelinkSdkManager sdk = LelinkSdkManager.getInstance();
    /**
     * Every status the browse listener reported, in order.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    /**
     * Replaced whole by each browse callback, from whatever thread reports it, hence volatile.
     */
    private volatile List<LelinkServiceInfo> devices = new ArrayList<>();
    private final List<LelinkServiceInfo> parsed = new CopyOnWriteArrayList<>();
    /**
     * Keeps every parse result, null ones included, in arrival order.
     */
    private final IParceResultListener parseListener = (code, info) -> parsed.add(info);
    private Application app;
    private StandInCloud cloud;
    private StandInTv tv;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = new StandInCloud().use();
        tv = new StandInTv("Living Room", "tv-1");
        // DLNA discovery is pointed at the TV's SSDP port on loopback.
        DlnaAdapter.sSsdpHost = "127.0.0.1";
        DlnaAdapter.sSsdpPort = tv.dlna.ssdpPort();
        // The service manager is a process singleton: a fresh one on this test's application.
        Field instance = LelinkServiceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Cleared so the wait below waits for this init's licence answer.
        AuthSDK.getInstance().mAuthStatusCode = 0;
        // "user" is the account the cloud keeps device lists under, as the upload wait in the
        // cloud test checks.
        sdk.initSdk(app, "10001", "secret", "user", "1.0", "oaid");
        Wait.until("the licence answer", () -> AuthSDK.getInstance().mAuthStatusCode != 0);
        // The test begins behind the licence check.
        AuthSDK.getInstance().mAuthStatusCode = AuthSDK.AUTH_OK;
        sdk.setBrowseListener((status, infos) -> {
            devices = new ArrayList<>(infos);
            statuses.add(status);
        });
    }

    @After
    public void tearDown() {
        sdk.stopBrowse();
        tv.stop();
        cloud.stop();
    }

    private LelinkServiceInfo device(String name) {
        for (LelinkServiceInfo info : devices) {
            if (name.equals(info.getName())) {
                return info;
            }
        }
        return null;
    }

    private int lastStatus() {
        // Throws when no status has been reported yet.
        return statuses.get(statuses.size() - 1);
    }

    private ShadowNsdManager nsd() {
        return shadowOf((NsdManager) app.getSystemService(NsdManager.class));
    }

    /**
     * The TV's service appears on the LAN and resolves.
     */
    private void announce(NsdServiceInfo service) {
        // Only listeners registered for the service's type hear onServiceFound; the resolve
        // listeners for that service then get the resolved record.
        for (NsdManager.DiscoveryListener listener : nsd().getDiscoveryListeners(service.getServiceType())) {
            listener.onServiceFound(service);
        }
        for (NsdManager.ResolveListener listener : nsd().getResolveListeners(service)) {
            listener.onServiceResolved(service);
        }
    }

    private void setNetwork(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so receivers of the connectivity broadcast act before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wifiBrowseFindsLelinkAndPlainAirplayReceivers() {
        sdk.browse(true, false);
        announce(tv.nsdLelink());
        // After a find, the last status is 1.
        assertEquals(1, lastStatus());
        assertEquals("tv-1", device("Living Room").getUid());
        // The TV's own AirPlay service is left to its lelink entry; a plain AirPlay receiver is added.
        announce(tv.nsdAirplay());
        NsdServiceInfo plain = tv.nsdAirplay();
        plain.setServiceName("Plain");
        announce(plain);
        assertEquals(2, devices.size());
        // The browse record under 1 carries the port from each announcement: lelinkport for the
        // TV, airplay for the plain receiver.
        assertEquals(String.valueOf(tv.lelink.port()), device("Living Room").getBrowserInfos().get(1).getExtras().get("lelinkport"));
        assertEquals(String.valueOf(tv.airplay.port()), device("Plain").getBrowserInfos().get(1).getExtras().get("airplay"));
        // Losing the lelink service removes only the TV it belongs to.
        nsd().getDiscoveryListeners(LocalAdapter.SERVICE_TYPE).get(0).onServiceLost(tv.nsdLelink());
        assertNull(device("Living Room"));
        assertNotNull(device("Plain"));
    }

    @Test
    public void cloudBrowseFindsDlnaRenderersAndTheUsersOnlineDevices() throws Exception {
        // What the licence answer does: it enables the cloud device manager.
        ((LelinkServiceManager) sdk.mLelinkServiceManager).browserManager.markStopped();
        sdk.browse(false, true);
        Wait.until("the DLNA renderer", () -> device("Living Room") != null);
        // A device found only over SSDP has type DLNA, and its manufacturer comes from the
        // renderer.
        assertEquals("DLNA", device("Living Room").getTypes());
        assertEquals("StandIn", device("Living Room").getManufacturer());
        // The DLNA record, under 3, keeps the renderer's description location as its url.
        assertEquals(tv.dlna.location(), device("Living Room").getBrowserInfos().get(3).getUrl());
        // An added device is kept in the user's cloud list; online, it is found there.
        LelinkServiceInfo connected = new LelinkServiceInfo();
        connected.setUid("tv-2");
        connected.setName("Bedroom");
        ((LelinkServiceManager) sdk.mLelinkServiceManager).browserManager.addServices(connected);
        // The added device is uploaded to the cloud under the user given in setUp.
        Wait.until("the upload", () -> cloud.devices.kept.containsKey("user") && cloud.devices.kept.get("user").containsKey("tv-2"));
        cloud.devices.setOnline("tv-2");
        // A second cloud browse picks up tv-2 now that it is online.
        sdk.browse(false, true);
        Wait.until("the cloud device", () -> device("Bedroom") != null);
        assertEquals("Internet", device("Bedroom").getTypes());
        // A DLNA byebye removes that renderer but leaves the cloud device.
        tv.dlna.byebye();
        Wait.until("the byebye", () -> device("Living Room") == null);
        assertNotNull(device("Bedroom"));
    }

    @Test
    public void bothBrowsesEveryWayStopClearsAndTheLicenceCheckStays() {
        sdk.browse(true, true);
        announce(tv.nsdLelink());
        // Types join every way a device was found, here "Lelink,DLNA".
        Wait.until("lelink and DLNA", () -> device("Living Room") != null && device("Living Room").getTypes().equals("Lelink,DLNA"));
        assertFalse(cloud.requestsTo("/devices").isEmpty());
        sdk.stopBrowse();
        // Stopping reports 2, empties the list and unregisters NSD discovery.
        assertEquals(2, lastStatus());
        assertTrue(devices.isEmpty());
        // The result is null, not empty: no discovery listener remains for the service type.
        assertNull(nsd().getDiscoveryListeners(LocalAdapter.SERVICE_TYPE));
        AuthSDK.getInstance().mAuthStatusCode = AuthSDK.AUTH_REFUSED;
        sdk.browse(true, true);
        // With the licence refused, browse reports -2 at once.
        assertEquals(-2, lastStatus());
    }

    @Test
    public void browseStopsByItselfAfter30Seconds() {
        sdk.browse(true, false);
        announce(tv.nsdLelink());
        // At 29 seconds the browse still runs; the thirtieth second ends it with status 3, keeping
        // the found devices but stopping NSD discovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(1, lastStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, lastStatus());
        assertNotNull(device("Living Room"));
        assertNull(nsd().getDiscoveryListeners(LocalAdapter.SERVICE_TYPE));
    }

    @Test
    public void onMobileDataTheBrowseGoesOnThroughTheCloudOnly() {
        // tv-2 is in the user's cloud list and online before browsing starts.
        cloud.devices.keep("user", "tv-2", "Bedroom");
        cloud.devices.setOnline("tv-2");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        sdk.browse(true, false);
        announce(tv.nsdLelink());
        Wait.until("both devices", () -> devices.size() == 2);
        // Switching to mobile data stops NSD discovery and drops the LAN-only TV, while the cloud
        // device is listed again.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertNull(nsd().getDiscoveryListeners(LocalAdapter.SERVICE_TYPE));
        Wait.until("the cloud device", () -> device("Bedroom") != null);
        assertNull(device("Living Room"));
    }

    @Test
    public void qrCodeAddsTheTvAndItIsListedOnceItAnswers() {
        cloud.devices.setOnline("tv-1");
        sdk.addQRCodeToLelinkServiceInfo(tv.qrCode(), parseListener);
        // The QR result is read without waiting, so this parse reports synchronously.
        LelinkServiceInfo info = parsed.get(0);
        assertEquals("Lelink,Internet", info.getTypes());
        assertEquals("127.0.0.1", info.getIp());
        assertEquals("tv-1", info.getUid());
        assertEquals("Living Room", info.getName());
        // The lelink record keeps vv from the QR code.
        assertEquals("2", info.getBrowserInfos().get(1).getExtras().get("vv"));
        // Beyond parsing, the TV later shows in the browse list.
        Wait.until("the TV answers", () -> device("Living Room") != null);
    }

    @Test
    public void pinCodeAndNfcTagAddTheTv() {
        cloud.devices.registerPin("123456", tv.qrCode());
        sdk.addPinCodeToLelinkServiceInfo("123456", parseListener);
        // The pin lookup answers asynchronously; the NFC tag below parses at once.
        Wait.until("the pin code", () -> parsed.size() == 1);
        assertEquals("tv-1", parsed.get(0).getUid());
        // The tag carries the same QR text in an NDEF text record.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", tv.qrCode()));
        sdk.addNfcTagToLelinkServiceInfo(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message}), parseListener);
        assertEquals("tv-1", parsed.get(1).getUid());
    }

    @Test
    public void codesThatTellOfNoTvGiveNull() {
        // An empty QR code throws instead of reporting null.
        assertThrows(IllegalArgumentException.class, () -> sdk.addQRCodeToLelinkServiceInfo("", parseListener));
        sdk.addQRCodeToLelinkServiceInfo("http://127.0.0.1/cast?name=Nobody", parseListener);
        sdk.addNfcTagToLelinkServiceInfo(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED), parseListener);
        sdk.addPinCodeToLelinkServiceInfo("000000", parseListener);
        // Only the pin lookup is asynchronous, so waiting for three results covers all of them.
        Wait.until("the unknown pin code", () -> parsed.size() == 3);
        assertEquals(Arrays.asList(null, null, null), parsed);
        // An intent without a tag cannot be written, so the write reports false.
        assertFalse(sdk.writeDeviceDataToNfcCard(new Intent(), tv.qrCode()));
    }

    @Test
    public void onlineCheckAnswersWithTheDevicesTheCloudSeesOnline() {
        cloud.devices.setOnline("tv-1");
        LelinkServiceInfo online = new LelinkServiceInfo();
        online.setUid("tv-1");
        LelinkServiceInfo offline = new LelinkServiceInfo();
        offline.setUid("tv-9");
        List<List> answers = new CopyOnWriteArrayList<>();
        // Option 65539 takes the listener and the devices to check; the answer lists only those
        // the cloud has online.
        sdk.setOption(65539, (OnLineCheckListener) (code, list) -> answers.add(list), Arrays.asList(online, offline));
        Wait.until("the answer", () -> answers.size() == 1);
        // tv-9 was never set online, so only tv-1 comes back.
        assertEquals(Collections.singletonList(online), answers.get(0));
    }
}
