/*
 * Sends SDK events as fire-and-forget GET requests. Each public method names an event and passes
 * its fields to send, in order. send builds sReportUrl/event with the appid and Session UID first
 * and then the given pairs. The HTTP task gets no listener, so no result or error reaches the
 * caller. Session and CloudAPI are read on every send, so a later setRoot or setLelinkSetting
 * applies to the next report.
 */
package com.hpplay.sdk.source.common.cloud;

import android.net.Uri;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.common.store.Session;

/**
 * The SDK's data reports: each one a GET with its parameters to the report address.
 */
public class SourceDataReport {
    /**
     * Created eagerly and holds no state of its own.
     */
    private static final SourceDataReport INSTANCE = new SourceDataReport();

    public static SourceDataReport getInstance() {
        return INSTANCE;
    }

    /**
     * names and values alternate.
     */
    private void send(String event, Object... namesAndValues) {
        Session session = Session.getInstance();
        // appid comes from Session.appKey, which setLelinkSetting fills. Before that call it
        // carries whatever Session holds.
        Uri.Builder builder = Uri.parse(CloudAPI.sReportUrl).buildUpon().appendPath(event)
                .appendQueryParameter("appid", session.appKey)
                .appendQueryParameter("uid", session.getUID());
        // The i + 1 < length test drops a trailing name that has no value. Example: ("type", 1,
        // "ip", null) appends type=1 and an empty ip, because null becomes an empty string.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            builder.appendQueryParameter(String.valueOf(namesAndValues[i]), value == null ? "" : String.valueOf(value));
        }
        AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(builder.build().toString(), null), null);
    }

    public void onConnect(int type, int protocol, int source, long time, String sessionId, String ip, String uid, int status, String msg) {
        // The device uid is sent as tuid, because uid already carries the Session UID.
        send("connect", "type", type, "protocol", protocol, "source", source, "time", time, "sessionId", sessionId, "ip", ip, "tuid", uid, "status", status, "msg", msg);
    }

    public void onPushStart(String pushId, String sessionId, int type, String uri, int protocol, int mimeType, String deviceIp, String manufacturer, String modeDesc, String modeName) {
        send("push_start", "pushId", pushId, "sessionId", sessionId, "type", type, "uri", uri, "protocol", protocol, "mimeType", mimeType, "deviceIp", deviceIp, "manufacturer", manufacturer, "modeDesc", modeDesc, "modeName", modeName);
    }

    public void onPushSend(String pushId, String sessionId, int type, int status, String code, String msg) {
        send("push_send", "pushId", pushId, "sessionId", sessionId, "type", type, "status", status, "code", code, "msg", msg);
    }

    public void onPushDlnaSend(String pushId, String sessionId, int type, String url, String manufacturer, int mimeType, String modeDesc, String modeName) {
        send("push_dlna", "pushId", pushId, "sessionId", sessionId, "type", type, "url", url, "manufacturer", manufacturer, "mimeType", mimeType, "modeDesc", modeDesc, "modeName", modeName);
    }

    public void onMirrorSend(String pushId, String sessionId, String mirrorId, int type, int status, String code, String msg) {
        send("mirror_send", "pushId", pushId, "sessionId", sessionId, "mirrorId", mirrorId, "type", type, "status", status, "code", code, "msg", msg);
    }

    public void onPushStartForInteractiveAd(String sessionId) {
        send("ad_push_start", "sessionId", sessionId);
    }

    public void onInteractiveAdEvent(int event, int creativeId, int subCreativeId, String adSessionId, int position, int duration, String source) {
        send("ad_event", "event", event, "creativeId", creativeId, "subCreativeId", subCreativeId, "adSessionId", adSessionId, "position", position, "duration", duration, "source", source);
    }

    public void onReceiverLive(String sessionId, String devices) {
        send("receiver_live", "sessionId", sessionId, "devices", devices);
    }

    public void relation(String uidList, String dlnaList, double longitude, double latitude, String wifiInfo) {
        // Coordinates pass through String.valueOf, so 0.0 is sent as "0.0" rather than left out.
        send("relation", "ulist", uidList, "dlist", dlnaList, "lo", longitude, "la", latitude, "wifi", wifiInfo);
    }
}
