// Part of the cloud stand-in (see StandInCloud): the connect service and the IM relay.
package standin;

public class CloudIm {
    public CloudIm(StandInCloud cloud) {
    }

    public int port() {
        return 0;
    }

    public void stop() {
    }
}
