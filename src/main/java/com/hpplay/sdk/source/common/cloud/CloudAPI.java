/*
 * Holds the cloud endpoints as mutable statics derived from one root. The initializers read sRoot
 * only once, when the class loads, so assigning sRoot alone changes no other address, while
 * setRoot rewrites all of them. Example: root R gives R/auth, R/report, R/pin and the others.
 */
package com.hpplay.sdk.source.common.cloud;

/**
 * The cloud's addresses. They point at this machine until the app (or a test) sets them.
 */
public class CloudAPI {
    public static String sRoot = "http://127.0.0.1:8090";
    /**
     * The licence server.
     */
    public static String sAuthUrl = sRoot + "/auth";
    /**
     * GLSB: the cloud's connect service; /Connect is appended.
     */
    public static String sGLSBRoot = sRoot;
    public static String sReportUrl = sRoot + "/report";
    public static String sLogQueryUrl = sRoot + "/log/query";
    public static String sLogReportUrl = sRoot + "/log/upload";
    public static String sDeviceUrl = sRoot + "/devices";
    public static String sOnlineUrl = sRoot + "/online";
    public static String sPinCodeUrl = sRoot + "/pin";
    public static String sImHost = "127.0.0.1";
    public static int sImPort = 8091;

    /**
     * Points every address at one root.
     */
    public static void setRoot(String root, String imHost, int imPort) {
        // The IM host and port are taken as given rather than derived from root.
        sRoot = root;
        sAuthUrl = root + "/auth";
        sGLSBRoot = root;
        sReportUrl = root + "/report";
        sLogQueryUrl = root + "/log/query";
        sLogReportUrl = root + "/log/upload";
        sDeviceUrl = root + "/devices";
        sOnlineUrl = root + "/online";
        sPinCodeUrl = root + "/pin";
        sImHost = imHost;
        sImPort = imPort;
    }
}
