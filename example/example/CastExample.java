/*
 * Drives one cast end to end inside a Robolectric test. StandInCloud and StandInTv are started,
 * the SDK is initialised, the TV is added from its QR code, connected, and asked to play a url
 * that the cloud serves. Every listener reports through print, which stores its value in last, and
 * waitFor pumps the main looper until such a value appears and takes it. Each step therefore waits
 * for one answer before the next call, and every listener is registered before the call whose
 * answer it gives.
 */
package example;

import com.hpplay.sdk.source.PcAuthListener;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.browse.adapter.DlnaAdapter;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.process.LelinkSdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInCloud;
import standin.StandInTv;

/**
 * A caller's part, under Robolectric as the host: start the stand-in TV and cloud, init the SDK,
 * add the TV by its QR code, connect, and ask to play a url.
 */
@RunWith(RobolectricTestRunner.class)
public class CastExample {
    /**
     * Holds the latest answer from any listener. Null means no answer yet, so print never stores
     * null and waitFor clears it after each read.
     */
    private final AtomicReference<Object> last = new AtomicReference<>();

    @Test
    public void run() throws Exception {
        StandInCloud cloud = new StandInCloud().use();
        StandInTv tv = new StandInTv("Living room TV", "tv-example");
        // DlnaAdapter.search reads these statics each time it sends its M-SEARCH, so any search
        // started after this point goes to the TV's SSDP port on loopback instead of the multicast
        // group.
        DlnaAdapter.sSsdpHost = "127.0.0.1";
        DlnaAdapter.sSsdpPort = tv.dlna.ssdpPort();
        LelinkSdkManager sdk = LelinkSdkManager.getInstance();

        sdk.setOption(65540, new PcAuthListener() {
            public void onAuthSuccess(String desc, String tid) {
                print("licence: accepted " + desc);
            }

            public void onAuthFailed(int code) {
                print("licence: refused, code " + code);
            }
        });
        sdk.initSdk(RuntimeEnvironment.getApplication(), "10000", "app secret", "user-1", "1.0", null);
        waitFor();

        sdk.addQRCodeToLelinkServiceInfo(tv.qrCode(), new IParceResultListener() {
            public void onParceResult(int code, LelinkServiceInfo info) {
                print(info);
            }
        });
        // If the parse reports a null info, print stores the text "null" and this cast throws
        // ClassCastException.
        LelinkServiceInfo found = (LelinkServiceInfo) waitFor();
        System.out.println("QR code: " + found);

        sdk.setConnectListener(new IConnectListener() {
            public void onConnect(LelinkServiceInfo info, int type) {
                print("onConnect " + info.getName() + " type " + type);
            }

            public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
                print("onDisconnect " + what + "/" + extra);
            }
        });
        sdk.connect(found);
        waitFor();

        sdk.setPlayerListener(new ILelinkPlayerListener() {
            public void onStart() {
                print("onStart");
            }

            public void onPause() {
            }

            public void onLoading() {
                print("onLoading");
            }

            public void onStop() {
            }

            public void onCompletion() {
            }

            public void onError(int what, int extra) {
                print("onError " + what + "/" + extra + (extra == -2 ? " (the licence server refused this app)" : ""));
            }

            public void onInfo(int what, int extra) {
            }

            public void onInfo(int what, String data) {
            }

            public void onPositionUpdate(long duration, long position) {
            }

            public void onSeekComplete(int position) {
            }

            public void onVolumeChanged(float percent) {
            }
        });
        sdk.startPlayMedia(found, "http://127.0.0.1:" + cloud.port() + "/media/movie.mp4", 102, false);
        // Returns whichever of onLoading, onStart or onError arrives first; any print, from
        // whichever listener, satisfies a wait.
        waitFor();
        tv.stop();
        cloud.stop();
    }

    private void print(Object message) {
        if (message instanceof String) {
            System.out.println(message);
        }
        // Null becomes the text "null" because a null in last would read as no answer and make
        // waitFor run to its deadline.
        last.set(message == null ? "null" : message);
    }

    /**
     * Runs the main looper until the next answer arrives.
     */
    private Object waitFor() throws InterruptedException {
        // Gives up after 10 seconds and then returns null.
        long deadline = System.currentTimeMillis() + 10000;
        while (last.get() == null && System.currentTimeMillis() < deadline) {
            // Each round runs main-looper work due within 20 ms, then sleeps 20 ms so worker
            // threads can post their callbacks.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Clearing while reading means the next wait sees only later answers.
        return last.getAndSet(null);
    }
}
