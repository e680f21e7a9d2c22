/*
 * Requests the app's monitor URLs from playerInfo, each as one GET with no listener, once per
 * call. The uid, connect type and session id go only to the debug log, not into the requests.
 */
package com.hpplay.sdk.source.common.cloud;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.log.Logger;

/**
 * Third-party monitors: the app's own URLs, each requested once when playback starts.
 */
public class ThirdDataReport {

    public void requestMonitor(LelinkPlayerInfo playerInfo, String uid, int connectType, String sessionId) {
        // A null playerInfo or a null monitor list sends nothing, and an empty list likewise sends
        // nothing.
        if (playerInfo == null || playerInfo.getMonitors() == null) {
            return;
        }
        for (String url : playerInfo.getMonitors()) {
            Logger.d("ThirdDataReport", "monitor " + url + " uid " + uid + " type " + connectType + " session " + sessionId);
            AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(url, null), null);
        }
    }
}
