/*
 * Tests the side channels around a connected Lelink device: passthrough messages, the TV's reverse
 * messages and status, manifest checks, live-device reports, ad pushes and reports, monitor URLs
 * and log uploads. setUp registers the relevant info listener, reports the device in a browse,
 * connects, and waits for the IM, so every test starts connected with PublicCastClient online.
 * Results are observed three ways: heard for listener callbacks, tvGot for messages the TV
 * received, and cloud.requestsTo for HTTP reports. Most effects are asynchronous, so assertions
 * wait through Wait.until.
 */
package com.hpplay.sdk.source.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hpplay.sdk.source.StandInTest;
import com.hpplay.sdk.source.Wait;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.push.PublicCastClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PassthroughTest extends StandInTest {
    /**
     * What the relevant info listener heard: "send ACTION TEXT" or "reverse ACTION TEXT".
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * One listener instance is registered in setUp and registered again inside the passthrough
     * test.
     */
    private final IRelevantInfoListener listener = new IRelevantInfoListener() {
        @Override
        public void onSendRelevantInfoResult(int action, String result) {
            heard.add("send " + action + " " + result);
        }

        @Override
        public void onReverseInfoResult(int action, String result) {
            heard.add("reverse " + action + " " + result);
        }
    };
    /**
     * The Lelink device connected in setUp and shared by every test.
     */
    private LelinkServiceInfo device;

    @Before
    public void setUp() {
        sdk.setRelevantInfoListener(listener);
        device = device(lelink());
        // The list the last browse reported.
        sdk.browseListener.onBrowse(1, new ArrayList<>(Arrays.asList(device)));
        connect(device);
        // Tests rely on the IM being up, so setup waits until PublicCastClient reports connected.
        Wait.until("the IM", () -> PublicCastClient.getInstance().isConnected());
    }

    /**
     * Returns the first heard line that starts with prefix, or null; because "send 100" would also
     * match "send 10000", one wait adds a trailing space.
     */
    private String heardOf(String prefix) {
        for (String line : heard) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Finds the first message the TV received with type "info" and the given action, or null if
     * none has come yet; callers poll it through Wait.
     */
    private JSONObject tvGot(int action) {
        for (JSONObject message : tv.lelink.messages) {
            if ("info".equals(message.optString("type")) && message.optInt("action") == action) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void passthroughGoesToTheTvAndItsAnswersReachTheListener() throws Exception {
        String message = new JSONObject().put("uid", tv.uid).put("text", "hi").toString();
        // Passthrough types 22, 100 and 10000 each reach the TV, and each gets its own send
        // result.
        for (int type : new int[]{22, 100, 10000}) {
            sdk.setOption(type, message);
        }
        Wait.until("three answers", () -> heardOf("send 10000") != null && heardOf("send 100 ") != null && heardOf("send 22") != null);
        // The TV receives the message text unchanged as the first params entry.
        assertEquals(message, tvGot(22).getJSONArray("params").getString(0));
        // A reverse push from the TV reaches onReverseInfoResult with its action and text.
        tv.lelink.push(new JSONObject().put("type", "reverse").put("action", 7).put("text", "volume up"));
        Wait.until("the TV's own message", () -> heard.contains("reverse 7 volume up"));
        // set again once connected: the TV's connect status still goes to the connection's handling
        sdk.setRelevantInfoListener(listener);
        sdk.setConnectListener(new IConnectListener() {
            public void onConnect(LelinkServiceInfo info, int type) {
            }

            public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
                heard.add("disconnect " + what);
            }
        });
        // A status push with st 1 reaches the connect listener as a disconnect with what 212012.
        tv.lelink.push(new JSONObject().put("type", "status").put("st", 1));
        Wait.until("the status handled", () -> heard.contains("disconnect 212012"));
        // the manifest list the TV announced: 6 and 12
        assertTrue(sdk.setLelinkServiceInfoOption(1048675, device));
        assertTrue(sdk.setLelinkServiceInfoOption(1048629, device));
        assertFalse(sdk.setLelinkServiceInfoOption(1048631, device));
    }

    @Test
    public void eachConnectReportsTheLiveDevicesOncePerChangedList() {
        // The connect in setUp has already produced one live report, listing the single device.
        Wait.until("the live report", () -> live().size() == 1);
        // Reports are URL-encoded, so live() decodes them before the fields are matched.
        assertTrue(live().get(0), live().get(0).contains("devices=1#127.0.0.1#02:00:00:00:00:01##" + tv.uid + "#" + tv.uid));
        // Reporting again with an unchanged device list sends no new report.
        sdk.reportConnLive(device);
        LelinkServiceInfo other = device(lelink());
        other.setUid("tv-other");
        // A browse with a second device changes the list, so the next reportConnLive sends a
        // second report.
        sdk.browseListener.onBrowse(1, new ArrayList<>(Arrays.asList(device, other)));
        sdk.reportConnLive(device);
        Wait.until("the changed list", () -> live().size() == 2);
        assertTrue(live().get(1).contains(tv.uid + ",1#"));
    }

    /**
     * Decodes each request sent to /report/receiver_live as UTF-8 so assertions can match plain
     * text.
     */
    private List<String> live() {
        List<String> decoded = new ArrayList<>();
        for (String request : cloud.requestsTo("/report/receiver_live")) {
            decoded.add(URLDecoder.decode(request, StandardCharsets.UTF_8));
        }
        return decoded;
    }

    @Test
    public void anAdPushReachesTheInteractiveListenerAndItsShowAndCloseAreReported() throws Exception {
        List<AdInfo> ads = new CopyOnWriteArrayList<>();
        sdk.setInteractiveListener(ads::add);
        // The ad's creativeId and its subCreative's creativeId reappear in both reports as
        // creativeId and subCreativeId, along with adSessionId.
        cloud.im.push(PublicCastClient.getInstance().uid, new JSONObject().put("type", "ad").put("creativeId", 5)
                .put("adSessionId", "ad-1").put("subCreative", new JSONObject().put("creativeId", 6)));
        Wait.until("the ad", () -> ads.size() == 1);
        // Show is reported as event 100 with position 0; the close below is event 102 with
        // position 7; both carry duration 15.
        sdk.onInteractiveAdShow(ads.get(0), 15);
        sdk.onInteractiveAdClosed(ads.get(0), 7, 15);
        Wait.until("both reports", () -> cloud.requestsTo("/report/ad_event").size() == 2);
        String reports = cloud.requestsTo("/report/ad_event").toString();
        assertTrue(reports, reports.contains("event=100&creativeId=5&subCreativeId=6&adSessionId=ad-1&position=0&duration=15"));
        assertTrue(reports, reports.contains("event=102&creativeId=5&subCreativeId=6&adSessionId=ad-1&position=7&duration=15"));
    }

    /**
     * Starts a type 102 URL playback on the connected device with the given monitor list, which
     * may be null.
     */
    private void play(List<String> monitors) {
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        info.setType(102);
        info.setUrl("http://127.0.0.1/movie.mp4");
        info.setLelinkServiceInfo(device);
        info.setMonitors(monitors);
        sdk.startPlayMedia(info);
    }

    @Test
    public void playbackStartRequestsEachThirdPartyMonitor() {
        // Monitor URLs point at the cloud server so its request log can count them.
        String monitor = "http://127.0.0.1:" + cloud.port() + "/report/monitor?m=";
        play(Arrays.asList(monitor + "a", monitor + "b"));
        // Each monitor URL is requested once when playback starts.
        Wait.until("both monitors", () -> cloud.requestsTo("/report/monitor").size() == 2);
    }

    /**
     * The app's upload (1048659) and the one the device asks for through the IM cloud both tell
     * the device the upload's id; the app hears the first one's HTTP status as 1179655.
     */
    @Test
    public void logUploadsTellTheDeviceTheirId() throws Exception {
        play(null);
        sdk.setOption(1048659, "crash", "it broke");
        Wait.until("the upload status", () -> heard.contains("reverse 1179655 1"));
        Wait.until("the notice", () -> tvGot(21) != null);
        // The euqid the TV was told must match the one in the upload request, which ties the
        // notice to that upload.
        String euqid = new JSONObject(tvGot(21).getJSONArray("params").getString(0)).getString("euqid");
        assertTrue(cloud.requestsTo("/log/upload").get(0).contains("euqid=" + euqid + "&et=crash"));
        // Clearing the TV's messages lets tvGot find only the notice for the second upload.
        tv.lelink.messages.clear();
        // A log_report push asks for an upload carrying eid e9 and et black; the TV is then told
        // that eid.
        cloud.im.push(PublicCastClient.getInstance().uid, new JSONObject().put("type", "log_report").put("eid", "e9").put("et", "black"));
        Wait.until("the asked upload and its notice", () -> cloud.logs.uploads.size() == 2 && tvGot(21) != null);
        assertTrue(cloud.requestsTo("/log/upload").get(1).contains("eid=e9"));
        assertEquals("e9", new JSONObject(tvGot(21).getJSONArray("params").getString(0)).getString("eid"));
    }
}
