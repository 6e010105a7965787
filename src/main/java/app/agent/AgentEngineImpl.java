/*
 * Implements the AIAgentEngine calls on top of a BaiduRtcRoom and an oq_2 helper, both created in
 * the constructor and shared with the inner RtcEventListener. A caller sets a callback, registers
 * a TTS service if terminal TTS is enabled, then calls call(), which validates arguments, applies
 * room settings from params and logs into a room. hangup() logs out and destroy() releases the
 * room, after which every room-guarded method returns without acting. Room events arrive on
 * RtcEventListener, which records media states in rtcAgent.mei, turns connection, disband,
 * kick-off and error events into callback notifications, and hands agent messages and data to
 * rtcAgent.
 */
package app.agent;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.baidu.rtc.BaiduRtcRoom;
import com.baidu.rtc.IRtcEventHandler;
import com.baidu.rtc.RTCVideoView;
import com.baidu.rtc.RtcParameterSettings;
import com.baidu.rtc.agent.AIAgentEngine;
import com.baidu.rtc.agent.AIAgentEngineCallback;
import com.baidu.rtc.agent.Constants;
import com.baidu.rtc.agent.oq_2;
import com.baidu.rtc.base.log.Logger;
import com.webrtc.Logging;

import java.nio.ByteBuffer;

import org.json.JSONObject;

import util.DeviceProfile;

/**
 * All fields are public and mutable, and the inner listener reads callback and rtcAgent directly,
 * so replacing them after call() changes how later room events are handled.
 */
public class AgentEngineImpl extends AIAgentEngine {

    public static final String LOG_TAG = "agt_impl";

    public static final String SERVER_URL_US = "wss://203.0.113.10:8820/janus";
    public static final String SERVER_URL_HK = "wss://rtc-hk.example/janus";
    public static final String SERVER_URL_LOCAL = "ws://203.0.113.20:8820/janus";
    public static final String SERVER_URL_BACKUP = "ws://203.0.113.20:8820/janus";

    public AIAgentEngine.AIAgentEngineParams params;
    public Context context;
    public BaiduRtcRoom room;
    public AIAgentEngineCallback callback;
    public oq_2 rtcAgent;
    public RtcEventListener eventHandler;

    /**
     * The listener is created before the room so it can be registered right after initWithAppID,
     * and rtcAgent receives the same room instance, so both objects act on one session.
     */
    public AgentEngineImpl(Context context, AIAgentEngine.AIAgentEngineParams params) {
        this.context = context;
        this.params = params;
        eventHandler = new RtcEventListener();
        room = BaiduRtcRoom.initWithAppID(context, this.params.appId, "");
        room.setBaiduRtcEventHandler(eventHandler);
        rtcAgent = new oq_2(context, this.params, room);
        // DeviceProfile must be initialised here because call() asks
        // DeviceProfile.isLowEndDevice() when choosing preview settings.
        DeviceProfile.init(context);
    }

    @Override
    public void setCallback(AIAgentEngineCallback callback) {
        this.callback = callback;
    }

