package com.hpplay.sdk.source.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.process.LelinkSdkManager;
import com.hpplay.sdk.source.push.PublicCastClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInCloud;
import standin.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * What the connect listener heard: "connect TYPE" (with " pooled" when the service was already
     * in the pool) or "WHAT/EXTRA" for a disconnect.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final IConnectListener listener = new IConnectListener() {
        @Override
        public void onConnect(LelinkServiceInfo info, int type) {
            heard.add("connect " + type + (LelinkServicePool.getInstance().findService(info) != null ? " pooled" : ""));
        }

        @Override
        public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
            heard.add(what + "/" + extra);
        }
    };
    private StandInCloud cloud;
    private StandInTv tv;

    @Before
    public void setUp() throws Exception {
        cloud = new StandInCloud().use();
        tv = new StandInTv("Living room", "tv" + System.nanoTime());
        LelinkSdkManager.getInstance().initSdk(RuntimeEnvironment.getApplication(), "10000", "secret", null, "1.0", null);
        LelinkSdkManager.getInstance().setConnectListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        for (LelinkService service : LelinkServicePool.getInstance().getServices()) {
            service.disconnect();
        }
        tv.stop();
        cloud.stop();
        waitFor(() -> !PublicCastClient.getInstance().isConnected(), 10);
    }

    @Test
    public void newLelinkFetchesTxtFromRemotePortThenConnectsWithSideChannel() throws Exception {
        tv.lelink.platform = 106;
        LelinkServiceInfo info = device(lan(1, "vv", "2", "remote", "" + tv.lelink.port()));

        connect(info, "connect 5 pooled");

        assertEquals(Arrays.asList("GET " + NewLelinkService.DNS_TXT_INFO_PATH, "POST /connect"), tv.lelink.requests);
        assertEquals("hello", tv.lelink.messages.get(0).getString("type"));
        assertEquals("linux", info.getBrowserInfos().get(1).getExtras().get("pt"));
        LelinkService service = LelinkServicePool.getInstance().findService(info);
        assertTrue(service.protocolHandler.isManifestSupported(12));
        assertFalse(service.protocolHandler.isManifestSupported(15));
        // a status the TV sends on the side channel reaches the service's status handling
        tv.lelink.push(new JSONObject().put("type", "status").put("st", 1));
        waitFor(() -> heard.contains("212012/0"), 10);
    }

    @Test
    public void oldLelinkConnectsOnAirplayPortAndReportsTvGoneOffline() throws Exception {
        LelinkServiceInfo info = device(lan(1, "airplay", "" + tv.airplay.port()));

        connect(info, "connect 1 pooled");
        waitFor(() -> tv.airplay.requests.contains("POST /feedback"), 100);
        tv.stop();

        // the heartbeat's failures, 5 s apart on the main looper's clock
        waitFor(() -> heard.contains("212000/212001"), 500);
        assertEquals(0, LelinkServicePool.getInstance().getServices().size());
    }

    @Test
    public void dlnaConnectsIsListedAsCopyAndDisconnects() throws Exception {
        LelinkServiceInfo info = device(lan(3, "dlna_location", tv.dlna.location()));

        connect(info, "connect 3 pooled");
        List<LelinkServiceInfo> listed = LelinkSdkManager.getInstance().getConnectInfos();
        assertEquals(1, listed.size());
        assertNotSame(info, listed.get(0));
        assertEquals(tv.uid, listed.get(0).getUid());

        assertTrue(LelinkSdkManager.getInstance().disConnect(info));
        assertFalse(info.isConnect());
        assertEquals(0, LelinkSdkManager.getInstance().getConnectInfos().size());
    }

    @Test
    public void internetConnectsThroughCloudWhenTvIsOnlineAndHandlesStatusPushes() throws Exception {
        LelinkServiceInfo info = device(internet());
        // not yet logged in on the IM: the cloud refuses the connect
        connect(info, "212010/212018");

        tv.im.login("127.0.0.1", cloud.im.port());
        connect(info, "connect 4 pooled");
        LelinkService service = LelinkServicePool.getInstance().findService(info);
        waitFor(() -> service.protocolHandler.isManifestSupported(6), 10);
        assertEquals(tv.uid, cloud.im.relayed.get(0).getString("to"));
        assertEquals("hello", tv.lelink.messages.get(0).getString("type"));

        // st 1 waits for the TV; other st fail by std: 1 -> 212014, 3 -> 212015, else 212013
        int[][] pushes = {{1, 0, 212012, 0}, {0, 1, 212000, 212014}, {0, 3, 212000, 212015}, {0, 0, 212000, 212013}};
        for (int[] push : pushes) {
            heard.clear();
            cloud.im.push(PublicCastClient.getInstance().uid, new JSONObject().put("type", "status").put("st", push[0]).put("std", push[1]));
            waitFor(() -> heard.contains(push[2] + "/" + push[3]), 10);
        }
    }

    @Test
    public void failedLelinkFallsBackToDlnaThenInternet() throws Exception {
        tv.im.login("127.0.0.1", cloud.im.port());
        tv.airplay.stop();
        LelinkServiceInfo info = device(lan(1, "airplay", "" + tv.airplay.port()),
                lan(3, "dlna_location", "http://127.0.0.1:" + tv.airplay.port() + "/description.xml"), internet());

        connect(info, "connect 4 pooled");
        assertEquals(Arrays.asList("connect 4 pooled"), heard);
        // DLNA was tried in between: its failure was reported
        waitFor(() -> cloud.requestsTo("/report/connect").stream().anyMatch(r -> r.contains("protocol=3") && r.contains("status=0")), 10);
    }

    @Test
    public void newLelinkStatusBranches() throws Exception {
        LelinkServicePool.init(RuntimeEnvironment.getApplication());
        // st 1 waits for the TV; other st fail by std: 1 -> 212014, 3 -> 212015, else 212013
        String[][] cases = {{"{\"st\":1}", "212012/0"}, {"{\"st\":0,\"std\":1}", "212000/212014"},
                {"{\"st\":0,\"std\":3}", "212000/212015"}, {"{}", "212000/212013"}, {"{\"st\":2}", "connect 5 pooled"}};
        for (String[] c : cases) {
            NewLelinkService service = new NewLelinkService();
            service.setContext(RuntimeEnvironment.getApplication());
            service.setServiceInfo(device(lan(1, "vv", "2")));
            service.setConnectListener(listener);
            service.handler = service.new MessageHandler(RuntimeEnvironment.getApplication());
            heard.clear();
            service.sourceRelevantListener.onSendRelevantInfoResult(3, c[0]);
            waitFor(() -> heard.contains(c[1]), 10);
        }
    }

    private void connect(LelinkServiceInfo info, String expected) throws InterruptedException {
        heard.clear();
        LelinkSdkManager.getInstance().connect(info);
        waitFor(() -> heard.contains(expected), 50);
    }

    private BrowseInfo lan(int type, String... extras) {
        BrowseInfo browse = new BrowseInfo(type, 1);
        browse.setName(tv.name);
        browse.setIp("127.0.0.1");
        browse.setUid(tv.uid);
        for (int i = 0; i < extras.length; i += 2) {
            browse.getExtras().put(extras[i], extras[i + 1]);
        }
        return browse;
    }

    private BrowseInfo internet() {
        BrowseInfo browse = new BrowseInfo(4, 1);
        browse.setName(tv.name);
        browse.setUid(tv.uid);
        return browse;
    }

    private static LelinkServiceInfo device(BrowseInfo... browses) {
        LelinkServiceInfo info = new LelinkServiceInfo();
        for (BrowseInfo browse : browses) {
            info.updateByBroserInfo(browse.getType(), browse);
        }
        return info;
    }

    /**
     * Polls, letting the main looper's clock run stepMs per 10 ms.
     */
    private static void waitFor(BooleanSupplier condition, long stepMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
