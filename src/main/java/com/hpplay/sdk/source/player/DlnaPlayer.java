/*
 * Controls a UPnP renderer. init finds the AVTransport and RenderingControl control URLs in the
 * device description, and each action posts a SOAP envelope there on BasePlayer's command thread,
 * handing the response body to a Reply. Responses are read with regular expressions rather than an
 * XML parser, and millis and time convert between milliseconds and H:MM:SS. Start and polling
 * chain two actions, the second sent from the first one's reply, and a volume step reads the
 * current level before setting the new one.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowseInfo;
import com.hpplay.sdk.source.log.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays on a DLNA media renderer: UPnP AVTransport and RenderingControl actions sent as SOAP to the
 * control URLs of its device description.
 */
public class DlnaPlayer extends BasePlayer {
    public static final String TAG = "DlnaPlayer";
    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    public String avTransportUrl;
    public String renderingControlUrl;

    /**
     * Reads the control URLs from the description at the browse info's location; runs off the
     * main thread.
     */
    @Override
    public void init(Context context, BrowseInfo browseInfo, LelinkServiceInfo deviceInfo) {
        super.init(context, browseInfo, deviceInfo);
        // The description location comes from the browse extras, with the browse URL as fallback.
        String location = browseInfo.getExtras().get("dlna_location");
        if (TextUtils.isEmpty(location)) {
            location = browseInfo.getUrl();
        }
        AsyncHttpParameter parameter = new AsyncHttpParameter(location, null);
        AsyncManager.request(parameter);
        // The description is taken from parameter.out as soon as request returns. When it is null,
        // both URLs stay null and every action then fails as no answer.
        String description = parameter.out.result;
        avTransportUrl = controlUrl(location, description, AV_TRANSPORT);
        renderingControlUrl = controlUrl(location, description, RENDERING_CONTROL);
        Logger.d(TAG, "control urls " + avTransportUrl + " " + renderingControlUrl);
    }

    /**
     * Scans each service block in order and takes the first one that contains serviceType and
     * whose controlURL resolves against location. A relative path such as /ctl/AVT keeps the
     * scheme, host and port of location, while an absolute controlURL replaces them. A block whose
     * URL fails to resolve is skipped and the search goes on.
     */
    static String controlUrl(String location, String description, String serviceType) {
        if (description == null) {
            return null;
        }
        Matcher service = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(description);
        while (service.find()) {
            if (service.group(1).contains(serviceType)) {
                String path = value(service.group(1), "controlURL");
                try {
                    return new URL(new URL(location), path).toString();
                } catch (Exception e) {
                    Logger.e(TAG, e);
                }
            }
        }
        return null;
    }

    static String value(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(String.valueOf(xml));
        // Gives an empty string, not null, when the tag is missing; millis turns that into 0
        // through its three-part check.
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * Reads H:MM:SS with an optional fraction: "01:02:05.500" gives (3600 + 120 + 5) * 1000 =
     * 3725000, with the fraction dropped by the cast. Anything that is not three parts, an empty
     * tag included, gives 0.
     */
    static long millis(String time) {
        String[] parts = time.split(":");
        if (parts.length != 3) {
            return 0;
        }
        return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + (long) Double.parseDouble(parts[2])) * 1000;
    }

