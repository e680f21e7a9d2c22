/*
 * Shared core of the receiver players. Subclasses turn start, pause, seek and volume into receiver
 * commands and pass each one to command, which runs it on one background thread. The answer is
 * brought back to the main thread, where a Reply such as started, paused or stopped updates
 * playing and tells the player listener. While playing, started schedules poll; pollPosition in a
 * subclass answers through onPosition, which schedules the next poll until the media ends or
 * playing is cleared. Mirroring does not use commands: startMirror runs a mirror engine, and
 * switchScreen puts its picture on the phone's screen or on a virtual display. init must run
 * before the rest, and release ends everything.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.hpplay.common.utils.ScreenUtil;

import com.hpplay.sdk.source.api.IExternalScreenListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkExternalScreen;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.mirror.MirrorEngine;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.protocol.LelinkConnection;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One way of playing on one receiver. Events go to the player listener.
 */
public abstract class BasePlayer {
    public Context context;
    /**
     * Gate for the poll loop: onPosition drops position answers that arrive after this turns
     * false, so a pause, stop, failure or completion ends polling.
     */
    public boolean playing;
    public String pushId;
    public String sessionId;
    public String mirrorId;
    public LelinkServiceInfo deviceInfo;
    public BrowseInfo browseInfo;
    public LelinkPlayerInfo dataSource;
    public LelinkConnection connection;
    public MirrorLimitChecker limitChecker;
    public ILelinkPlayerListener playerListener;
    public IExternalScreenListener externalScreenListener;
    public MirrorEngine mirrorEngine;
    public VirtualDisplay virtualDisplay;
    public LelinkExternalScreen externalScreen;
    /**
     * Main-thread handler: replies and poll run here, so listener events that come from commands
     * always arrive on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread for all commands, so they reach the receiver in the order they were issued, and a
     * slow command delays the ones after it. release shuts it down, and the executor then rejects
     * any new command.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor();

    /**
     * Gap in ms between one position answer and the next poll. This is not a fixed-rate timer,
     * because each answer schedules the next poll.
     */
    public static final int POLL_INTERVAL_MS = 1000;
    /**
     * Asks the receiver for the position while playing.
     */
    public final Runnable poll = new Runnable() {
        @Override
        public void run() {
            pollPosition();
        }
    };

    public interface Reply {
        void onReply(String body);
    }

    /**
     * The answer to play and resume: playing, with the position polled.
     */
    public final Reply started = new Reply() {
        @Override
        public void onReply(String body) {
            playing = true;
            if (playerListener != null) {
                playerListener.onStart();
            }
            // Removing first keeps a single pending poll when resume follows play, so two polling
            // chains never run at once.
            handler.removeCallbacks(poll);
            handler.postDelayed(poll, POLL_INTERVAL_MS);
        }
    };

    public final Reply paused = new Reply() {
        @Override
        public void onReply(String body) {
            playing = false;
            handler.removeCallbacks(poll);
            if (playerListener != null) {
                playerListener.onPause();
            }
        }
    };

    public final Reply stopped = new Reply() {
        @Override
        public void onReply(String body) {
            playing = false;
            handler.removeCallbacks(poll);
            if (playerListener != null) {
                playerListener.onStop();
            }
        }
    };

    /**
     * Built per call so the reply carries the target; the listener hears the requested msec, not a
     * position read back from the receiver.
     */
    public Reply seeked(final int msec) {
        return new Reply() {
            @Override
            public void onReply(String body) {
                if (playerListener != null) {
                    playerListener.onSeekComplete(msec);
                }
            }
        };
    }

    /**
     * A player that can tell the position asks the receiver here and answers with onPosition.
     */
    public void pollPosition() {
    }

    /**
     * The position the receiver told while playing: at the end the media completes, otherwise the
     * position is asked again.
     */
    public void onPosition(long duration, long position, boolean ended) {
        // A late answer after a pause, stop or error is dropped and schedules nothing, which is
        // what ends the loop.
        if (!playing) {
            return;
        }
        if (playerListener != null) {
            playerListener.onPositionUpdate(duration, position);
        }
        if (ended) {
            playing = false;
            if (playerListener != null) {
                playerListener.onCompletion();
            }
        } else {
            // Only an answer that is not the end schedules the next poll, so a position is asked
            // about every second plus the round trip.
            handler.postDelayed(poll, POLL_INTERVAL_MS);
        }
    }

