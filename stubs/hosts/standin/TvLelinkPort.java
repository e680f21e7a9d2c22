// Part of the TV receiver stand-in (see StandInTv).
package standin;

public class TvLelinkPort {
    public TvLelinkPort(StandInTv tv) {
    }

    public int port() {
        return 0;
    }

    public void stop() {
    }
}
