/*
 * Each control becomes one HTTP request to the receiver's IP on the port kept in browseInfo extras
 * under airplay, wrapped in a Callable and passed with a Reply to BasePlayer's command. GET
 * requests go through AsyncManager, all others through HttpURLConnection with the
 * X-Apple-Session-ID header. Replies are text/parameters bodies read with number. A mirror data
 * source (type 2) goes to startMirror instead of /play.
 */
package com.hpplay.sdk.source.player;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.log.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Plays on a receiver's airplay port: AirPlay-style HTTP commands (play, rate, scrub, stop,
 * volume), and the position polled while playing.
 */
public class AirPlayPlayer extends BasePlayer {
    public static final String TAG = "AirPlayPlayer";
    String baseUrl() {
        return "http://" + browseInfo.getIp() + ":" + browseInfo.getExtras().get("airplay");
    }

    void command(final String method, final String path, final String body, final Reply reply) {
        command(new Callable<String>() {
            @Override
            public String call() {
                return request(method, path, body);
            }
        }, reply);
    }

    /**
     * The reply body, or null when the receiver did not answer 200.
     */
    private String request(String method, String path, String body) {
        // GET requests carry no session header or body; like the POST path, they give null for
        // anything but a 200.
        if ("GET".equals(method)) {
            AsyncHttpParameter parameter = new AsyncHttpParameter(baseUrl() + path, null);
            AsyncManager.request(parameter);
            return parameter.out.responseCode == 200 ? parameter.out.result : null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            // Up to 5 s to connect and 15 s for the reply; a timeout lands in the catch and gives
            // null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Apple-Session-ID", sessionId);
            connection.setRequestProperty("Content-Type", "text/parameters");
            connection.setDoOutput(true);
            // Commands without a body still send an empty one.
            connection.getOutputStream().write(body == null ? new byte[0] : body.getBytes("UTF-8"));
            if (connection.getResponseCode() != 200) {
                Logger.w(TAG, method + " " + path + " failed " + connection.getResponseCode());
                return null;
            }
            return new String(connection.getInputStream().readAllBytes(), "UTF-8");
        } catch (Exception e) {
            Logger.w(TAG, e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The value of "name: value" in a text/parameters body.
     */
    static double number(String body, String name) {
        // For the lines duration: 120.5 and position: 30.0, name position gives 30.0; a missing
        // name, or a null body read as the text null, gives 0, and trim drops spaces and a
        // trailing carriage return.
        for (String line : String.valueOf(body).split("\n")) {
            if (line.startsWith(name + ":")) {
                return Double.parseDouble(line.substring(name.length() + 1).trim());
            }
        }
        return 0;
    }

    @Override
    public void pollPosition() {
        command("GET", "/scrub", null, new Reply() {
            @Override
            public void onReply(String body) {
                // Seconds become milliseconds, so 120.5 becomes 120500; playback counts as ended
                // only when a duration is known and the position has reached it, so a reply
                // without the fields, giving 0 and 0, never ends it.
                long duration = (long) (number(body, "duration") * 1000);
                long position = (long) (number(body, "position") * 1000);
                onPosition(duration, position, duration > 0 && position >= duration);
            }
        });
    }

    @Override
    public void start() {
        if (dataSource.getType() == 2) {
            startMirror();
            return;
        }
        if (playerListener != null) {
            playerListener.onLoading();
        }
        // Playback always starts from the beginning, since Start-Position is fixed at 0.
        command("POST", "/play", "Content-Location: " + dataSource.getUrl() + "\nStart-Position: 0\n", started);
    }

    @Override
    public void pause() {
        // Rate 0 pauses and rate 1 resumes, both by POST /rate.
        command("POST", "/rate?value=0.000000", null, paused);
    }

    @Override
    public void resume() {
        command("POST", "/rate?value=1.000000", null, started);
    }

    @Override
    public void stop() {
        // Polling is cancelled first so no position request follows the stop; when stopMirror
        // returns true no /stop is sent.
        handler.removeCallbacks(poll);
        if (stopMirror()) {
            return;
        }
        command("POST", "/stop", null, stopped);
    }

    @Override
    public void seekTo(final int msec) {
        // Milliseconds become seconds for the receiver, so 90500 is sent as position=90.5.
        command("POST", "/scrub?position=" + msec / 1000.0, null, seeked(msec));
    }

    private void volume(String query) {
        command("POST", "/volume?" + query, null, new Reply() {
            @Override
            public void onReply(String body) {
                if (playerListener != null) {
                    playerListener.onVolumeChanged((float) number(body, "volume"));
                }
            }
        });
    }

    /**
     * volume: 0 to 100.
     */
    @Override
    public void setVolume(int volume) {
        // Scaled to the receiver's 0.0 to 1.0 range, so 35 is sent as volume=0.35; the listener
        // gets the volume value from the reply.
        volume("volume=" + volume / 100.0);
    }

    @Override
    public void addVolume() {
        // Each step changes the volume by a tenth of the full range.
        volume("delta=0.1");
    }

    @Override
    public void subVolume() {
        volume("delta=-0.1");
    }

}
