// Stand-in for the RTC SDK's room, which no registry serves. It holds what a room holds and logs each call
// that it takes under TAG, so that a run can read what the code asked of it; it does no networking or media,
// and the server URL that it is given is recorded, never dialled.
package com.baidu.rtc;

import android.content.Context;
import android.util.Log;

import com.baidu.rtc.model.Constants;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BaiduRtcRoom {
    public static final String TAG = "rtc_room";

    // the numbers of the agent's Constants.ConnectionState
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    public final Context context;
    public final String appId;
    public IRtcEventHandler eventHandler;
    public RtcParameterSettings settings;
    public String signalServerUrl;
    public RTCVideoView localDisplay;
    public final Map<Long, RTCVideoView> remoteDisplays = new HashMap<>();
    public String roomName;
    public long loginUid = -1;

    private BaiduRtcRoom(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public static BaiduRtcRoom initWithAppID(Context context, String appId, String tokenStr) {
        log("initWithAppID " + appId);
        return new BaiduRtcRoom(context, appId);
    }

    public static void setVerbose(boolean verbose) {
        log("setVerbose " + verbose);
    }

    private static void log(String call) {
        Log.d(TAG, call);
    }

    public void setBaiduRtcEventHandler(IRtcEventHandler handler) {
        eventHandler = handler;
    }

    public void setSignalServerURL(String url) {
        signalServerUrl = url;
        log("setSignalServerURL " + url);
    }

    public void setParamSettings(RtcParameterSettings settings, RtcParameterSettings.RtcParamSettingType type) {
        this.settings = settings;
        log("setParamSettings " + type);
    }

    public void enableAec(boolean enable) {
        log("enableAec " + enable);
    }

    public void enableAns(boolean enable) {
        log("enableAns " + enable);
    }

    public void enableAgc(boolean enable) {
        log("enableAgc " + enable);
    }

    public void enableExternalAudioRecord(boolean enable) {
        log("enableExternalAudioRecord " + enable);
    }

    public void enableExternalAudioRender(boolean enable) {
        log("enableExternalAudioRender " + enable);
    }

    public void setEngineStateStatistics(boolean enable) {
        log("setEngineStateStatistics " + enable);
    }

    public void enableStatsToServer(boolean enable, String env) {
        log("enableStatsToServer " + enable + " " + env);
    }

    /**
     * Unlike the SDK, whose login reaches the server over the network and reports connection
     * states later, this stub never fails. It reports connecting and then connected at once, on
     * the caller's thread, before it returns true.
     */
    public boolean loginRtcRoomWithRoomName(String roomName, long uid, String displayName, Constants.LoginOptions options) {
        this.roomName = roomName;
        loginUid = uid;
        log("loginRtcRoomWithRoomName " + roomName + " " + uid + " " + displayName + " " + options.tokenStr);
        if (eventHandler != null) {
            eventHandler.onConnectionStateChanged(STATE_CONNECTING, 0);
            eventHandler.onConnectionStateChanged(STATE_CONNECTED, 0);
        }
        return true;
    }

    public boolean logoutRtcRoom() {
        log("logoutRtcRoom " + roomName);
        roomName = null;
        loginUid = -1;
        if (eventHandler != null) {
            eventHandler.onConnectionStateChanged(STATE_DISCONNECTED, 0);
        }
        return true;
    }

    public void destroy() {
        eventHandler = null;
        log("destroy");
    }

    public void sendMessageToUser(String message, long uid) {
        log("sendMessageToUser " + uid + " " + message);
    }

    public void sendData(ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        log("sendData " + new String(bytes, StandardCharsets.UTF_8));
    }

    public void muteSpeaker(boolean mute) {
        log("muteSpeaker " + mute);
    }

    public void muteMicphone(boolean mute) {
        log("muteMicphone " + mute);
    }

    public void setEnableSpeakerphone(boolean enable) {
        log("setEnableSpeakerphone " + enable);
    }

    public void pushExternalAudioFrame(byte[] frame, long timestamp, int sampleRate, int channels) {
        log("pushExternalAudioFrame " + frame.length + " " + sampleRate + " " + channels);
    }

    public void pushExternalAudioFrame(ByteBuffer frame, long timestamp, int sampleRate, int channels) {
        log("pushExternalAudioFrame " + frame.remaining() + " " + sampleRate + " " + channels);
    }

    public void setCameraID(int id) {
        log("setCameraID " + id);
    }

    public void startPreview() {
        log("startPreview");
    }

    public void stopPreview() {
        log("stopPreview");
    }

    public void switchCamera() {
        log("switchCamera");
    }

    public void setLocalDisplay(RTCVideoView view) {
        localDisplay = view;
        log("setLocalDisplay");
    }

    public void setRemoteDisplay(RTCVideoView view, long uid) {
        remoteDisplays.put(uid, view);
        log("setRemoteDisplay " + uid);
    }
}
