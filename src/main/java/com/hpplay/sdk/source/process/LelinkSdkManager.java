/*
 * A process-wide facade that wires an app's callbacks to one LelinkServiceManager (discovery,
 * pairing, auth) and one LelinkCastPlayer (connect, play, mirror). initSdk builds both and
 * registers the internal listener fields, which relay each event to whatever app listener the
 * setters last stored and update mPlayState along the way. Each browse result is copied into
 * reprotDevices, and connect, play and mirror calls swap the caller's LelinkServiceInfo for the
 * equal cached instance before handing it to the player. Playback entry points first pass an auth
 * gate, then may route through PermissionBridgeActivity, keeping the pending request in fields for
 * a later replay. initSdk must run first, since several methods use the service manager or player
 * without a null check.
 */
package com.hpplay.sdk.source.process;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IDebugAVListener;
import com.hpplay.sdk.source.api.IExternalScreenListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.api.IUploadLogQueryListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.api.LelinkExternalScreen;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.browse.api.IAPICallbackListener;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.ILelinkServiceManager;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceManager;
import com.hpplay.sdk.source.browse.api.LelinkSetting;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.log.Logger;
import com.hpplay.sdk.source.OnLineCheckListener;
import com.hpplay.sdk.source.LogCallback;
import com.hpplay.sdk.source.PcAuthListener;
import com.hpplay.sdk.source.permission.PermissionBridgeActivity;
import com.hpplay.sdk.source.permission.PermissionUtils;
import com.hpplay.sdk.source.player.LelinkCastPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class LelinkSdkManager {
    public static final String TAG = "LelinkSdkManager";
    /**
     * Weak references to activities registered through putAct. finishAll finishes those still
     * reachable and empties the queue, and startMirror(Context, LelinkPlayerInfo) refuses to start
     * while the queue holds any entry.
     */
    public LinkedBlockingQueue<WeakReference<Activity>> mActQueue = new LinkedBlockingQueue<>();
    /**
     * Registered with the service manager under option 65540 in initSdk, and it fans each auth
     * result out to mPcAuthListener and then mAuthListener. Both calls share one try block, so an
     * exception from the first skips the second and is only logged.
     */
    public AuthListener authListener = new AuthListener() {
        public void onAuthFailed(int type) {
            try {
                Logger.d(TAG, "onAuthFailed ");
                if (LelinkSdkManager.this.mPcAuthListener != null) {
                    LelinkSdkManager.this.mPcAuthListener.onAuthFailed(type);
                }

                if (LelinkSdkManager.this.mAuthListener != null) {
                    LelinkSdkManager.this.mAuthListener.onAuthFailed(type);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

        }

        public void onAuthSuccess(String desc, String tid) {
            try {
                Logger.d(TAG, "onAuthSuccess " + desc + " tid " + tid + "  mPcAuthListener == null " + (LelinkSdkManager.this.mPcAuthListener == null));
                if (LelinkSdkManager.this.mPcAuthListener != null) {
                    LelinkSdkManager.this.mPcAuthListener.onAuthSuccess(desc, tid);
                }

                if (LelinkSdkManager.this.mAuthListener != null) {
                    LelinkSdkManager.this.mAuthListener.onAuthSuccess(desc, tid);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

        }
    };
    /**
     * Created lazily by getInstance under the class lock and never reset in this class.
     */
    public static LelinkSdkManager mInstance;
    public Context mContext;
    /**
     * Set true at the end of initSdk. The log forwarder built in setLogCallback checks it and
     * clears it on a RemoteException, which stops all later forwarding.
     */
    public boolean isInit = false;
    public ILelinkServiceManager mLelinkServiceManager;
    public LelinkCastPlayer mLelinkPlayer;
    public LogCallback mLogCallback;
    /**
     * Zero after onStop or onError, otherwise a code chosen from mPlayType in onStart, onPause and
     * onLoading. It is read through getPlayState and getOption(1048626).
     */
    public int mPlayState;
    public AuthListener mAuthListener;
    public PcAuthListener mPcAuthListener;
    public ILelinkPlayerListener mPlayerListener;
    public IBrowseListener mIBrowseListener;
    public IParceResultListener mParceResultListener;
    public IExternalScreenListener mExternalScreenListener;
    public IConnectListener mConnectListener;
    public OnLineCheckListener mOnLineCheckListener;
    /**
     * Copy of the latest browse list, or null after clearCacheDevice runs in browse or release.
     */
    public List<LelinkServiceInfo> reprotDevices;
    /**
     * Path and type kept when startPlayMedia(LelinkServiceInfo, String, int, boolean) stops to ask
     * for storage permission.
     */
    public String mPath;
    public int mType;
    public Activity mMirrorAct;
    /**
     * Pending request kept when startPlayMedia(LelinkPlayerInfo) lacks storage permission.
     * startPlayLocalMedia replays it, and startPlayMedia(LelinkServiceInfo, String, int, boolean)
     * clears it.
     */
    public LelinkPlayerInfo mPlayerInfo;
    public LelinkServiceInfo mLelinkServiceInfo;
    /**
     * Type of the data source last handed to the player; the player callbacks map it to a state
     * code.
     */
    public int mPlayType;
    /**
     * Relays connection events to mConnectListener. After every onConnect it also calls
     * reportConnLive, even when no app listener is set; onDisconnect reports nothing.
     */
    public IConnectListener iConnectListener = new IConnectListener() {
        public void onConnect(LelinkServiceInfo info, int state) {
            Logger.d(TAG, "onConnect " + (info != null ? info.getName() : state));
            if (LelinkSdkManager.this.mConnectListener != null) {
                LelinkSdkManager.this.mConnectListener.onConnect(info, state);
            } else {
                Logger.w(TAG, "onConnect invalid callback");
            }

            LelinkSdkManager.this.reportConnLive(info);
        }

        public void onDisconnect(LelinkServiceInfo info, int state, int code) {
            Logger.d(TAG, "onDisconnect " + (info != null ? info.getName() : "") + " " + state + "/" + code);
            if (LelinkSdkManager.this.mConnectListener != null) {
                LelinkSdkManager.this.mConnectListener.onDisconnect(info, state, code);
            } else {
                Logger.w(TAG, "onDisconnect invalid callback");
            }

        }
    };
    public ILelinkPlayerListener iLelinkPlayerListener = new ILelinkPlayerListener() {
        // Counts position updates so only every tenth is logged. Resets to -1 on loading, stop and
        // completion, so the first update after a reset lands on 0 and is logged.
        private int positionCount = -1;

        // Maps the type to a state: 102 gives 6, 101 gives 7, 103 gives 8 and 2 gives 5. Any other
        // type keeps the previous state; for example, a mirror started by startMirror(Activity, …)
        // has type 2 and so ends at 5.
        public void onStart() {
            if (LelinkSdkManager.this.mPlayType == 102) {
                LelinkSdkManager.this.mPlayState = 6;
            } else if (LelinkSdkManager.this.mPlayType == 101) {
                LelinkSdkManager.this.mPlayState = 7;
            } else if (LelinkSdkManager.this.mPlayType == 103) {
                LelinkSdkManager.this.mPlayState = 8;
            } else if (LelinkSdkManager.this.mPlayType == 2) {
                LelinkSdkManager.this.mPlayState = 5;
            }

            Logger.d(TAG, "onStart " + LelinkSdkManager.this.mPlayState);
            if (LelinkSdkManager.this.mPlayerListener != null) {
                LelinkSdkManager.this.mPlayerListener.onStart();
            } else {
                Logger.w(TAG, "onStart invalid callback");
            }

        }

        // Only types 102 (state 9) and 101 (state 10) change the state here. A paused type 103
        // keeps its earlier value, such as 8 after onStart.
        public void onPause() {
            if (LelinkSdkManager.this.mPlayType == 102) {
                LelinkSdkManager.this.mPlayState = 9;
            } else if (LelinkSdkManager.this.mPlayType == 101) {
                LelinkSdkManager.this.mPlayState = 10;
            }

            Logger.d(TAG, "onPause  " + LelinkSdkManager.this.mPlayState);
            if (LelinkSdkManager.this.mPlayerListener != null) {
                LelinkSdkManager.this.mPlayerListener.onPause();
            } else {
                Logger.w(TAG, "onPause invalid callback");
            }

        }

        // Maps 102 to 2, 101 to 3, 103 to 4 and 2 to 1. Unlike the other callbacks, it logs no
        // warning when no app listener is set.
        public void onLoading() {
            if (LelinkSdkManager.this.mPlayType == 102) {
                LelinkSdkManager.this.mPlayState = 2;
            } else if (LelinkSdkManager.this.mPlayType == 101) {
                LelinkSdkManager.this.mPlayState = 3;
            } else if (LelinkSdkManager.this.mPlayType == 103) {
                LelinkSdkManager.this.mPlayState = 4;
            } else if (LelinkSdkManager.this.mPlayType == 2) {
                LelinkSdkManager.this.mPlayState = 1;
            }

            Logger.d(TAG, "onLoading  " + LelinkSdkManager.this.mPlayState);
            if (LelinkSdkManager.this.mPlayerListener != null) {
                LelinkSdkManager.this.mPlayerListener.onLoading();
            }

            this.positionCount = -1;
        }

        public void onStop() {
            Logger.d(TAG, "onStop ");
            LelinkSdkManager.this.mPlayState = 0;
            if (LelinkSdkManager.this.mPlayerListener != null) {
                LelinkSdkManager.this.mPlayerListener.onStop();
            } else {
                Logger.w(TAG, "onStop invalid callback");
            }

            this.positionCount = -1;
        }

        public void onCompletion() {
            Logger.d(TAG, "onCompletion " + LelinkSdkManager.this.mPlayState);
            if (LelinkSdkManager.this.mPlayerListener != null) {
                LelinkSdkManager.this.mPlayerListener.onCompletion();
            } else {
                Logger.w(TAG, "onCompletion invalid callback");
            }

            this.positionCount = -1;
        }

        // The state is zeroed before the app is told, so getPlayState called from inside the app's
        // onError already returns 0.
        public void onError(int type, int code) {
            LelinkSdkManager.this.mPlayState = 0;
            Logger.d(TAG, "onError " + type + "/" + code);
            if (LelinkSdkManager.this.mPlayerListener != null) {
                LelinkSdkManager.this.mPlayerListener.onError(type, code);
            } else {
                Logger.w(TAG, "onError invalid callback");
            }

        }

        public void onInfo(int type, int info) {
            Logger.d(TAG, "onInfo " + type + "/" + info);
            if (LelinkSdkManager.this.mPlayerListener != null) {
                LelinkSdkManager.this.mPlayerListener.onInfo(type, info);
            } else {
                Logger.w(TAG, "onInfo invalid callback");
            }

        }

        public void onPositionUpdate(long duration, long position) {
            ++this.positionCount;
            // With the counter starting at -1, the updates numbered 0, 10, 20 and so on are
            // logged; the app still gets every update.
            if (this.positionCount % 10 == 0) {
                Logger.d(TAG, "onPositionUpdate " + duration + "  " + position);
            }

            if (LelinkSdkManager.this.mPlayerListener != null) {
                LelinkSdkManager.this.mPlayerListener.onPositionUpdate(duration, position);
            } else {
                Logger.w(TAG, "onPositionUpdate invalid callback");
            }

        }

        public void onSeekComplete(int position) {
            Logger.d(TAG, "onSeekComplete " + position);
            if (LelinkSdkManager.this.mPlayerListener != null) {
                LelinkSdkManager.this.mPlayerListener.onSeekComplete(position);
            } else {
                Logger.w(TAG, "onSeekComplete invalid callback");
            }

        }

        public void onVolumeChanged(float percent) {
            Logger.d(TAG, "onVolumeChanged " + percent);
            if (LelinkSdkManager.this.mPlayerListener != null) {
                LelinkSdkManager.this.mPlayerListener.onVolumeChanged(percent);
            } else {
                Logger.w(TAG, "onVolumeChanged invalid callback");
            }

        }

        // Overload carrying a text message instead of an int.
        public void onInfo(int type, String msg) {
            Logger.d(TAG, "onInfo 2: " + type + "/" + msg);
            if (LelinkSdkManager.this.mPlayerListener != null) {
                LelinkSdkManager.this.mPlayerListener.onInfo(type, msg);
            } else {
                Logger.w(TAG, "onInfo 2 invalid callback");
            }

        }
    };
    public IBrowseListener browseListener = new IBrowseListener() {
        public void onBrowse(int action, List<LelinkServiceInfo> infos) {
            Logger.d(TAG, "sdk manager device callback -- >   " + action + "  " + infos.size());
            if (LelinkSdkManager.this.mIBrowseListener != null) {
                LelinkSdkManager.this.mIBrowseListener.onBrowse(action, infos);
            } else {
                Logger.w(TAG, "onBrowse invalid callback");
            }

            // A copy is kept, so clearCacheDevice leaves the list handed to the app as it is.
            // findSameServiceInfo and reportConnLive use this latest result.
            LelinkSdkManager.this.reprotDevices = new ArrayList<>(infos);
        }
    };
    /**
     * Registered by setOption(65539) and relays results to mOnLineCheckListener. Any exception,
     * including a failed cast of the result to List, is caught and logged.
     */
    public IAPICallbackListener apiCallbackListener = new IAPICallbackListener() {
        public void onResult(int action, Object object) {
            try {
                LelinkSdkManager.this.mOnLineCheckListener.onResult(action, (List) object);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

        }
    };
    /**
     * One shared relay for the QR, PIN and NFC lookups, so each add call replaces the target
     * listener for any lookup still pending.
     */
    public IParceResultListener iparceResultListener = new IParceResultListener() {
        public void onParceResult(int code, LelinkServiceInfo serviceInfo) {
            LelinkSdkManager.this.mParceResultListener.onParceResult(code, serviceInfo);
        }
    };
    /**
     * Returns null when the app has set no external screen listener.
     */
    public IExternalScreenListener iExternalScreenListener = new IExternalScreenListener() {
        public LelinkExternalScreen onCreateScreen(int screenWidth, Display display) {
            return LelinkSdkManager.this.mExternalScreenListener != null ? LelinkSdkManager.this.mExternalScreenListener.onCreateScreen(screenWidth, display) : null;
        }
    };

    /**
     * Every call takes the class lock, not only the first one that creates the instance.
     */
    public static LelinkSdkManager getInstance() {
        synchronized(LelinkSdkManager.class) {
            if (mInstance == null) {
                mInstance = new LelinkSdkManager();
            }

            return mInstance;
        }
    }

    /**
     * Action 1 returns the session UID, action 2 the HID, and any other value an empty string.
     */
    public String getSDKInfos(int action) {
        if (action == 1) {
            return Session.getInstance().getUID();
        } else {
            return action == 2 ? Session.getInstance().getHID() : "";
        }
    }

    /**
     * The service manager gets the auth relay, the setting, option 65541 set to false and the
     * browse relay, and then a new player is built. isInit is set only after all of these steps
     * succeed. A null or empty userId leaves the setting's user id unset.
     */
    public void initSdk(Context context, String appId, String secretKey, String userId, String appVersion, String oaid) {
        this.mContext = context;
        Logger.d(TAG, "appid " + appId + " userId " + userId + " oaid " + oaid);
        LelinkSetting lelinkSetting = new LelinkSetting.LelinkSettingBuilder(appId, secretKey, oaid).setAppVersion(appVersion).build();
        if (!TextUtils.isEmpty(userId)) {
            lelinkSetting.setUserId(userId);
        }

        this.mLelinkServiceManager = LelinkServiceManager.getInstance(context);
        this.mLelinkServiceManager.setOption(65540, this.authListener);
        this.mLelinkServiceManager.setLelinkSetting(lelinkSetting);
        this.mLelinkServiceManager.setOption(65541, false);
        this.mLelinkServiceManager.setOnBrowseListener(this.browseListener);
        this.initLelinkPlayer(context);
        this.isInit = true;
    }

    /**
     * The QR, PIN and NFC variants store the app listener and let iparceResultListener relay the
     * parsed device back.
     */
    public void addQRCodeToLelinkServiceInfo(String qrCode, IParceResultListener listener) {
        this.mParceResultListener = listener;
        this.mLelinkServiceManager.addQRServiceInfo(qrCode, this.iparceResultListener);
    }

    public void addPinCodeToLelinkServiceInfo(String pinCode, IParceResultListener listener) {
        this.mParceResultListener = listener;
        this.mLelinkServiceManager.addPinCodeServiceInfo(pinCode, this.iparceResultListener);
    }

    public void addNfcTagToLelinkServiceInfo(Intent intent, IParceResultListener listener) {
        this.mParceResultListener = listener;
        this.mLelinkServiceManager.addNfcTagToLelinkServiceInfo(intent, this.iparceResultListener);
    }

    /**
     * The list reaches the player under option 1048642; without a player the call is only logged.
     */
    public void addCloudMirrorDevice(List<LelinkServiceInfo> list) {
        if (this.mLelinkPlayer == null) {
            Logger.d(TAG, "addCloudMirrorDevice invalid mLelinkPlayer");
        } else {
            this.mLelinkPlayer.setOption(1048642, list);
        }

    }

    /**
     * Both flags give type 0, Wi-Fi only gives 1, cloud only gives 3, and neither flag also falls
     * back to 0. The cache is cleared first, so until the next onBrowse the device lookups pass
     * infos through unchanged.
     */
    public void browse(boolean isWifi, boolean isCloud) {
        Logger.d(TAG, "sdk manager start browse ");
        int type = 0;
        if (isWifi && isCloud) {
            type = 0;
        } else if (isWifi) {
            type = 1;
        } else if (isCloud) {
            type = 3;
        }

        this.clearCacheDevice();
        if (this.mLelinkServiceManager != null) {
            Logger.d(TAG, "sdk manager start useLelink ");
            this.mLelinkServiceManager.browse(type);
        }

    }

    /**
     * Clears the list before dropping it, so any holder of this copy also sees it empty.
     */
    private void clearCacheDevice() {
        if (this.reprotDevices != null) {
            this.reprotDevices.clear();
            this.reprotDevices = null;
        }

    }

    /**
     * The player only ever sees the internal relay listeners, so apps can swap their listeners
     * through the setters without touching the player.
     */
    private void initLelinkPlayer(Context context) {
        this.mLelinkPlayer = new LelinkCastPlayer(context);
        this.mLelinkPlayer.setPlayerListener(this.iLelinkPlayerListener);
        this.mLelinkPlayer.setConnectListener(this.iConnectListener);
        this.mLelinkPlayer.setExternalScreenListener(this.iExternalScreenListener);
    }

    /**
     * Requires initSdk, because the player is used without a null check.
     */
    public List<LelinkServiceInfo> getConnectInfos() {
        return this.mLelinkPlayer.getConnectLelinkServiceInfos();
    }

    public void setPlayerListener(ILelinkPlayerListener playerListener) {
        this.mPlayerListener = playerListener;
    }

    // Returns the instance from the last browse result that equals the given info, else the info itself
    private LelinkServiceInfo findSameServiceInfo(LelinkServiceInfo info) {
        // Matching uses LelinkServiceInfo.equals and the first match wins. With no match, a null
        // input or no cache, the given object comes back unchanged, and an exception during the
        // scan is logged with the same fallback.
        if (info != null && this.reprotDevices != null) {
            try {
                for (LelinkServiceInfo lelinkServiceInfo : this.reprotDevices) {
                    if (lelinkServiceInfo.equals(info)) {
                        return lelinkServiceInfo;
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

            return info;
        } else {
            Logger.d(TAG, "findSameServiceInfo ignore" + info + "\n" + this.reprotDevices);
            return info;
        }
    }

    /**
     * Forces type 2, so mPlayType becomes 2 and onStart later sets state 5. This overload skips
     * the auth gate. With a null playerInfo or no player, only mMirrorAct is stored.
     */
    public void startMirror(Activity act, Intent data, LelinkPlayerInfo playerInfo) {
        this.mMirrorAct = act;
        Logger.d(TAG, " startMirror ");
        if (this.mLelinkPlayer != null && playerInfo != null) {
            playerInfo.setType(2);
            playerInfo.setIntent(data);
            playerInfo.setLelinkServiceInfo(this.findSameServiceInfo(playerInfo.getLelinkServiceInfo()));
            this.mLelinkPlayer.setDataSource(playerInfo);
            this.mPlayType = playerInfo.getType();
            this.mLelinkPlayer.start();
        }

    }

    /**
     * Sends the whole cached list, possibly null, together with the connected device under option
     * 1048660.
     */
    public void reportConnLive(LelinkServiceInfo info) {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.setOption(1048660, this.reprotDevices, info);
        }

    }

    /**
     * When a pending mPlayerInfo exists, it is started as is, already remapped by
     * startPlayMedia(LelinkPlayerInfo). Otherwise a new info is built from path and type.
     * mPlayerInfo is not cleared here, so a later call replays the same request again.
     */
    public void startPlayLocalMedia(LelinkServiceInfo info, String path, int type) {
        if (!this.checkSdkUsable()) {
            Logger.w(TAG, "startPlayLocalMedia ignore, sdk unusable");
        } else {
            LelinkServiceInfo realLelinkServiceInfo = this.findSameServiceInfo(info);
            if (this.mLelinkPlayer != null) {
                LelinkPlayerInfo lelinkPlayerInfo = this.mPlayerInfo;
                if (lelinkPlayerInfo == null) {
                    lelinkPlayerInfo = new LelinkPlayerInfo();
                    lelinkPlayerInfo.setType(type);
                    lelinkPlayerInfo.setLocalPath(path);
                    if (this.mLelinkServiceInfo != null) {
                        lelinkPlayerInfo.setLelinkServiceInfo(realLelinkServiceInfo);
                    }
                }

                this.mPlayType = lelinkPlayerInfo.getType();
                this.mLelinkPlayer.setDataSource(lelinkPlayerInfo);
                this.mLelinkPlayer.start();
            }

        }
    }

    /**
     * Returns false when no player exists.
     */
    public boolean setLelinkServiceInfoOption(int what, Object... extra) {
        return this.mLelinkPlayer != null ? this.mLelinkPlayer.setLelinkServiceInfoOption(what, extra) : false;
    }

    /**
     * Clearing mPlayerInfo first keeps startPlayLocalMedia from replaying an older deferred
     * request. The matched device is also kept in mLelinkServiceInfo.
     */
    public void startPlayMedia(LelinkServiceInfo info, String path, int type, boolean isLocal) {
        if (!this.checkSdkUsable()) {
            Logger.w(TAG, "startPlayMedia ignore, sdk unusable");
        } else {
            this.mPlayerInfo = null;
            LelinkServiceInfo realLelinkServiceInfo = this.findSameServiceInfo(info);
            if (this.mLelinkPlayer != null) {
                this.mLelinkServiceInfo = realLelinkServiceInfo;
                // The storage check runs only for local paths. On denial the path and type are
                // saved and the permission screen opens, and nothing is played in this call.
                if (isLocal && PermissionUtils.checkPermission(this.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, " not permission ");
                    this.mPath = path;
                    this.mType = type;
                    getInstance().startGetSDCardPermission(this.mContext);
                } else {
                    LelinkPlayerInfo lelinkPlayerInfo = new LelinkPlayerInfo();
                    lelinkPlayerInfo.setType(type);
                    // A remote path goes in as a URL, a local one as a file path.
                    if (!isLocal) {
                        lelinkPlayerInfo.setUrl(path);
                    } else {
                        lelinkPlayerInfo.setLocalPath(path);
                    }

                    if (this.mLelinkServiceInfo != null) {
                        lelinkPlayerInfo.setLelinkServiceInfo(this.mLelinkServiceInfo);
                    }

                    this.mPlayType = lelinkPlayerInfo.getType();
                    this.mLelinkPlayer.setDataSource(lelinkPlayerInfo);
                    this.mLelinkPlayer.start();
                }
            }

        }
    }

    /**
     * Starts PermissionBridgeActivity with the storage permission type.
     */
    public void startGetSDCardPermission(Context act) {
        Intent intent = new Intent(act, PermissionBridgeActivity.class);
        // A new task is required when the given Context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("permission_type", PermissionBridgeActivity.TYPE_STORAGE);
        act.startActivity(intent);
    }

    /**
     * Same launch as startGetSDCardPermission, but asks for phone-state permission.
     */
    public void startGetPhoneState(Context act) {
        Intent intent = new Intent(act, PermissionBridgeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("permission_type", PermissionBridgeActivity.TYPE_PHONE_STATE);
        act.startActivity(intent);
    }

    /**
     * Both capability checks return false when no player exists.
     */
    public boolean canPlayScreen(LelinkServiceInfo info) {
        return this.mLelinkPlayer != null ? this.mLelinkPlayer.canPlayScreen(info) : false;
    }

    public boolean canPlayLocalMedia(LelinkServiceInfo info) {
        return this.mLelinkPlayer != null ? this.mLelinkPlayer.canPlayLocalVideo(info) : false;
    }

    public void putAct(Activity act) {
        this.mActQueue.offer(new WeakReference<>(act));
    }

    public void seekTo(int msec) {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.seekTo(msec);
        }

    }

    public void setVolume(int volume) {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.setVolume(volume);
        }

    }

    public void addVolume() {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.addVolume();
        }

    }

    public void subVolume() {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.subVolume();
        }

    }

    /**
     * Unlike the Activity overload, this one runs the auth gate and launches
     * PermissionBridgeActivity with the remapped info instead of starting the player directly. It
     * returns early if putAct has queued any activity, and exceptions, including a null
     * playerInfo, are caught and logged.
     */
    public void startMirror(Context act, LelinkPlayerInfo playerInfo) {
        if (!this.checkSdkUsable()) {
            Logger.w(TAG, "startMirror ignore, sdk unusable");
        } else {
            try {
                if (this.mActQueue.size() > 0) {
                    Logger.w(TAG, "startMirror ignore, has no act list");
                    return;
                }

                playerInfo.setLelinkServiceInfo(this.findSameServiceInfo(playerInfo.getLelinkServiceInfo()));
                Intent intent = new Intent(act, PermissionBridgeActivity.class);
                // A missing option counts as false, as in BasePlayer.
                boolean isInner = Boolean.TRUE.equals(playerInfo.getOption(1048632));
                if (isInner) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    // Without the inner flag, CLEAR_TASK also clears any existing task the bridge
                    // activity starts into.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                intent.putExtra("mirror_info", playerInfo);
                intent.putExtra("permission_type", PermissionBridgeActivity.TYPE_MIRROR);
                act.startActivity(intent);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }

        }
    }

    /**
     * The flag reaches the player under option 1048624.
     */
    public void switchExScreen(boolean isInner) {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.setOption(1048624, isInner);
        }

    }

    /**
     * The PCM arguments reach the player in this order under option 1048672.
     */
    public void updatePCMData(int sizeInBytes, int channelCount, int audioFormat, byte[] pcmData, int presentationTimeUs, int sampleRate) {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.setOption(1048672, sizeInBytes, channelCount, audioFormat, pcmData, presentationTimeUs, sampleRate);
        }

    }

    /**
     * Permission is checked only when a local path is non-empty or a local Uri is set. On denial
     * the already-remapped info is saved in mPlayerInfo for startPlayLocalMedia.
     */
    public void startPlayMedia(LelinkPlayerInfo playerInfo) {
        if (!this.checkSdkUsable()) {
            Logger.w(TAG, "startPlayMedia ignore, sdk unusable");
        } else {
            if (this.mLelinkPlayer != null && playerInfo != null) {
                playerInfo.setLelinkServiceInfo(this.findSameServiceInfo(playerInfo.getLelinkServiceInfo()));
                if ((!TextUtils.isEmpty(playerInfo.getLocalPath()) || playerInfo.getLoaclUri() != null) && PermissionUtils.checkPermission(this.mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    Logger.d(TAG, " not permission ");
                    this.mPlayerInfo = playerInfo;
                    getInstance().startGetSDCardPermission(this.mContext);
                    return;
                }

                Logger.d(TAG, "startPlayMedia " + playerInfo.getLelinkServiceInfo());
                this.mPlayType = playerInfo.getType();
                this.mLelinkPlayer.setDataSource(playerInfo);
                this.mLelinkPlayer.start();
            }

        }
    }

    public int getPlayState() {
        LeLog.i(TAG, "getPlayState  " + this.mPlayState);
        return this.mPlayState;
    }

    /**
     * The wrapper reads mLogCallback on each log, so a later call swaps the target. Before
     * initSdk, the callback is stored but nothing is registered with the service manager.
     */
    public void setLogCallback(LogCallback callback) {
        this.mLogCallback = callback;
        if (this.mLelinkServiceManager != null) {
            this.mLelinkServiceManager.setOption(1048615, new ILogCallback() {
                public void onCastLog(int type, String log) {
                    if (LelinkSdkManager.this.mLogCallback != null && LelinkSdkManager.this.isInit) {
                        try {
                            LelinkSdkManager.this.mLogCallback.onCastLog(type, log);
                        } catch (RemoteException e) {
                            // After this, isInit stays false, and every later log is dropped.
                            LelinkSdkManager.this.isInit = false;
                            Log.w(TAG, e);
                        }
                    }

                }
            });
        }

    }

    /**
     * True enables all LeLog tracing; false turns tracing off.
     */
    public void isDebug(boolean isOpen) {
        if (isOpen) {
            Logger.d(TAG, "isDebug ----------> " + isOpen);
            LeLog.enableAllTrace();
        } else {
            LeLog.enableTrace(false);
        }

    }

    public void isDebugTimestamp(boolean isOpen) {
        Session.getInstance().setDebugTimestamp(isOpen);
    }

    /**
     * Both ad notifications use the player without a null check, so they need initSdk first.
     */
    public void onInteractiveAdShow(AdInfo adInfo, int time) {
        this.mLelinkPlayer.onAdShow(adInfo, time);
    }

    public void onInteractiveAdClosed(AdInfo adInfo, int code, int msg) {
        this.mLelinkPlayer.onAdClosed(adInfo, code, msg);
    }

    public void setInteractiveListener(InteractiveAdListener interactiveAdListener) {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.setInteractiveAdListener(interactiveAdListener);
        }

    }

    public void setRelevantInfoListener(IRelevantInfoListener relevantInfoListener) {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.setRelevantInfoListener(relevantInfoListener);
        }

    }

    public void setDebugAVListener(IDebugAVListener debugAVListener) {
        Session.getInstance().setDebugAVListener(debugAVListener);
    }

    public void setExternalScreenListener(IExternalScreenListener externalScreenListener) {
        this.mExternalScreenListener = externalScreenListener;
    }

    /**
     * Options 22, 100 and 10000 go to sendRelevantInfo, while 65539 and 1048657 go to the service
     * manager. 65540 only stores listeners that the auth relay reads; a value implementing both
     * listener types fills both fields. Options not listed fall to the player, and most branches
     * assume initSdk has run.
     */
    public void setOption(int option, Object... value) {
        switch(option) {
        case 22:
        case 100:
        case 10000:
            this.mLelinkPlayer.sendRelevantInfo(option, value);
            break;
        case 65539:
            // value[1] must be present, because it is passed on with the relay.
            if (value[0] instanceof OnLineCheckListener) {
                this.mOnLineCheckListener = (OnLineCheckListener)value[0];
                this.mLelinkServiceManager.setOption(option, this.apiCallbackListener, value[1]);
            }
            break;
        case 65540:
            if (value[0] instanceof PcAuthListener) {
                this.mPcAuthListener = (PcAuthListener)value[0];
            }

            if (value[0] instanceof AuthListener) {
                this.mAuthListener = (AuthListener)value[0];
            }
            break;
        case 1048626:
            this.mLelinkPlayer.setOption(option, value);
            break;
        case 1048649:
            // Boolean.valueOf(String) is true only for "true" in any case; for example, "1"
            // disables the logger.
            if (Boolean.valueOf(value[0].toString())) {
                Logger.enable();
                this.uploadLogQuery();
            } else {
                Logger.disable();
            }
            break;
        case 1048656:
            Logger.flush();
            break;
        case 1048657:
            this.mLelinkServiceManager.setOption(option, value);
            break;
        default:
            this.mLelinkPlayer.setOption(option, value);
        }

    }

    /**
     * Asks the log service whether an upload is wanted and uploads only when the reply has code
     * 200 and a non-zero report_err. For example, {"code":200,"report_err":1,"eid":7} uploads with
     * parameter "7". A missing key reads as 0 through optInt, so no upload happens.
     */
    private void uploadLogQuery() {
        Logger.w(TAG, "uploadLogQuery");
        Logger.queryUploadLog(this.mContext, new IUploadLogQueryListener() {
            public void onQueryResult(String msg) {
                try {
                    Logger.w(TAG, "log query result = " + msg);
                    JSONObject jsonObject = new JSONObject(msg);
                    int code = jsonObject.optInt("code");
                    String message = jsonObject.optString("msg");
                    int reportErr = jsonObject.optInt("report_err");
                    int eid = jsonObject.optInt("eid");
                    if (code == 200 && reportErr != 0) {
                        String param = "" + eid;
                        Logger.uploadLog(LelinkSdkManager.this.mContext, CloudAPI.sLogReportUrl, param, null, "", "", null);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

            }

            public void onError() {
                Logger.w(TAG, "uploadLogQuery error");
            }
        });
    }

    /**
     * Returns false when no player exists or the info is null, after remapping it to the cached
     * instance.
     */
    public boolean disConnect(LelinkServiceInfo info) {
        info = this.findSameServiceInfo(info);
        return this.mLelinkPlayer != null && info != null ? this.mLelinkPlayer.disConnect(info) : false;
    }

    /**
     * A null info or missing player makes this a no-op.
     */
    public void connect(LelinkServiceInfo info) {
        Logger.d(TAG, "sdk manager  connect ");
        info = this.findSameServiceInfo(info);
        if (this.mLelinkPlayer != null && info != null) {
            this.mLelinkPlayer.connect(info);
        }

    }

    public void stopBrowse() {
        Logger.d(TAG, "sdk manager   stopBrowse ");
        if (this.mLelinkServiceManager != null) {
            this.mLelinkServiceManager.stopBrowse();
        }

    }

    public void setBrowseListener(IBrowseListener browseListener) {
        this.mIBrowseListener = browseListener;
    }

    public void setConnectListener(IConnectListener connectListener) {
        this.mConnectListener = connectListener;
    }

    /**
     * Only option 1048626 returns a value (the play state); every other option returns 0.
     */
    public int getOption(int option) {
        switch(option) {
        case 1048626:
            return this.getPlayState();
        default:
            return 0;
        }
    }

    /**
     * Entries whose activity was already collected are skipped. An exception stops the loop before
     * clear, leaving later entries queued.
     */
    public void finishAll() {
        try {
            for (WeakReference<Activity> activityWeakReference : this.mActQueue) {
                Activity activity = activityWeakReference.get();
                if (activity != null) {
                    activity.finish();
                }
            }

            this.mActQueue.clear();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    /**
     * Besides stopping the player, this closes every activity queued through putAct.
     */
    public void stopPlay() {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.stop();
        }

        this.finishAll();
    }

    /**
     * Releases the player and drops the cached browse list.
     */
    public void release() {
        Logger.d(TAG, "release");
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.release();
        }

        this.clearCacheDevice();
    }

    public void pause() {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.pause();
        }

    }

    /**
     * On failure the app listener gets onError(-1, -2) when the status is -101, and onError(-1,
     * -1) otherwise. The call bypasses iLelinkPlayerListener, so mPlayState is left unchanged.
     */
    private boolean checkSdkUsable() {
        if (!AuthSDK.getInstance().checkSdkUsable()) {
            Logger.d("LelinkSdkManager", "auth failed mAuthStatusCode := " + AuthSDK.getInstance().mAuthStatusCode);
            if (this.mPlayerListener != null) {
                if (AuthSDK.getInstance().mAuthStatusCode == -101) {
                    this.mPlayerListener.onError(-1, -2);
                } else {
                    this.mPlayerListener.onError(-1, -1);
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public void resume() {
        if (this.mLelinkPlayer != null) {
            this.mLelinkPlayer.resume();
        }

    }

    /**
     * Uses the service manager without a null check, so initSdk must have run.
     */
    public boolean writeDeviceDataToNfcCard(Intent intent, String text) {
        return this.mLelinkServiceManager.writeDeviceInfoToNfcCard(intent, text);
    }
}