    /**
     * Requires setCallback first; without a callback this throws rather than returning, because
     * validation failures are reported through the callback.
     */
    @Override
    public void call(String token, long instanceId) {
        if (callback == null) {
            throw new RuntimeException("setCallback = null!");
        }

        // A failed check has already reported the reason through callback.onError, so call() only
        // stops here and never logs in.
        if (!validateCallArgs(token, instanceId)) {
            return;
        }

        if (params.verbose) {
            BaiduRtcRoom.setVerbose(true);
        }

        // Both the numeric and the string form of instanceId are stored on rtcAgent; the login at
        // the end of call() reads them back as room name and user id.
        rtcAgent.cai = token;

        // 设置参数
        rtcAgent.za = instanceId;
        rtcAgent.ni = instanceId + "";
        rtcAgent.ni(params.context);
        // The listener compares incoming uids against these copies, so until this runs agentUid
        // and remoteUid stay at -1 and agent messages are dropped.
        eventHandler.agentUid = rtcAgent.koa_2;
        eventHandler.remoteUid = rtcAgent.oza;
        rtcAgent.zo(context.getFilesDir().getAbsolutePath());

        if (params.dumpAudioInput) {
            rtcAgent.za();
        }

        // Turns on echo cancellation, noise suppression and gain control together; when the flag
        // is off, the room keeps its own defaults.
        if (params.forceSoftEchoCancellation) {
            room.enableAec(true);
            room.enableAns(true);
            room.enableAgc(true);
        }
        RtcParameterSettings setting = RtcParameterSettings.getDefaultSettings();
        // Audio, data and region settings are applied only for the VOICE_CHAT workflow; any other
        // workflow logs in with the default settings and the default signal server.
        if (TextUtils.equals(Constants.WorkFlowType.VOICE_CHAT, params.workflow)) {
            setting.HasVideo = false;
            setting.HasData = true;
            setting.HasRemoteVideo = true;

            // Capture at 16000 Hz with at most 96 kbps, playback allowed up to 48000 Hz, and
            // jitter buffer delay capped at 350.
            setting.AudioFrequency = 16000;
            setting.AudioCodec = params.audioCodec;
            setting.AudioMaxkbps = 96;
            setting.maxplaybackrate = 48000;
            setting.disableBluetooth = params.disableBluetooth;
            setting.MaxNeteqDelay = 350;

            // Regular devices get a 720x1280 preview; low-end devices keep the default preview
            // size and instead drop video to 5 fps.
            if (!DeviceProfile.isLowEndDevice()) {
                setting.PreviewWidth = 720;
                setting.PreviewHeight = 1280;
            } else {
                setting.VideoFps = 5;
            }

            // Only the two named regions switch the signal server; any other regionServer value
            // keeps whatever URL the room already has.
            if (TextUtils.equals(Constants.AgentRegionType.europeAmerica, params.regionServer)) {
                room.setSignalServerURL(SERVER_URL_US);
                Logging.d(LOG_TAG, "setSignalServerURL usa url");
            } else if (TextUtils.equals(Constants.AgentRegionType.hongKong, params.regionServer)) {
                room.setSignalServerURL(SERVER_URL_HK);
                Logging.d(LOG_TAG, "setSignalServerURL hongKong url");
            }
        }

        // 输入音频源
        if (params.inputAudioSource >= 0) {
            setting.AudioSource = params.inputAudioSource;
        }

        // With terminal TTS, remote streams are not subscribed automatically; validateCallArgs has
        // already ensured a TTS service is registered in this case.
        if (params.enableTerminalTTS) {
            setting.AutoSubScribe = false;
        }

        com.baidu.rtc.model.Constants.LoginOptions loginInfo = new com.baidu.rtc.model.Constants.LoginOptions();
        loginInfo.tokenStr = token;

        if (params.enableExternalAudioInput) {
            room.enableExternalAudioRecord(true);
        }
        if (params.enableExternalAudioOutput) {
            room.enableExternalAudioRender(true);
        }

        room.setParamSettings(setting, RtcParameterSettings.RtcParamSettingType.RTC_PARAM_SETTINGS_ALL);

        // set Callback
        rtcAgent.oq(callback);

        // Outside verbose mode, engine statistics and server-side stats reporting are switched off
        // before login.
        if (!params.verbose) {
            room.setEngineStateStatistics(false);
            room.enableStatsToServer(false, "online");
        }

        // Login is the last step so every setting, external audio flag and rtcAgent callback above
        // is in place before the first room event can arrive.
        room.loginRtcRoomWithRoomName(rtcAgent.ni, rtcAgent.za, "Android.agent", loginInfo);
    }

    /**
     * Stops the preview first, while room is still non-null, so the camera is released before
     * logout; the room object is kept, so call() can be used again.
     */
    @Override
    public void hangup() {
        stopCameraPreview();
        if (room != null) {
            room.logoutRtcRoom();
            rtcAgent.cai();
            Logger.d(LOG_TAG, "hangup~");
        }
    }

    /**
     * Releases rtcAgent and the room; room is set to null, which makes every later room-guarded
     * method a no-op, and the listener and callback references are dropped.
     */
    @Override
    public void destroy() {
        if(rtcAgent != null){
            rtcAgent.oq();
        }
        if (room != null) {
            room.destroy();
            room = null;

            Logger.d(LOG_TAG, "destroy~");
        }
        eventHandler = null;
        callback = null;
    }

