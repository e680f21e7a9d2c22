/*
 * Connects to a simulated TV over each protocol and records what the connect listener hears.
 * StandInTest supplies sdk, tv, cloud, app, device() and the lan, airplay and internet browse
 * entries. Each test builds a LelinkServiceInfo from one or more entries and calls connect(),
 * which clears heard and waits for an expected line. The test then makes the TV or cloud push a
 * status, or go offline, and waits for the resulting "what/extra" disconnect line. The fallback
 * test gives one device several entries and expects only the final success to be heard.
 */
package com.hpplay.sdk.source.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.StandInTest;
import com.hpplay.sdk.source.Wait;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.protocol.LelinkConnection;
import com.hpplay.sdk.source.push.PublicCastClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectTest extends StandInTest {
    /**
     * What the connect listener heard: "connect TYPE" (with " pooled" when the service was already
     * in the pool) or "WHAT/EXTRA" for a disconnect.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final IConnectListener listener = new IConnectListener() {
        @Override
        public void onConnect(LelinkServiceInfo info, int type) {
            // The pool lookup runs inside the callback, so " pooled" shows the service was already
            // in LelinkServicePool when onConnect fired.
            heard.add("connect " + type + (LelinkServicePool.getInstance().findService(info) != null ? " pooled" : ""));
        }

        @Override
        public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
            heard.add(what + "/" + extra);
        }
    };

    @Override
    protected boolean licensed() {
        return false;
    }

    @Before
    public void setUp() {
        // Registered before each test so every connect and disconnect lands in heard.
        sdk.setConnectListener(listener);
    }

    @Test
    public void newLelinkFetchesTxtFromRemotePortThenConnectsWithSideChannel() throws Exception {
        tv.lelink.platform = 106;
        // With the remote port in the entry, connect first fetches the TXT record from that port;
        // the assertions after connecting check what the fetch added to info.
        LelinkServiceInfo info = device(lan(1, "vv", "2", "remote", "" + tv.lelink.port()));

        connect(info, "connect 5 pooled");

        // Exactly two HTTP requests, in this order: the TXT fetch comes before POST /connect.
        assertEquals(Arrays.asList("GET " + NewLelinkService.DNS_TXT_INFO_PATH, "POST /connect"), tv.lelink.requests);
        assertEquals("hello", tv.lelink.messages.get(0).getString("type"));
        assertEquals("linux", info.getBrowserInfos().get(1).getExtras().get("pt"));
        LelinkService service = LelinkServicePool.getInstance().findService(info);
        // After connecting, the protocol handler knows the manifest: 12 is supported and 15 is
        // not.
        assertTrue(service.protocolHandler.isManifestSupported(12));
        assertFalse(service.protocolHandler.isManifestSupported(15));
        // a status the TV sends on the side channel reaches the service's status handling
        tv.lelink.push(new JSONObject().put("type", "status").put("st", 1));
        Wait.until("the status handled", () -> heard.contains("212012/0"), 10);
        // the TV check, every 3 s, finds it offline
        tv.stop();
        // Stopping the TV makes the periodic check report the service offline as 212000/212001.
        Wait.until("the TV offline", () -> heard.contains("212000/212001"), 10);
    }

    @Test
    public void oldLelinkConnectsOnAirplayPortAndReportsTvGoneOffline() throws Exception {
        LelinkServiceInfo info = device(airplay());

        // five feedbacks fail, one passes, one more fails: the failures in a row count
        tv.airplay.failFeedbacks = 5;
        connect(info, "connect 1 pooled");
        LelinkService service = LelinkServicePool.getInstance().findService(info);
        // Six feedbacks mean the five failures and one pass have happened with the service still
        // connected, so five failures in a row do not drop it.
        Wait.until("a passed feedback", () -> feedbacks() >= 6 && service.isConnected(), 250);
        tv.airplay.failFeedbacks = 1;
        // One more failure followed by a pass must still leave the service connected, so the count
        // of failures restarts after a pass.
        Wait.until("a failed feedback, then a passed one", () -> feedbacks() >= 8 && service.isConnected(), 250);
        tv.stop();

        // the heartbeat's failures, 5 s apart on the main looper's clock
        Wait.until("the TV offline", () -> heard.contains("212000/212001"), 1000);
        // Going offline also removes the service from the pool.
        assertEquals(0, LelinkServicePool.getInstance().getServices().size());
    }

    @Test
    public void dlnaConnectsIsListedAsCopyAndDisconnects() throws Exception {
        LelinkServiceInfo info = device(lan(3, "dlna_location", tv.dlna.location()));

        connect(info, "connect 3 pooled");
        List<LelinkServiceInfo> listed = sdk.getConnectInfos();
        assertEquals(1, listed.size());
        // getConnectInfos returns a different object from the one passed to connect, carrying the
        // same uid.
        assertNotSame(info, listed.get(0));
        assertEquals(tv.uid, listed.get(0).getUid());

        // The DLNA connect report, with protocol=3 and status=2, is sent asynchronously, hence the
        // wait.
        Wait.until("the connected report", () -> cloud.requestsTo("/report/connect").stream().anyMatch(r -> r.contains("protocol=3") && r.contains("status=2")), 10);
        // disConnect returns true, clears the connect flag on info and leaves no connected service
        // listed.
        assertTrue(sdk.disConnect(info));
        assertFalse(info.isConnect());
        assertEquals(0, sdk.getConnectInfos().size());
    }

    @Test
    public void internetConnectsThroughCloudWhenTvIsOnlineAndHandlesStatusPushes() throws Exception {
        LelinkServiceInfo info = device(internet());
        // not yet logged in on the IM: the cloud refuses the connect
        connect(info, "212010/212018");

        tv.im.login("127.0.0.1", cloud.im.port());
        // Once the TV has logged in on the cloud's IM, the same info connects through the cloud as
        // type 4.
        connect(info, "connect 4 pooled");
        LelinkService service = LelinkServicePool.getInstance().findService(info);
        Wait.until("the manifest", () -> service.protocolHandler.isManifestSupported(6), 10);
        // The cloud relayed the message to the TV's uid, and the TV received a hello.
        assertEquals(tv.uid, cloud.im.relayed.get(0).getString("to"));
        assertEquals("hello", tv.lelink.messages.get(0).getString("type"));
        // Kept so that the end of the test can show the status pushes did not replace the
        // connection.
        LelinkConnection connection = service.protocolHandler;
        // a repeated st 2 keeps the connection; st 1 waits for the TV; other st fail by std:
        // 1 -> 212014, 3 -> 212015, else 212013
        cloud.im.push(PublicCastClient.getInstance().uid, new JSONObject().put("type", "status").put("st", 2));
        // Each row is st, std, what, extra: {0, 3, 212000, 212015} sends st 0 with std 3 and waits
        // for "212000/212015".
        int[][] pushes = {{1, 0, 212012, 0}, {0, 1, 212000, 212014}, {0, 3, 212000, 212015}, {0, 0, 212000, 212013}};
        for (int[] push : pushes) {
            // Cleared for each push so a line from an earlier row cannot satisfy this wait.
            heard.clear();
            cloud.im.push(PublicCastClient.getInstance().uid, new JSONObject().put("type", "status").put("st", push[0]).put("std", push[1]));
            Wait.until("the push handled", () -> heard.contains(push[2] + "/" + push[3]), 10);
        }
        assertSame(connection, service.protocolHandler);
        sdk.disConnect(info);
        // Disconnecting clears the message callback held by the PublicCastClient singleton.
        assertNull(PublicCastClient.getInstance().messageCallback);
    }

    @Test
    public void failedLelinkFallsBackToDlnaThenInternet() throws Exception {
        tv.im.login("127.0.0.1", cloud.im.port());
        // The airplay server is stopped and the DLNA location points at its now-dead port, so
        // Lelink and DLNA both fail; internet works because the TV logged in first.
        tv.airplay.stop();
        LelinkServiceInfo info = device(airplay(),
                lan(3, "dlna_location", "http://127.0.0.1:" + tv.airplay.port() + "/description.xml"), internet());

        connect(info, "connect 4 pooled");
        // Only the final success reaches the listener; the failed attempts produce no disconnect
        // line.
        assertEquals(Arrays.asList("connect 4 pooled"), heard);
        // DLNA was tried in between: its failure was reported
        Wait.until("the DLNA report", () -> cloud.requestsTo("/report/connect").stream().anyMatch(r -> r.contains("protocol=3") && r.contains("status=0")), 10);
    }

    @Test
    public void newLelinkStatusBranches() throws Exception {
        // The pool is initialised so the st 2 case, which ends in a connect, finds the service in
        // it.
        LelinkServicePool.init(app);
        // st 1 waits for the TV; other st fail by std: 1 -> 212014, 3 -> 212015, else 212013
        String[][] cases = {{"{\"st\":1}", "212012/0"}, {"{\"st\":0,\"std\":1}", "212000/212014"},
                {"{\"st\":0,\"std\":3}", "212000/212015"}, {"{}", "212000/212013"}, {"{\"st\":2}", "connect 5 pooled"}};
        for (String[] c : cases) {
            // A new service for every case so that one status answer cannot affect the next.
            NewLelinkService service = new NewLelinkService();
            service.setContext(app);
            service.setServiceInfo(device(lan(1, "vv", "2")));
            service.setConnectListener(listener);
            service.handler = service.new MessageHandler(app);
            heard.clear();
            // Delivers the JSON as the result of a relevant-info send of type 3; the empty object
            // carries no st or std and ends in 212000/212013.
            service.sourceRelevantListener.onSendRelevantInfoResult(3, c[0]);
            Wait.until(c[1], () -> heard.contains(c[1]), 10);
        }
    }

    private long feedbacks() {
        // Counts only POST /feedback among all the requests the airplay server recorded.
        return tv.airplay.requests.stream().filter("POST /feedback"::equals).count();
    }

    /**
     * Clears heard first so only lines from this connect can match; 50 is the limit passed to
     * Wait.until.
     */
    private void connect(LelinkServiceInfo info, String expected) {
        heard.clear();
        sdk.connect(info);
        Wait.until(expected, () -> heard.contains(expected), 50);
    }
}
