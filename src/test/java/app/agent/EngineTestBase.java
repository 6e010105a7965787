/*
 * Shared setup for the engine tests. It builds params and an AgentEngineImpl the way an app would,
 * records each callback as a short line in heard, and reads what the room was asked from the
 * room's log tag through ShadowLog. Room events are played by calling engine.eventHandler
 * directly, so one test drives both sides of the call.
 */
package app.agent;

import android.os.Bundle;

import com.baidu.rtc.BaiduRtcRoom;
import com.baidu.rtc.agent.AIAgentEngine;
import com.baidu.rtc.agent.AIAgentEngineCallback;
import com.baidu.rtc.agent.Constants;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An engine as an app builds it, a callback that records what it hears, and the room's side: its events
 * played through AgentEngineImpl.eventHandler, what it was asked read back from the stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    /**
     * The local uid and the three uids the session derives from it: +1 agent, +2 cloud render, +3
     * digital.
     */
    static final long INSTANCE = 1000;
    static final long AGENT = 1001;
    static final long CLOUD_RENDER = 1002;
    static final long DIGITAL = 1003;
    /**
     * Log prefix of a message sent to uid 0, the agent.
     */
    static final String SENT = "sendMessageToUser 0 ";

    final List<String> heard = new ArrayList<>();
    final AIAgentEngine.AIAgentEngineParams params = new AIAgentEngine.AIAgentEngineParams();
    AgentEngineImpl engine;
    Bundle lastExtras;
    Constants.ASRExtInfo lastAsrInfo;

    /**
     * Each callback appends one line such as "asr hello final"; onError and onAgentIntent also
     * keep their extras, and the ASR callback keeps its ext info.
     */
    final AIAgentEngineCallback callback = new AIAgentEngineCallback() {
        public void onError(int code, String message, Bundle extras) {
            heard.add("error " + code);
            lastExtras = extras;
        }

        public void onCallStateChange(int onCall) {
            heard.add("call " + onCall);
        }

        public void onConnectionStateChange(int state) {
            heard.add("connection " + state);
        }

        public void onUserAsrSubtitle(String text, boolean isFinish, Constants.ASRExtInfo info) {
            heard.add("asr " + text + (isFinish ? " final" : ""));
            lastAsrInfo = info;
        }

        public void onAIAgentSubtitle(String text, boolean isFinish) {
            heard.add("subtitle " + text + (isFinish ? " final" : ""));
        }

        public void onAIAgentAudioStateChange(int agentAudioState) {
            heard.add("agent audio " + agentAudioState);
        }

        public void onUserAudioStateChange(int userAudioState) {
            heard.add("user audio " + userAudioState);
        }

        public void onFunctionCall(String sessionId, String name, String data) {
            heard.add("function " + sessionId);
        }

        public void onUploadFileStatus(int status, String fileUrl) {
            heard.add("upload " + status + " " + fileUrl);
        }

        public void onLicenseStatus(int status) {
            heard.add("license " + status);
        }

        public void onMessage(String data) {
            heard.add("message " + data);
        }

        public void onAgentIntent(String type, Bundle extras) {
            heard.add("intent " + type);
            lastExtras = extras;
        }
    };

    /**
     * Sets appId so that init succeeds and attaches the recording callback, which call() requires.
     */
    AgentEngineImpl init() {
        params.appId = "app";
        engine = AIAgentEngine.init(RuntimeEnvironment.getApplication(), params);
        engine.setCallback(callback);
        return engine;
    }

    /** init, call, the agent joins and both media states come up; what was heard so far is cleared. */
    void startCall() {
        init();
        engine.call("token", INSTANCE);
        engine.eventHandler.onRemoteUserJoinRoom(AGENT, "agent");
        engine.eventHandler.onMediaStateChanged(true, 3);
        engine.eventHandler.onMediaStateChanged(false, 3);
        // Clearing after the agent joins and both media states reach 3 leaves only what the test
        // itself causes.
        heard.clear();
        ShadowLog.clear();
    }

    void agentSays(String... messages) {
        for (String message : messages) {
            engine.eventHandler.onUserMessage(AGENT, message);
        }
    }

    /**
     * Every log line under the room's tag, in order; startCall clears them.
     */
    static List<String> roomCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BaiduRtcRoom.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** The messages sent to the agent (uid 0). */
    static List<String> sentToAgent() {
        List<String> sent = new ArrayList<>();
        for (String call : roomCalls()) {
            // Only sends to uid 0 are kept, with the prefix removed.
            if (call.startsWith(SENT)) {
                sent.add(call.substring(SENT.length()));
            }
        }
        return sent;
    }
}