    /**
     * Calls rtcAgent.ni() and then sends the fixed "[B]:" marker through the room's user-message
     * channel.
     */
    @Override
    public void interrupt() {
        if (room == null) {
            return;
        }
        rtcAgent.ni();
        room.sendMessageToUser("[B]:", 0);
    }

    @Override
    public void sendTextToAIAgent(String text) {
        if (room == null) {
            return;
        }
        rtcAgent.ci(text);
    }

    @Override
    public void sendTextToAIAgentAndInterrupt(String text) {
        if (room == null) {
            return;
        }
        rtcAgent.kaf(text);
    }

    @Override
    public void sendTextToTTS(String text) {
        if (room == null) {
            return;
        }
        rtcAgent.woz(text);
    }

    @Override
    public void sendMessage(String text) {
        if (room == null) {
            return;
        }
        rtcAgent.oza(text);
    }

    @Override
    public void sendCommand(String command) {
        if (room == null) {
            return;
        }
        rtcAgent.koa(command);
    }

    /**
     * The mute flag is stored on rtcAgent.woz as well as applied to the speaker, so rtcAgent can
     * read the current playback mute state.
     */
    @Override
    public void mutePlayback(boolean isMute) {
        if (room == null) {
            return;
        }
        rtcAgent.woz = isMute;
        room.muteSpeaker(isMute);
        Logging.d(LOG_TAG, "mutePlayback, isMute:" + isMute);
    }

    @Override
    public void muteMic(boolean isMute) {
        if (room == null) {
            return;
        }
        room.muteMicphone(isMute);
    }

    @Override
    public void switchToSpeaker(boolean enable) {
        if (room == null) {
            return;
        }
        room.setEnableSpeakerphone(enable);
    }

