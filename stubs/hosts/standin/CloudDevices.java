// Part of the cloud stand-in (see StandInCloud): the user's devices, online uids and pin codes.
package standin;

public class CloudDevices {
    public CloudDevices(StandInCloud cloud) {
    }
}
