/*
 * Checks how LelinkSdkManager turns player events into a numeric play state that depends on the
 * play type. It builds its own manager instead of using the singleton and feeds events straight
 * into that manager's iLelinkPlayerListener, reading the state after each one. For type 102,
 * loading gives 2, start 6, and both pause and completion 9; stop returns every type to 0, and a
 * type with no mapping, such as 7, stays at -1 until the stop. An error also resets the state to 0
 * and is passed on unchanged to the listener the app registered.
 */
package com.hpplay.sdk.source.process;

import static org.junit.Assert.assertEquals;

import com.hpplay.sdk.source.api.ILelinkPlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayStateTest {
    private final LelinkSdkManager sdk = new LelinkSdkManager();
    /**
     * The manager's internal listener, the one its player reports to; calling it directly plays
     * the player's part.
     */
    private final ILelinkPlayerListener events = sdk.iLelinkPlayerListener;

    private String run(int playType) {
        // Both fields are set directly so each run starts from a known type and from -1, whatever
        // the previous run left.
        sdk.mPlayType = playType;
        sdk.mPlayState = -1;
        StringBuilder states = new StringBuilder();
        events.onLoading();
        // The loading state is read through option 1048626, the later ones through getPlayState.
        states.append(sdk.getOption(1048626));
        events.onStart();
        states.append(",").append(sdk.getPlayState());
        events.onPause();
        states.append(",").append(sdk.getPlayState());
        events.onCompletion();
        states.append(",").append(sdk.getPlayState());
        events.onStop();
        states.append(",").append(sdk.getPlayState());
        return states.toString();
    }

    @Test
    public void eachPlayTypeHasItsStates() {
        // For 102 and 101, pause and completion share one value; for 103 and 2 they keep the start
        // value; type 7 matches nothing and only stop changes it.
        assertEquals("2,6,9,9,0", run(102));
        assertEquals("3,7,10,10,0", run(101));
        assertEquals("4,8,8,8,0", run(103));
        assertEquals("1,5,5,5,0", run(2));
        assertEquals("-1,-1,-1,-1,0", run(7));
    }

    @Test
    public void anErrorResetsTheStateAndReachesTheListener() {
        final int[] error = new int[2];
        // Records only the error's what and extra, to show the error reaches the app's listener
        // unchanged.
        sdk.setPlayerListener(new ILelinkPlayerListener() {
            public void onStart() {
            }

            public void onPause() {
            }

            public void onLoading() {
            }

            public void onStop() {
            }

            public void onCompletion() {
            }

            public void onError(int what, int extra) {
                error[0] = what;
                error[1] = extra;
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
        sdk.mPlayType = 102;
        events.onStart();
        // Arrives after start has set state 6 for type 102, so the 0 asserted next comes from the
        // error.
        events.onError(210000, 210004);
        assertEquals(0, sdk.getPlayState());
        assertEquals(210004, error[1]);
        // Option 1 also reads 0 after the error.
        assertEquals(0, sdk.getOption(1));
    }
}