    public void init(Context context, BrowseInfo browseInfo, LelinkServiceInfo deviceInfo) {
        this.context = context;
        this.browseInfo = browseInfo;
        this.deviceInfo = deviceInfo;
        // Each init gets a fresh checker.
        this.limitChecker = new MirrorLimitChecker();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setConnection(LelinkConnection connection) {
        this.connection = connection;
    }

    public void setDataSource(LelinkPlayerInfo dataSource) {
        this.dataSource = dataSource;
    }

    public void setPlayerListener(ILelinkPlayerListener listener) {
        this.playerListener = listener;
    }

    public void setExternalScreenListener(IExternalScreenListener externalScreenListener) {
        this.externalScreenListener = externalScreenListener;
    }

    public void setMirrorId(String mirrorId) {
        this.mirrorId = mirrorId;
    }

    /**
     * Runs a command to the receiver on the player's command thread. Its answer reaches reply on
     * the main thread; no answer (null) reaches the listener as an error.
     */
    public void command(final Callable<String> work, final Reply reply) {
        commands.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    // Any exception from work, such as a send on a null connection, is logged and
                    // leaves result null, which is reported below as an error instead of a reply.
                    result = work.call();
                } catch (Exception e) {
                    Logger.w("BasePlayer", e.toString());
                }
                // Copied to a final local so the main-thread runnable can capture it.
                final String answer = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer != null) {
                            reply.onReply(answer);
                        } else {
                            // Any failed command, even a poll or a volume change, marks the player
                            // not playing, so polling ends.
                            playing = false;
                            if (playerListener != null) {
                                playerListener.onError(210000, 210004);
                            }
                        }
                    }
                });
            }
        });
    }

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void seekTo(int msec);

    public abstract void setVolume(int volume);

    public abstract void addVolume();

    public abstract void subVolume();

    /**
     * Type 2: mirrors the screen through the engine with the capture intent, on the phone's own
     * screen or, when option 1048632 is not true, on an external screen the app fills.
     */
    public void startMirror() {
        if (playerListener != null) {
            playerListener.onLoading();
        }
        // Ending any earlier mirror first keeps one engine and one virtual display at a time.
        stopMirror();
        mirrorEngine = new MirrorEngine();
        Preference preference = Preference.getInstance();
        // The bitrates come from stored preferences and are 0 when unset.
        mirrorEngine.start(dataSource.getIntent(), deviceInfo, preference.get("maxbitrate", 0),
                preference.get("minbitrate", 0), preference.get("framebitrate", 0), new MirrorEngine.Listener() {
                    @Override
                    public void onStarted() {
                        playing = true;
                        if (playerListener != null) {
                            playerListener.onStart();
                        }
                    }

                    @Override
                    public void onStopped() {
                        playing = false;
                        if (playerListener != null) {
                            playerListener.onStop();
                        }
                    }
                });
        // The screen is chosen only after the engine exists, because switchScreen hands the
        // display to mirrorEngine.
        switchScreen(Boolean.TRUE.equals(dataSource.getOption(1048632)));
    }

    /**
     * Tears down the current external screen and virtual display. When the external screen is
     * asked for and an app listener exists, it creates a virtual display the size of the real
     * screen and lets the app build a screen on it. The engine uses the phone's screen exactly
     * when no display was made, so inner true and a missing listener both fall back to it.
     * mirrorEngine must be set before this runs.
     */
    private void switchScreen(boolean inner) {
        if (externalScreen != null) {
            // The screen is dismissed before the display it is drawn on is released.
            externalScreen.dismiss();
            externalScreen = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        Display display = null;
        if (!inner && externalScreenListener != null) {
            int[] size = ScreenUtil.getRelScreenSize(context);
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            virtualDisplay = displayManager.createVirtualDisplay("lelink-mirror", size[0], size[1],
                    context.getResources().getDisplayMetrics().densityDpi, null, 0);
            display = virtualDisplay.getDisplay();
            externalScreen = externalScreenListener.onCreateScreen(size[0], display);
            // A null screen from the app still leaves the virtual display handed to the engine.
            if (externalScreen != null) {
                externalScreen.show();
            }
        }
        mirrorEngine.setScreen(display == null, display);
    }

    /**
     * Ends a running mirror; false when there is none.
     */
    public boolean stopMirror() {
        if (mirrorEngine == null) {
            return false;
        }
        // Switching back to the phone's screen releases the virtual display and external screen
        // before the engine stops.
        switchScreen(true);
        mirrorEngine.stop();
        mirrorEngine = null;
        return true;
    }

    /**
     * While mirroring: 1048624 switches between the phone's screen and the external one, 1048672
     * hands PCM audio to the engine.
     */
    public void setOption(int option, Object... values) {
        // Outside a mirror the options are ignored.
        if (mirrorEngine == null) {
            return;
        }
        if (option == 1048624) {
            // values must hold a Boolean here, or six values in the order and types of the casts
            // below; a wrong count or type throws.
            switchScreen((Boolean) values[0]);
        } else if (option == 1048672) {
            mirrorEngine.updatePCMData((Integer) values[0], (Integer) values[1], (Integer) values[2],
                    (byte[]) values[3], (Integer) values[4], (Integer) values[5]);
        }
    }

    public void sendDanmaku(Object danmaku) {
    }

    public void release() {
        stopMirror();
        playing = false;
        // Removes pending polls and queued replies; shutdown lets a running command finish but
        // accepts no new one.
        handler.removeCallbacksAndMessages(null);
        commands.shutdown();
    }
}
