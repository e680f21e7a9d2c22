/*
 * Exercises mirroring end to end through the SDK, using the sdk, app, tv and cloud fixtures and
 * the connect and device helpers from StandInTest. For a local mirror, startMirror launches
 * PermissionBridgeActivity, the capture result handed back to that activity starts the player's
 * MirrorEngine, and stopPlay tears down the engine, the bridge activity and the play state. A
 * cloud mirror is started by addCloudMirrorDevice over the IM connection, and the cloud's pushes
 * are checked through a listener set as an option. tearDown calls stopPlay after every test so no
 * engine outlives it.
 */
package com.hpplay.sdk.source.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.hpplay.sdk.source.StandInTest;
import com.hpplay.sdk.source.Wait;
import com.hpplay.sdk.source.api.ICloudMirrorPlayListener;
import com.hpplay.sdk.source.api.LelinkExternalScreen;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.mirror.MirrorEngine;
import com.hpplay.sdk.source.permission.PermissionBridgeActivity;
import com.hpplay.sdk.source.push.PublicCastClient;
import com.hpplay.sdk.source.service.LelinkServicePool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MirrorTest extends StandInTest {
    /**
     * Filled from push callbacks that arrive asynchronously while the test thread polls it, hence
     * a copy-on-write list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        sdk.stopPlay();
    }

    @Test
    public void mirrorsThroughTheBridgeOnTheExternalScreenUntilStopPlay() {
        List<String> debug = new CopyOnWriteArrayList<>();
        // Debug events are kept as "type info" strings so the final check can find "3 mirror
        // stopped".
        sdk.setDebugAVListener((type, info) -> debug.add(type + " " + info));
        // The listener builds a LelinkExternalScreen on the display it is given; that is the
        // screen the player shows until switchExScreen.
        sdk.setExternalScreenListener((width, display) -> new LelinkExternalScreen(app, display));
        LelinkServiceInfo device = connect(device(lelink()));
        Activity activity = openBridge(device);
        Intent data = new Intent("capture-token");
        // Answering the capture request with RESULT_OK and this intent is what starts the engine;
        // the assertSame below requires this exact Intent object to be kept.
        shadowOf(activity).receiveResult(capture(activity), Activity.RESULT_OK, data);

        // The player is reached through the pool entry for the connected device.
        BasePlayer player = LelinkServicePool.getInstance().findService(device).getPlayer();
        MirrorEngine engine = player.mirrorEngine;
        assertTrue(engine.running);
        assertSame(data, engine.captureIntent);
        assertEquals(tv.uid, engine.device.getUid());
        // The engine starts on the external screen; inner turns true only after
        // switchExScreen(true).
        assertFalse(engine.inner);
        assertTrue(player.externalScreen.isShowing());
        // Play state reads 5 during this mirror and 0 after stopPlay.
        assertEquals(5, sdk.getPlayState());
        assertTrue(sdk.canPlayScreen(device));
        assertTrue(sdk.canPlayLocalMedia(device));

        // Switching to the inner screen drops the player's external screen object, not just hides
        // it.
        sdk.switchExScreen(true);
        assertTrue(engine.inner);
        assertNull(player.externalScreen);
        // One PCM buffer passes through to the engine, which counts it and keeps its 44100 sample
        // rate.
        sdk.updatePCMData(4, 2, 2, new byte[]{1, 2, 3, 4}, 0, 44100);
        assertEquals(1, engine.pcmCount);
        assertEquals(44100, engine.sampleRate);

        // stopPlay must stop the engine, clear it from the player, finish the bridge activity and
        // reset the play state.
        sdk.stopPlay();
        assertFalse(engine.running);
        assertNull(player.mirrorEngine);
        assertTrue(activity.isFinishing());
        assertEquals(0, sdk.getPlayState());
        assertTrue(debug.toString(), debug.contains("3 mirror stopped"));
    }

    /**
     * startMirror(context, info) opens the bridge (type 3), which asks for the screen capture.
     */
    private Activity openBridge(LelinkServiceInfo device) {
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        info.setLelinkServiceInfo(device);
        info.setOption(1048632, false);
        sdk.startMirror(app, info);
        // The next started activity must be the bridge, and permission_type 3 marks a mirror
        // request.
        Intent bridge = shadowOf(app).getNextStartedActivity();
        assertEquals(3, bridge.getIntExtra("permission_type", 0));
        // setup() runs the bridge's lifecycle, which issues the capture request that capture()
        // then reads.
        return Robolectric.buildActivity(PermissionBridgeActivity.class, bridge).setup().get();
    }

    /**
     * Takes the activity the bridge started for a result, checks that its request code is
     * TYPE_MIRROR, and returns its intent so the test can answer it with receiveResult.
     */
    private static Intent capture(Activity bridge) {
        ShadowActivity.IntentForResult capture = shadowOf(bridge).getNextStartedActivityForResult();
        assertEquals(PermissionBridgeActivity.TYPE_MIRROR, capture.requestCode);
        return capture.intent;
    }

    /**
     * A refused capture mirrors nothing and ends the bridge, so the next startMirror asks again;
     * without the licence, startMirror opens nothing.
     */
    @Test
    public void aRefusedCaptureEndsTheBridgeAndTheLicenceCheckStays() {
        LelinkServiceInfo device = connect(device(lelink()));
        Activity activity = openBridge(device);
        shadowOf(activity).receiveResult(capture(activity), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(LelinkServicePool.getInstance().findService(device).getPlayer().mirrorEngine);
        // A second bridge opens normally, so the refusal left nothing pending.
        openBridge(device);
        sdk.stopPlay();
        // Clears started activities so the final null check sees only what startMirror does under
        // a refused licence.
        shadowOf(app).clearNextStartedActivities();
        // The refusal is set directly on the AuthSDK singleton's status code.
        AuthSDK.getInstance().mAuthStatusCode = AuthSDK.AUTH_REFUSED;
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        info.setOption(1048632, true);
        sdk.startMirror(app, info);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Cloud mirror devices are connected through the IM cloud and mirrored (an empty list changes
     * nothing); the cloud's pushes reach the listener set with 1179651, and 1179652 hands the cloud
     * mirror to the viewer.
     */
    @Test
    public void cloudMirrorDevicesMirrorOverTheInternetAndTheCloudMirrorOpensInTheViewer() throws Exception {
        // The TV logs into the cloud's IM server first so the cloud mirror can reach it.
        tv.im.login("127.0.0.1", cloud.im.port());
        LelinkServiceInfo device = device(internet());
        sdk.addCloudMirrorDevice(new ArrayList<>());
        sdk.addCloudMirrorDevice(new ArrayList<>(Arrays.asList(device)));
        // The mirror starts asynchronously, so the wait polls until the pool has the device and
        // its player has an engine.
        Wait.until("the mirror", () -> LelinkServicePool.getInstance().findService(device) != null
                && LelinkServicePool.getInstance().findService(device).getPlayer().mirrorEngine != null, 100);
        BasePlayer player = LelinkServicePool.getInstance().findService(device).getPlayer();
        assertTrue(player instanceof DefaultPlayer);
        assertTrue(sdk.canPlayScreen(device));
        // A cloud mirror device allows screen mirroring but not local media.
        assertFalse(sdk.canPlayLocalMedia(device));
        assertEquals(tv.uid, player.mirrorEngine.device.getUid());

        sdk.setOption(1179651, new ICloudMirrorPlayListener() {
            public void onCloudMirrorStart(String url, String qr, String id, String uid, String appid) {
                heard.add("start " + url + " " + id + " " + uid);
            }

            public void onCloudMirrorStop() {
                heard.add("stop");
            }
        });
        // Pushes are addressed to the phone's IM uid, taken from PublicCastClient.
        String phone = PublicCastClient.getInstance().uid;
        cloud.im.push(phone, new JSONObject().put("type", "cloud_mirror_start").put("url", "http://127.0.0.1/m.m3u8")
                .put("id", "m1").put("uid", tv.uid).put("appid", "10000"));
        cloud.im.push(phone, new JSONObject().put("type", "cloud_mirror_stop"));
        Wait.until("both pushes", () -> heard.size() == 2);
        // The start callback receives the pushed url, id and uid unchanged, and the stop push
        // follows it in order.
        assertEquals(Arrays.asList("start http://127.0.0.1/m.m3u8 m1 " + tv.uid, "stop"), heard);

        // Handing the mirror to the viewer ends the player's engine and starts an ACTION_VIEW
        // activity for the URL, with the id as an extra.
        sdk.setOption(1179652, "http://127.0.0.1/m.m3u8", "m1", tv.uid, "10000");
        assertNull(player.mirrorEngine);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://127.0.0.1/m.m3u8", viewer.getDataString());
        assertEquals("m1", viewer.getStringExtra("id"));
    }
}
