// Stand-in for a TV receiver (a device, not rebuilt): the lelink port, the airplay port and DLNA
// on 127.0.0.1 at ports chosen at start, and the NSD service info a test hands to Robolectric's
// NsdManager. It records what it was asked. For tests and the example only.
package standin;

import android.net.nsd.NsdServiceInfo;

import com.hpplay.sdk.source.browse.adapter.LocalAdapter;
import com.hpplay.sdk.source.browse.adapter.OtherAdapter;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInTv {
    public final String name;
    public final String uid;
    public final TvLelinkPort lelink;
    public final TvAirplayPort airplay;
    public final TvDlna dlna;
    public final TvIm im = new TvIm(this);

    public StandInTv(String name, String uid) throws Exception {
        this.name = name;
        this.uid = uid;
        lelink = new TvLelinkPort(this);
        airplay = new TvAirplayPort(this);
        dlna = new TvDlna(this);
    }

    public void stop() {
        lelink.stop();
        airplay.stop();
        dlna.stop();
        im.stop();
    }

    /**
     * The TXT keys the TV announces with its lelink service (and puts in its QR code).
     */
    public Map<String, String> txt() {
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("lelinkport", String.valueOf(lelink.port()));
        txt.put("airplay", String.valueOf(airplay.port()));
        txt.put("raop", String.valueOf(airplay.port()));
        txt.put("vv", "2");
        if (uid != null) {
            txt.put("u", uid);
        }
        txt.put("channel", "standin");
        txt.put("devicemac", "02:00:00:00:00:01");
        txt.put("manufacturer", "StandIn");
        return txt;
    }

    /**
     * The lelink service as DNS-SD resolves it: the TV's address, the lelink port, the TXT keys.
     */
    public NsdServiceInfo nsdLelink() {
        NsdServiceInfo info = nsd(LocalAdapter.SERVICE_TYPE, lelink.port());
        for (Map.Entry<String, String> entry : txt().entrySet()) {
            info.setAttribute(entry.getKey(), entry.getValue());
        }
        return info;
    }

    /**
     * The TV's plain AirPlay service as DNS-SD resolves it.
     */
    public NsdServiceInfo nsdAirplay() {
        return nsd(OtherAdapter.SERVICE_TYPE, airplay.port());
    }

    private NsdServiceInfo nsd(String type, int port) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setHost(InetAddress.getLoopbackAddress());
        info.setPort(port);
        return info;
    }

    /**
     * The text of the QR code the TV shows: a URL whose query carries its address, name, uid and
     * TXT keys.
     */
    public String qrCode() {
        StringBuilder code = new StringBuilder("http://127.0.0.1/cast?ip=127.0.0.1&port=" + lelink.port()
                + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
        if (uid != null) {
            code.append("&uid=").append(URLEncoder.encode(uid, StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> entry : txt().entrySet()) {
            code.append('&').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return code.toString();
    }
}
