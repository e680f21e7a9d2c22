/*
 * Covers media playback and its controls on AirPlay, DLNA, Lelink and internet devices. setUp
 * starts a local HTTP server serving a five-byte movie, gives the shadow Wi-Fi a loopback address,
 * and records player callbacks in heard, with position updates kept separately in position.
 * control() clears heard, runs a command and waits for its event, and playing() waits for a start
 * and then a fresh position update, so each test reads as commands and awaited events. Local files
 * go through the PermissionBridgeActivity storage request and then through LocalMediaProxy, and
 * the Media provider serves files for content URIs.
 */
package com.hpplay.sdk.source.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;

import com.hpplay.sdk.source.StandInTest;
import com.hpplay.sdk.source.Wait;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.local.LocalMediaProxy;
import com.hpplay.sdk.source.mirror.MirrorEngine;
import com.hpplay.sdk.source.permission.PermissionBridgeActivity;
import com.hpplay.sdk.source.service.LelinkServicePool;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInTv;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayTest extends StandInTest {
    /**
     * Granted on the shadow app before a bridge result so the SDK's permission check passes.
     */
    private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    /**
     * The player events heard, but position updates, which set position.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Written by listener callbacks and read by Wait's polling, hence volatile; -1 means no update
     * since the last reset.
     */
    private volatile long position = -1;
    private HttpServer media;
    private String movie;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build movie.
        media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/movie.mp4", exchange -> {
            // Content length 5 matches the five bytes of "movie".
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("movie".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        media.start();
        movie = "http://127.0.0.1:" + media.getAddress().getPort() + "/movie.mp4";
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        sdk.setPlayerListener(new ILelinkPlayerListener() {
            public void onStart() {
                heard.add("start");
            }

            public void onPause() {
                heard.add("pause");
            }

            public void onLoading() {
                heard.add("loading");
            }

            public void onStop() {
                heard.add("stop");
            }

            public void onCompletion() {
                heard.add("completion");
            }

            public void onError(int what, int extra) {
                heard.add("error " + what + "/" + extra);
            }

            // Info events are not recorded.
            public void onInfo(int what, int extra) {
            }

            public void onInfo(int what, String data) {
            }

            // Position updates only set position, which keeps heard free of them.
            public void onPositionUpdate(long duration, long at) {
                position = at;
            }

            public void onSeekComplete(int at) {
                heard.add("seek " + at);
            }

            public void onVolumeChanged(float percent) {
                heard.add("volume " + percent);
            }
        });
    }

    @After
    public void tearDown() {
        media.stop(0);
    }

    /**
     * Runs a command and waits for the event it should bring.
     */
    private void control(Runnable command, String event) {
        // heard is cleared first so the wait matches only an event this command caused; an earlier
        // "start" would otherwise satisfy a resume at once.
        heard.clear();
        command.run();
        Wait.until(event, () -> heard.contains(event), 50);
    }

    private void playing() {
        Wait.until("the start", () -> heard.contains("start"), 50);
        // position is reset so only an update after the start counts.
        position = -1;
        Wait.until("a position update", () -> position >= 0, 50);
    }

    private Intent bridge(int type) {
        // Reads the next started activity and checks that it is the bridge with the expected
        // permission_type: 2 for storage and 1 for phone state in these tests.
        Intent bridge = shadowOf(app).getNextStartedActivity();
        assertEquals(type, bridge.getIntExtra("permission_type", 0));
        return bridge;
    }

    private File file(String name, String content) throws Exception {
        // Writes UTF-8 content into the app's files dir, which is also where the Media provider
        // serves from.
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void airPlayPlaysUrlReportsEachControlAndStopPlayFinishesActivities() {
        LelinkServiceInfo device = connect(device(airplay()));
        sdk.startPlayMedia(device, movie, 102, false);
        playing();
        // Exactly loading and then start, with no other recorded events.
        assertEquals(Arrays.asList("loading", "start"), heard);
        // The TV fetched the movie from the local server and got its body.
        assertEquals("movie", tv.airplay.fetched.get(movie));
        // Play state reads 6 during AirPlay playback, and option 1048626 returns the same value.
        assertEquals(6, sdk.getPlayState());
        assertEquals(6, sdk.getOption(1048626));

        control(sdk::pause, "pause");
        // Pausing changes the state to 9.
        assertEquals(9, sdk.getPlayState());
        control(sdk::resume, "start");
        control(() -> sdk.seekTo(12000), "seek 12000");
        // seekTo takes milliseconds, so 12000 puts the TV at about 12 seconds, within 1.
        assertEquals(12, tv.airplay.position(), 1);
        // setVolume(80) is reported as 0.8, and each addVolume or subVolume moves it by 0.1.
        control(() -> sdk.setVolume(80), "volume 0.8");
        control(sdk::addVolume, "volume 0.9");
        control(sdk::subVolume, "volume 0.8");
        Activity registered = Robolectric.buildActivity(Activity.class).setup().get();
        // putAct registers an activity that stopPlay must finish and remove from mActQueue.
        sdk.putAct(registered);
        control(sdk::stopPlay, "stop");
        assertNull(tv.airplay.url);
        assertEquals(0, sdk.getPlayState());
        assertTrue(registered.isFinishing());
        assertTrue(sdk.mActQueue.isEmpty());

        // A half-second duration lets the next playback reach completion.
        tv.airplay.duration = 0.5;
        control(() -> sdk.startPlayMedia(device, movie, 101, false), "completion");
        // A missing URL ends in error 210000/210004 and leaves the state at 0.
        control(() -> sdk.startPlayMedia(device, movie.replace("movie", "missing"), 101, false), "error 210000/210004");
        assertEquals(0, sdk.getPlayState());
    }

    /**
     * Connects another stand-in TV over AirPlay; the caller stops it.
     */
    private StandInTv connectAnotherTv(String name) throws Exception {
        // tv is replaced only while connecting so that device(airplay()) describes the new TV,
        // then restored so the rest of the test uses the original one.
        StandInTv livingRoom = tv;
        StandInTv other = tv = new StandInTv(name, "tv" + System.nanoTime());
        connect(device(airplay()));
        tv = livingRoom;
        return other;
    }

    @Test
    public void playConnectsFirstThenReusesThePlayerAndPrefersTheUrlToThePath() throws Exception {
        // Connecting to play here disconnects the other TVs.
        StandInTv bedroom = connectAnotherTv("Bedroom");
        StandInTv kitchen = connectAnotherTv("Kitchen");
        LelinkServiceInfo device = device(airplay());
        sdk.startPlayMedia(device, movie, 102, false);
        playing();
        BasePlayer player = sdk.mLelinkPlayer.currentPlayer;
        // The player in use is the one the pool holds for the device, because startPlayMedia
        // connected it first.
        assertSame(player, LelinkServicePool.getInstance().findService(device).getPlayer());

        shadowOf(app).grantPermissions(STORAGE);
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        info.setType(102);
        info.setUrl(movie + "?again");
        // Both a URL and a local path are set; the assertion below shows the TV is given the URL.
        info.setLocalPath(file("clip.mp4", "clip").getPath());
        info.setLelinkServiceInfo(device);
        control(() -> sdk.startPlayMedia(info), "start");
        assertSame(player, sdk.mLelinkPlayer.currentPlayer);
        // The same player is reused, and the pool holds only this device because the other TVs
        // were disconnected.
        assertEquals(1, LelinkServicePool.getInstance().getServices().size());
        assertEquals(movie + "?again", tv.airplay.url);
        // These TVs were started by connectAnotherTv, so the test must stop them itself.
        bedroom.stop();
        kitchen.stop();
    }

    @Test
    public void aPhoneThatFailsTheMirrorLimitHearsAnErrorAndMirrorsNothing() {
        LelinkServiceInfo device = connect(device(airplay()));
        BasePlayer player = LelinkServicePool.getInstance().findService(device).getPlayer();
        // A limit checker that always fails makes startMirror report error 211000/211018 and
        // create no engine.
        player.limitChecker = new MirrorLimitChecker() {
            public boolean check() {
                return false;
            }
        };
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        info.setLelinkServiceInfo(device);
        sdk.startMirror(null, new Intent(), info);
        Wait.until("the error", () -> heard.contains("error 211000/211018"), 10);
        assertNull(player.mirrorEngine);
    }

    @Test
    public void localPathWaitsForStoragePermissionThenPlaysThroughTheProxy() throws Exception {
        LelinkServiceInfo device = connect(device(airplay()));
        File clip = file("my clip.mp4", "local clip");
        // With a file path and true, playback first asks for storage through the bridge, so
        // nothing is fetched until permission is granted.
        sdk.startPlayMedia(device, clip.getPath(), 102, true);
        Intent bridge = bridge(2);
        assertTrue(tv.airplay.fetched.isEmpty());

        shadowOf(app).grantPermissions(STORAGE);
        Activity activity = Robolectric.buildActivity(PermissionBridgeActivity.class, bridge).setup().get();
        // A granted result for request 2 finishes the bridge and lets the pending playback start.
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        playing();
        // The TV receives a loopback proxy URL instead of the path, and fetching it yields the
        // file's content despite the space in the file name.
        assertTrue(tv.airplay.url, tv.airplay.url.startsWith("http://127.0.0.1:"));
        assertEquals("local clip", tv.airplay.fetched.get(tv.airplay.url));
    }

    @Test
    public void localUriPlaysOnDlnaAfterPermission() throws Exception {
        // Registers Media under the standin.media authority so the content URI resolves to a file
        // in the files dir.
        Robolectric.setupContentProvider(Media.class, "standin.media");
        file("song.mp3", "a song");
        // A type 3 device pointing at the TV's DLNA location.
        LelinkServiceInfo device = connect(device(lan(3, "dlna_location", tv.dlna.location())));
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        info.setType(101);
        info.setLocalUri(Uri.parse("content://standin.media/song.mp3"));
        info.setLelinkServiceInfo(device);
        sdk.startPlayMedia(info);
        Intent bridge = bridge(2);

        shadowOf(app).grantPermissions(STORAGE);
        Robolectric.buildActivity(PermissionBridgeActivity.class, bridge).setup().get()
                .onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        playing();
        assertEquals("a song", tv.airplay.fetched.get(tv.airplay.url));
        // Play state reads 7 for this DLNA playback.
        assertEquals(7, sdk.getPlayState());
        control(sdk::addVolume, "volume 0.6");
        // The DLNA TV must have received the transport, play and volume SOAP actions; containsAll
        // ignores their order and any other requests.
        assertTrue(tv.dlna.requests.containsAll(Arrays.asList("SOAP SetAVTransportURI", "SOAP Play", "SOAP GetVolume", "SOAP SetVolume")));
    }

    @Test
    public void lelinkPlayerPausesAndSendsDanmakuOnTheSideChannel() throws Exception {
        LelinkServiceInfo device = connect(device(lelink()));
        sdk.startPlayMedia(device, movie, 102, false);
        playing();
        // A Lelink device plays through DanmakuPlayer.
        assertTrue(sdk.mLelinkPlayer.currentPlayer instanceof DanmakuPlayer);
        control(sdk::pause, "pause");
        assertEquals(9, sdk.getPlayState());

        // The danmaku reaches the TV as a message whose content field holds the text.
        sdk.mLelinkPlayer.sendDanmaku("hello tv");
        Wait.until("the danmaku", () -> tv.lelink.messages.stream().anyMatch(m -> "hello tv".equals(m.optString("content"))));
    }

    @Test
    public void internetPlayerPlaysThroughTheCloud() throws Exception {
        tv.im.login("127.0.0.1", cloud.im.port());
        // A type 4 device plays through DefaultPlayer, and the TV is reached over the cloud IM it
        // logged into.
        LelinkServiceInfo device = connect(device(lan(4)));
        sdk.startPlayMedia(device, movie, 101, false);
        playing();
        assertTrue(sdk.mLelinkPlayer.currentPlayer instanceof DefaultPlayer);
        assertEquals("movie", tv.airplay.fetched.get(movie));
        control(() -> sdk.seekTo(9000), "seek 9000");
        assertEquals(9, tv.airplay.position(), 1);
        // The seek went through the cloud IM as a relayed body with cmd "seek".
        assertTrue(cloud.im.relayed.stream().anyMatch(m -> "seek".equals(m.optJSONObject("body").optString("cmd"))));
    }

    @Test
    public void playerOptionsAreKeptOrForwarded() {
        // These options are stored in Preference under fixed keys, as the reads below show.
        sdk.setOption(1048617, true);
        sdk.setOption(1048641, "vip-uuid", "vip-session");
        sdk.setOption(1048644, "4000", "1000", "30");
        sdk.setOption(1048648, "My phone");
        Preference preference = Preference.getInstance();
        assertTrue(preference.get("is_system_app", false));
        assertEquals("vip-uuid vip-session My phone", preference.get("key_uuid") + " " + preference.get("key_session") + " " + preference.get("key_username"));
        // The three bitrates are checked by their sum, 4000 + 1000 + 30 = 5030.
        assertEquals(4000 + 1000 + 30, preference.get("maxbitrate", 0) + preference.get("minbitrate", 0) + preference.get("framebitrate", 0));

        LelinkServiceInfo device = connect(device(airplay()));
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        info.setLelinkServiceInfo(device);
        info.setOption(1048632, true);
        sdk.startMirror(null, new Intent(), info);
        MirrorEngine engine = LelinkServicePool.getInstance().findService(device).getPlayer().mirrorEngine;
        // The mirror engine takes the stored max bitrate of 4000.
        assertEquals(4000, engine.maxBitrate);
        // an option the player keeps no value of goes on to the player
        sdk.setOption(1048672, 4, 2, 2, new byte[4], 0, 44100);
        assertEquals(1, engine.pcmCount);
        sdk.stopPlay();
    }

    @Test
    public void releaseStopsPlaybackTheProxyAndTheConnections() throws Exception {
        LelinkServiceInfo device = connect(device(airplay()));
        StandInTv bedroom = connectAnotherTv("Bedroom");
        // Two connected TVs are in the pool before release.
        assertEquals(2, LelinkServicePool.getInstance().getServices().size());
        shadowOf(app).grantPermissions(STORAGE);
        sdk.startPlayMedia(device, file("clip.mp4", "clip").getPath(), 102, true);
        playing();
        // Local file playback started the proxy.
        assertTrue(LocalMediaProxy.getInstance().isStarted());

        sdk.release();
        // The TV's stop arrives asynchronously, so release is confirmed by polling until its URL
        // is cleared.
        Wait.until("the TV stopped", () -> tv.airplay.url == null);
        assertFalse(LocalMediaProxy.getInstance().isStarted());
        // release also disconnects every device, leaving the pool empty.
        assertEquals(0, LelinkServicePool.getInstance().getServices().size());
        bedroom.stop();
    }

    @Test
    public void phoneStateIsAskedThroughTheBridge() {
        // Phone state is asked through bridge type 1, which requests READ_PHONE_STATE and finishes
        // once it gets a granted result.
        sdk.startGetPhoneState(app);
        Activity asking = Robolectric.buildActivity(PermissionBridgeActivity.class, bridge(1)).setup().get();
        assertEquals("android.permission.READ_PHONE_STATE", shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        asking.onRequestPermissionsResult(1, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(asking.isFinishing());
    }

    /**
     * Serves the files of the app's files dir as content://standin.media/NAME.
     */
    public static class Media extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Opens the file named by the URI's last path segment read-only; a missing file throws
         * FileNotFoundException.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