    /**
     * Whole seconds only: 3725900 ms gives 3725 s, written 01:02:05.
     */
    static String time(int msec) {
        int seconds = msec / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    void action(final String serviceType, final String name, final String arguments, final Reply reply) {
        command(new Callable<String>() {
            @Override
            public String call() {
                return soap(serviceType, name, arguments);
            }
        }, reply);
    }

    private String soap(String serviceType, String name, String arguments) {
        HttpURLConnection connection = null;
        try {
            // Any service other than AV_TRANSPORT goes to the rendering-control URL.
            String url = AV_TRANSPORT.equals(serviceType) ? avTransportUrl : renderingControlUrl;
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                    + "<s:Body><u:" + name + " xmlns:u=\"" + serviceType + "\"><InstanceID>0</InstanceID>" + arguments
                    + "</u:" + name + "></s:Body></s:Envelope>";
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The SOAPACTION header names the service type and action, as UPnP control requires.
            connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + name + "\"");
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
            // Any status but 200, such as the 500 a UPnP fault uses, gives null and so a listener
            // error.
            if (connection.getResponseCode() != 200) {
                Logger.w(TAG, name + " failed " + connection.getResponseCode());
                return null;
            }
            return new String(connection.getInputStream().readAllBytes(), "UTF-8");
        } catch (Exception e) {
            Logger.w(TAG, name + " failed " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The URL goes inside the XML body, so its markup characters become entities; & is replaced
     * first so the entities added afterwards are not escaped again.
     */
    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The position, then whether the renderer stopped at the end.
     */
    @Override
    public void pollPosition() {
        // Each poll takes two actions in order on the command thread: GetPositionInfo gives the
        // position and duration, then GetTransportInfo decides whether the media has ended.
        action(AV_TRANSPORT, "GetPositionInfo", "", new Reply() {
            @Override
            public void onReply(String body) {
                final long duration = millis(value(body, "TrackDuration"));
                final long position = millis(value(body, "RelTime"));
                action(AV_TRANSPORT, "GetTransportInfo", "", new Reply() {
                    @Override
                    public void onReply(String body) {
                        // The end is a STOPPED state rather than the position reaching the
                        // duration, so a stop by the renderer itself also completes the media.
                        onPosition(duration, position, "STOPPED".equals(value(body, "CurrentTransportState")));
                    }
                });
            }
        });
    }

    @Override
    public void start() {
        if (playerListener != null) {
            playerListener.onLoading();
        }
        LelinkPlayerInfo source = dataSource;
        // Loading is reported first, and Play is sent only from the reply to SetAVTransportURI, so
        // a failed URI never gets a Play. The metadata is left empty.
        action(AV_TRANSPORT, "SetAVTransportURI", "<CurrentURI>" + escape(source.getUrl()) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>", new Reply() {
            @Override
            public void onReply(String body) {
                action(AV_TRANSPORT, "Play", "<Speed>1</Speed>", started);
            }
        });
    }

    @Override
    public void pause() {
        action(AV_TRANSPORT, "Pause", "", paused);
    }

    @Override
    public void resume() {
        action(AV_TRANSPORT, "Play", "<Speed>1</Speed>", started);
    }

    @Override
    public void stop() {
        // Polling stops at once, but playing clears only when the Stop answer comes.
        handler.removeCallbacks(poll);
        action(AV_TRANSPORT, "Stop", "", stopped);
    }

    @Override
    public void seekTo(final int msec) {
        // The target is relative time in whole seconds: seekTo(90500) sends 00:01:30, and the
        // listener is told 90500.
        action(AV_TRANSPORT, "Seek", "<Unit>REL_TIME</Unit><Target>" + time(msec) + "</Target>", seeked(msec));
    }

    @Override
    public void setVolume(final int volume) {
        // Clamped to 0..100, so 105 is sent as 100, and the listener is told the clamped level
        // over 100 (1.0), not a value read back.
        final int desired = Math.max(0, Math.min(100, volume));
        action(RENDERING_CONTROL, "SetVolume", "<Channel>Master</Channel><DesiredVolume>" + desired + "</DesiredVolume>", new Reply() {
            @Override
            public void onReply(String body) {
                if (playerListener != null) {
                    playerListener.onVolumeChanged(desired / 100f);
                }
            }
        });
    }

    /**
     * Steps of 10 from the renderer's current volume.
     */
    private void stepVolume(final int step) {
        action(RENDERING_CONTROL, "GetVolume", "<Channel>Master</Channel>", new Reply() {
            @Override
            public void onReply(String body) {
                // Sets the level read plus the step, which setVolume clamps: at 95, addVolume sets
                // 100.
                setVolume(Integer.parseInt(value(body, "CurrentVolume")) + step);
            }
        });
    }

    @Override
    public void addVolume() {
        stepVolume(10);
    }

    @Override
    public void subVolume() {
        stepVolume(-10);
    }

}
