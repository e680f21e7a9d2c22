// Stand-in for a TV receiver (a device, not rebuilt): the lelink port, the airplay port and DLNA
// on 127.0.0.1 at ports chosen at start, and the NSD service info a test hands to Robolectric's
// NsdManager. It records what it was asked. For tests and the example only.
package standin;

public class StandInTv {
    public final String name;
    public final String uid;
    public final TvLelinkPort lelink;
    public final TvAirplayPort airplay;
    public final TvDlna dlna;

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
    }
}
