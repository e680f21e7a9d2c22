/*
 * Drives the LelinkSdkManager singleton through initialisation against a local StandInCloud and
 * checks what reaches the app: licence answers delivered to a listener registered through option
 * 65540, the debug switch on LeLog traces, and the log option 1048649 that queries the cloud and
 * uploads the log file. Each test starts a new cloud and resets the AuthSDK status code, and
 * tearDown disables the Logger and stops the cloud, because the SDK and AuthSDK are process-wide
 * singletons whose state would otherwise carry into the next test. Cloud replies arrive
 * asynchronously, so assertions first wait with Wait.until.
 */
package com.hpplay.sdk.source.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.PcAuthListener;
import com.hpplay.sdk.source.Wait;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.log.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class InitAndLogTest {
    private StandInCloud cloud;
    /**
     * The singleton is shared by every test, which is why setUp and tearDown restore the pieces of
     * state these tests read.
     */
    private final LelinkSdkManager sdk = LelinkSdkManager.getInstance();

    @Before
    public void setUp() throws Exception {
        cloud = new StandInCloud().use();
        // Reset so that a status left by an earlier test cannot pass for this test's licence
        // answer; anUnreachableLicenceServerIsMinusOne reads this field back as -1.
        AuthSDK.getInstance().mAuthStatusCode = 0;
    }

    @After
    public void tearDown() {
        Logger.disable();
        cloud.stop();
    }

    private void init() {
        // Every test that needs an initialised SDK calls this; the app key "10001" is what
        // initAsksTheLicenceServerWhichRefuses later finds in Session.
        sdk.initSdk(RuntimeEnvironment.getApplication(), "10001", "secret", "user", "1.0", "oaid");
    }

    /**
     * The licence stand-in refuses: both listeners hear it, and playing stays refused with -2.
     */
    @Test
    public void initAsksTheLicenceServerWhichRefuses() {
        final List<String> heard = new CopyOnWriteArrayList<>();
        // One object implements both listener interfaces and is registered once, so two "failed
        // -101" entries mean the refusal was delivered to it twice, once for each interface.
        class Both implements AuthListener, PcAuthListener {
            public void onAuthSuccess(String desc, String tid) {
                heard.add("success");
            }

            public void onAuthFailed(int type) {
                heard.add("failed " + type);
            }
        }
        sdk.setOption(65540, new Both());
        init();
        // Waits for both callbacks, since the second could otherwise arrive after the assertion.
        Wait.until("the licence answer", () -> heard.size() == 2);
        assertEquals("[failed -101, failed -101]", heard.toString());
        assertFalse(AuthSDK.getInstance().checkSdkUsable());
        // Exactly one /auth request: init asks the licence server once and does not retry after
        // the refusal.
        assertEquals(1, cloud.requestsTo("/auth").size());
        assertEquals("10001", Session.getInstance().appKey);
        // getSDKInfos 1 and 2 return the Session UID and HID, and 3 is empty after this init.
        assertEquals(Session.getInstance().getUID(), sdk.getSDKInfos(1));
        assertEquals(Session.getInstance().getHID(), sdk.getSDKInfos(2));
        assertEquals("", sdk.getSDKInfos(3));
    }

    @Test
    public void anUnreachableLicenceServerIsMinusOne() {
        // Stopping the cloud before init makes the licence request fail to connect, which is
        // reported as -1 rather than the server's -101.
        cloud.stop();
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        sdk.setOption(65540, new PcAuthListener() {
            public void onAuthSuccess(String desc, String tid) {
            }

            public void onAuthFailed(int type) {
                codes.add(type);
            }
        });
        init();
        Wait.until("the licence failure", () -> codes.size() == 1);
        assertEquals(-1, (int) codes.get(0));
        assertEquals(-1, AuthSDK.getInstance().mAuthStatusCode);
    }

    @Test
    public void debugSwitchesTheTraces() {
        sdk.isDebug(true);
        assertTrue(LeLog.traceEnabled);
        sdk.isDebug(false);
        assertFalse(LeLog.traceEnabled);
    }

    /**
     * Enabling the log asks the cloud; when it wants the log, the file goes up with its eid.
     */
    @Test
    public void enabledLogIsUploadedWhenTheCloudAsks() {
        init();
        // Set before enabling the log, so the query answer already asks for an upload with eid 7.
        cloud.logs.wantedReportErr = 1;
        cloud.logs.wantedEid = 7;
        // Enabling sends one /log/query; the upload follows only because the answer set
        // wantedReportErr.
        sdk.setOption(1048649, "true");
        Wait.until("the upload", () -> cloud.logs.uploads.size() == 1);
        assertEquals(1, cloud.requestsTo("/log/query").size());
        assertTrue(cloud.requestsTo("/log/upload").get(0).contains("eid=7"));
        // The uploaded file contains "uploadLogQuery", so lines logged during the query were
        // already in the file when it was sent.
        assertTrue(cloud.logs.uploads.get(0).contains("uploadLogQuery"));
    }

    @Test
    public void aQueryWithoutReportErrUploadsNothing() throws Exception {
        init();
        // The upper-case "TRUE" is also accepted as enabling, since the query is still sent.
        sdk.setOption(1048649, "TRUE");
        Wait.until("the query", () -> cloud.requestsTo("/log/query").size() == 1);
        // A short pause gives an unwanted upload time to appear; without wantedReportErr the query
        // leads to none.
        Thread.sleep(300);
        assertEquals(0, cloud.logs.uploads.size());
        // The value "1" turns the file log off here, so the line logged next must not appear in
        // the file read below.
        sdk.setOption(1048649, "1");
        Logger.d("InitAndLogTest", "after disable");
        sdk.setOption(1048656);
        assertFalse(new String(java.nio.file.Files.readAllBytes(Logger.getLogFile(RuntimeEnvironment.getApplication()).toPath())).contains("after disable"));
    }

    @Test
    public void logCallbackGetsEveryLineAfterInit() {
        init();
        final List<String> lines = new CopyOnWriteArrayList<>();
        // The callback is set after init and still receives later lines, such as the one
        // stopBrowse writes.
        sdk.setLogCallback((type, log) -> lines.add(log));
        sdk.stopBrowse();
        assertTrue(lines.toString().contains("stopBrowse"));
    }
}
