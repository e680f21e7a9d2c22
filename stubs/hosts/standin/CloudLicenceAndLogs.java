// Part of the cloud stand-in (see StandInCloud): licence, reports, log query and log upload.
package standin;

public class CloudLicenceAndLogs {
    public CloudLicenceAndLogs(StandInCloud cloud) {
    }
}