    /**
     * Builds a JSON object with session_id and result "ok", adds message only when it is
     * non-empty, and sends it prefixed with "[F]:"; a JSON failure is printed and nothing is sent.
     */
    @Override
    public void sendFunctionCallResult(String sessionId, String message) {
        if (room == null) {
            return;
        }
        try {
            JSONObject res = new JSONObject();
            res.put("session_id", sessionId);
            res.put("result", "ok");
            if (!TextUtils.isEmpty(message)) {
                res.put("message", message);
            }
            String msg = res.toString();
            Logging.d(LOG_TAG, "sendFunctionCallResult, res:" + msg);
            room.sendMessageToUser("[F]:" + msg, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before call() when enableTerminalTTS is set, otherwise validateCallArgs rejects the
     * call with ERR_INIT.
     */
    @Override
    public void registerExternalTTS(Constants.TTSService ttsService) {
        if (rtcAgent != null) {
            rtcAgent.kaf = ttsService;
        }
    }

    /**
     * Returns false when rtcAgent is absent; otherwise the result of rtcAgent.oq with no third
     * argument.
     */
    @Override
    public boolean uploadFile(String filePath, int fileType) {
        if (rtcAgent != null) {
            return rtcAgent.oq(filePath, fileType, null);
        }
        return false;
    }

    @Override
    public void setCloudRenderDisplay(ViewGroup viewContainer, ViewGroup.LayoutParams params, RTCVideoView.ScalingType type) {
        if (rtcAgent != null) {
            rtcAgent.cao.setupView(viewContainer, params, type);
        }
    }

    @Override
    public void setDigitalDisplay(ViewGroup viewContainer, ViewGroup.LayoutParams params, RTCVideoView.ScalingType type) {
        if (rtcAgent != null) {
            rtcAgent.nz.setupView(viewContainer, params, type);
        }
    }

    @Override
    public void updateEnhanceQuery(String workflow, String requestId, String context) {
        if (rtcAgent != null) {
            rtcAgent.oq(workflow, requestId, context);
        }
    }

    /**
     * Frames are dropped silently until onMediaStateChanged has recorded an uplink state of 3, and
     * again after warning 700 resets it to -1.
     */
    @Override
    public void pushAudioFrame(byte[] audioFrame, long timestamp, int sampleRate, int channels) {
        if (room == null) {
            return;
        }
        // only push while the uplink media state is 3
        if (rtcAgent.mei.oq != 3) {
            return;
        }

        // The byte-array frame goes to rtcAgent before the room; the ByteBuffer overload below
        // skips this step and only pushes to the room.
        rtcAgent.oq(audioFrame);

        room.pushExternalAudioFrame(audioFrame, timestamp, sampleRate, channels);
    }

    @Override
    public void pushAudioFrame(ByteBuffer audioFrame, long timestamp, int sampleRate, int channels) {
        if (room == null) {
            return;
        }
        if (rtcAgent.mei.oq != 3) {
            return;
        }
        room.pushExternalAudioFrame(audioFrame, timestamp, sampleRate, channels);
    }

    /**
     * Always opens camera 0; rtcAgent.zo is set true here and false in stopCameraPreview, and
     * switchCamera acts only while it is true.
     */
    @Override
    public void startCameraPreview() {
        if (room == null) {
            return;
        }
        room.setCameraID(0);
        room.startPreview();

        rtcAgent.zo = true;
        rtcAgent.oza();
        Logging.d(LOG_TAG, "startCameraPreview");
    }

    @Override
    public void stopCameraPreview() {
        if (room == null) {
            return;
        }
        room.stopPreview();

        rtcAgent.kaf();
        rtcAgent.zo = false;
        Logging.d(LOG_TAG, "stopCameraPreview");
    }

    /**
     * A null view is ignored; otherwise the view is kept on rtcAgent.noo and given to the room as
     * the local display.
     */
    @Override
    public void setLocalVideoView(RTCVideoView view) {
        if (room == null || view == null) {
            return;
        }
        rtcAgent.noo = view;
        room.setLocalDisplay(view);
    }

    @Override
    public void switchCamera() {
        if (room == null || !rtcAgent.zo) {
            return;
        }
        room.switchCamera();
        Logging.d(LOG_TAG, "switchCamera");
    }

    /**
     * Checks run in order and stop at the first failure; for example a valid token with instanceId
     * 0 reports ERR_CALL_PARAMS "instanceId is invalid" and returns false.
     */
    public final boolean validateCallArgs(String token, long instanceId) {
        if (params == null) {
            callback.onError(Constants.ERR_CALL_PARAMS, "config is null", null);
            return false;
        }
        if (TextUtils.isEmpty(token)) {
            callback.onError(Constants.ERR_CALL_PARAMS, "token is null", null);
            return false;
        }
        if (instanceId <= 0) {
            callback.onError(Constants.ERR_CALL_PARAMS, "instanceId is invalid", null);
            return false;
        }

        if (room == null) {
            callback.onError(Constants.ERR_INIT, "error init BaiduRtcRoom", null);
            return false;
        }

        // rtcAgent.kaf is only set through registerExternalTTS, so this fails whenever terminal
        // TTS is enabled but no service was registered.
        if (params.enableTerminalTTS && rtcAgent.kaf == null) {
            callback.onError(Constants.ERR_INIT, "error enableTerminalTTS = true, but TTSService not register", null);
            return false;
        }

        return true;
    }

    /**
     * Receives room events and translates them into callback notifications and rtcAgent calls;
     * uids are filled in by call().
     */
    public class RtcEventListener extends IRtcEventHandler {
        public long agentUid = -1;
        public long remoteUid = -1;

        @Override
        public void onError(int err, String message, Bundle info) {
            super.onError(err, message, info);
            Logger.d(LOG_TAG, "onError code:" + err + ", msg:" + message);
            if (callback != null) {
                callback.onCallStateChange(Constants.CallState.ON_CALL_END);
            }
            if (callback != null) {
                callback.onError(err, message, info);
            }
        }

        /**
         * Warning 700 is treated as the end of the call: both media states are reset to -1, which
         * also stops pushAudioFrame from sending.
         */
        @Override
        public void onWarning(int code, String message, Bundle info) {
            super.onWarning(code, message, info);
            if (code == 700) {
                if (callback != null) {
                    callback.onCallStateChange(Constants.CallState.ON_CALL_END);
                }
                rtcAgent.mei.oq = -1;
                rtcAgent.mei.za = -1;
            }
            Logger.d(LOG_TAG, "onWarning code:" + code + ", msg:" + message);
        }

        /**
         * Each change is stored in the uplink or downlink slot of rtcAgent.mei before the check
         * below, so the check sees both latest states.
         */
        @Override
        public void onMediaStateChanged(boolean isUplink, int state) {
            super.onMediaStateChanged(isUplink, state);
            Logger.d(LOG_TAG, "onMediaStateChanged uplink:" + isUplink + ", state:" + state);

            if (isUplink) {
                rtcAgent.mei.oq = state;
            } else {
                rtcAgent.mei.za = state;
            }

            Logger.d(LOG_TAG, "onMediaStateChanged uplink:" + isUplink + ", state:" + state + ", " + rtcAgent.mei.toString());

            // Evaluated after every state change, so ON_CALL_BEGIN and rtcAgent.ci() run each time
            // rtcAgent.mei.oq() returns true.
            if (rtcAgent.mei.oq()) {
                if (callback != null) {
                    callback.onCallStateChange(Constants.CallState.ON_CALL_BEGIN);
                }
                rtcAgent.ci();
            }
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            super.onConnectionStateChanged(state, reason);
            Logger.d(LOG_TAG, "onConnectionStateChanged state:" + state + ",reason:" + reason);
            if (callback != null) {
                callback.onConnectionStateChange(state);
            }
        }

        @Override
        public void onRoomDisbanded(long roomId) {
            super.onRoomDisbanded(roomId);
            Logger.d(LOG_TAG, "onRoomDisbanded roomId:" + roomId);
            if (callback != null) {
                callback.onConnectionStateChange(Constants.ConnectionState.CONNECTION_STATE_DISCONNECTED);
                callback.onCallStateChange(Constants.CallState.ON_CALL_END);
                Bundle info = oq_2.oq(Constants.ErrorType.ROOM_DISBAND, "onRoomDisbanded");
                info.putLong("room_id", roomId);
                callback.onError(500, "room onRoomDisbanded", info);
            }
        }

        /**
         * Only a kick-off of the uid stored in rtcAgent.za reports disconnect, call end and a
         * USER_KICK_OFF error with code 500; other uids are only logged.
         */
        @Override
        public void onUserKickOff(long uid) {
            super.onUserKickOff(uid);
            Logger.d(LOG_TAG, "onUserKickOff kick off: " + uid);
            if (uid == rtcAgent.za) {
                callback.onConnectionStateChange(Constants.ConnectionState.CONNECTION_STATE_DISCONNECTED);
                callback.onCallStateChange(Constants.CallState.ON_CALL_END);
                Bundle info = oq_2.oq(Constants.ErrorType.USER_KICK_OFF, "onUserKickOff");
                callback.onError(500, "onUserKickOff", info);
            }
        }

        /**
         * Messages from any uid other than agentUid are logged and discarded; before call() sets
         * agentUid it is -1, so nothing is forwarded.
         */
        public void onUserMessage(long uid, String message) {
            if (uid != agentUid) {
                Logger.d(LOG_TAG, "onUserMessage: " + uid + "," + agentUid + ",message:" + message);
                return;
            }

            if (callback == null) {
                return;
            }

            rtcAgent.za(uid, message);

        }

        public void onRemoteUserJoinRoom(long uid, String name) {
            Logger.d(LOG_TAG, "onRemoteUserJoinRoom: " + uid + ",name:" + name);

            // Once agentUid is known, a joining uid that is neither the agent, rtcAgent.oza nor
            // rtcAgent.ci is reported as USER_TOO_MANY with code 500; for example agentUid 42 and
            // a join by 7 that matches neither field.
            if (agentUid != uid && agentUid > 0) {
                if (uid != rtcAgent.oza && uid != rtcAgent.ci) {
                    Bundle info = oq_2.oq(Constants.ErrorType.USER_TOO_MANY, "too many user");
                    callback.onError(500, "too many user", info);
                }
            }

            if (uid == rtcAgent.oza || uid == rtcAgent.ci) {
                rtcAgent.oq(uid, name);
            }

            // The join of the agent itself triggers rtcAgent.koa().
            if (agentUid == uid) {
                rtcAgent.koa();
            }
        }

        public void onRemoteUserLeaveRoom(long uid, String name) {
            Logger.d(LOG_TAG, "onRemoteUserLeaveRoom: " + uid + ",name:" + name);
        }

        /**
         * Raw room data is handed to rtcAgent.oq unchanged, with no uid or null check.
         */
        public void onRoomDataMessage(ByteBuffer message) {
            rtcAgent.oq(message);
        }
    }
}
