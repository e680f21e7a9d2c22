// Part of the cloud stand-in (see StandInCloud): the licence server, which refuses every request,
// the reports, and the log query and upload.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudLicenceAndLogs {
    /**
     * The log upload the cloud wants, as the query answers it: report_err and eid. A test asks for
     * one; 0 wants none.
     */
    public volatile int wantedReportErr = 0;
    public volatile int wantedEid = 0;
    /**
     * The bodies of the log uploads it got.
     */
    public final List<String> uploads = new CopyOnWriteArrayList<>();

    public CloudLicenceAndLogs(final StandInCloud cloud) {
        cloud.http.createContext("/auth", exchange -> {
            cloud.record(exchange);
            StandInCloud.respond(exchange, 403, "{\"status\":403,\"desc\":\"refused\"}");
        });
        cloud.http.createContext("/report", exchange -> {
            cloud.record(exchange);
            StandInCloud.respond(exchange, 200, "{\"status\":200}");
        });
        cloud.http.createContext("/log/query", exchange -> {
            cloud.record(exchange);
            String answer = "{\"code\":200,\"msg\":\"ok\"" + (wantedReportErr != 0 ? ",\"report_err\":" + wantedReportErr + ",\"eid\":" + wantedEid : "") + "}";
            StandInCloud.respond(exchange, 200, answer);
        });
        cloud.http.createContext("/log/upload", exchange -> {
            cloud.record(exchange);
            uploads.add(StandInCloud.body(exchange));
            StandInCloud.respond(exchange, 200, "{\"status\":200}");
        });
    }
}
