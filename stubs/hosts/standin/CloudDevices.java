// Part of the cloud stand-in (see StandInCloud): the user's devices (as the device manager uploads
// and downloads them), which uids are online, and the pin codes of the TVs registered with it.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CloudDevices {
    /**
     * Each user's devices, by uid.
     */
    public final Map<String, Map<String, JSONObject>> kept = new ConcurrentHashMap<>();
    public final Set<String> online = ConcurrentHashMap.newKeySet();
    /**
     * Pin code → the QR code text of the TV that showed it.
     */
    public final Map<String, String> pins = new ConcurrentHashMap<>();

    public CloudDevices(final StandInCloud cloud) {
        cloud.http.createContext("/devices", exchange -> {
            cloud.record(exchange);
            Map<String, String> query = StandInCloud.query(exchange);
            Map<String, JSONObject> devices = kept.computeIfAbsent(String.valueOf(query.get("user")), user -> new ConcurrentHashMap<>());
            try {
                String op = String.valueOf(query.get("op"));
                JSONArray body = op.equals("add") || op.equals("delete") ? new JSONArray(StandInCloud.body(exchange)) : new JSONArray();
                for (int i = 0; i < body.length(); i++) {
                    if (op.equals("add")) {
                        devices.put(body.getJSONObject(i).getString("uid"), body.getJSONObject(i));
                    } else {
                        devices.remove(body.getString(i));
                    }
                }
                StandInCloud.respond(exchange, 200, new JSONObject().put("devices", new JSONArray(devices.values())).toString());
            } catch (Exception e) {
                StandInCloud.respond(exchange, 400, "{\"status\":400}");
            }
        });
        cloud.http.createContext("/online", exchange -> {
            cloud.record(exchange);
            JSONArray answer = new JSONArray();
            for (String uid : String.valueOf(StandInCloud.query(exchange).get("uids")).split(",")) {
                if (online.contains(uid)) {
                    answer.put(uid);
                }
            }
            StandInCloud.respond(exchange, 200, "{\"online\":" + answer + "}");
        });
        cloud.http.createContext("/pin", exchange -> {
            cloud.record(exchange);
            String qrCode = pins.get(String.valueOf(StandInCloud.query(exchange).get("code")));
            if (qrCode == null) {
                StandInCloud.respond(exchange, 404, "{\"status\":404}");
            } else {
                StandInCloud.respond(exchange, 200, "{\"qr\":" + JSONObject.quote(qrCode) + "}");
            }
        });
    }

    /**
     * The user already keeps this device (as if a connection had uploaded it).
     */
    public void keep(String user, String uid, String name) {
        try {
            kept.computeIfAbsent(user, key -> new ConcurrentHashMap<>()).put(uid, new JSONObject().put("uid", uid).put("name", name));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A TV with this uid is connected to the cloud.
     */
    public void setOnline(String uid) {
        online.add(uid);
    }

    /**
     * A TV registered with the cloud shows this pin code.
     */
    public void registerPin(String pinCode, String qrCode) {
        pins.put(pinCode, qrCode);
    }
}
