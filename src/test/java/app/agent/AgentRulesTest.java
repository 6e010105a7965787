/*
 * Covers the branches behind the engine's jobs: argument checks in call, the ASR state machine and
 * its metadata, echo dropping, event markers, dropped messages, multi-pointer touch, the uplink
 * gate on pushed audio, error types for unexpected ends, licence failures and bad uploads. It uses
 * the same heard and roomCalls records as the job tests.
 */
package app.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.rtc.RTCVideoView;
import com.baidu.rtc.agent.AIAgentEngine;
import com.baidu.rtc.agent.Constants;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The rules, branches and error paths that the jobs rest on. */
public class AgentRulesTest extends EngineTestBase {

    @Test
    public void callChecksItsArgumentsBeforeLoggingIn() {
        AgentEngineImpl bare = AIAgentEngine.init(RuntimeEnvironment.getApplication(), params("app"));
        // Calling without a callback throws. An empty token or uid 0 gives error 401, and terminal
        // TTS without a registered service gives 400; none of these logs in.
        try {
            bare.call("token", INSTANCE);
            fail("call without a callback");
        } catch (RuntimeException expected) {
        }
        init().call("", INSTANCE);
        engine.call("token", 0);
        params.enableTerminalTTS = true;
        engine.call("token", INSTANCE);
        assertEquals(Arrays.asList("error 401", "error 401", "error 400"), heard);
        assertEquals(-1, engine.room.loginUid);
    }

    static AIAgentEngine.AIAgentEngineParams params(String appId) {
        AIAgentEngine.AIAgentEngineParams params = new AIAgentEngine.AIAgentEngineParams();
        params.appId = appId;
        return params;
    }

    @Test
    public void asrStateMachineTakesContinuesAndFinalsFromAnyState() {
        startCall();
        // [M]: is a partial and [C]: a continuation. A [M]: right after [C]: is dropped while
        // [M]:[C]: is taken, a finish flag is final from any state, and ||| parts without a finish
        // key stay in the text.
        agentSays("[Q]:[M]:a", "[Q]:[C]:b", "[Q]:[M]:dropped", "[Q]:[M]:[C]:c", "[Q]:d|||[finish]:true",
                "[Q]:e", "[Q]:f|||g|||h");
        assertEquals(Arrays.asList("user audio 2", "asr a", "user audio 2", "asr b", "user audio 2", "asr c",
                "user audio 1", "asr d final", "user audio 2", "asr e", "user audio 2", "asr f|||g|||h"), heard);
    }

    @Test
    public void asrFinalWithNoPartialBeforeReportsItsText() {
        startCall();
        // A final with no partial before it still reports its own text.
        agentSays("[Q]:bye|||[finish]:true");
        assertEquals(Collections.singletonList("asr bye final"), asrOnly());
    }

    List<String> asrOnly() {
        // Keeps only the ASR lines, so other callbacks don't disturb the comparison.
        heard.removeIf(line -> !line.startsWith("asr "));
        return heard;
    }

    @Test
    public void asrMetadataIsReadIntoTheExtInfo() {
        startCall();
        // Metadata after ||| is a set of &-separated [key]:value pairs. Score 87.9 becomes
        // similarity 87, a session id above the int range is kept as a long, and TRUE still counts
        // as finish.
        agentSays("[Q]:hi|||[name]:amy&[score]:87.9&[emotion]:happy&[session_id]:4294967297&[finish]:TRUE");
        assertEquals(Collections.singletonList("asr hi final"), asrOnly());
        assertEquals("amy", lastAsrInfo.speakerName);
        assertEquals(87, lastAsrInfo.similarity);
        assertEquals("happy", lastAsrInfo.emotion);
        assertEquals(4294967297L, lastAsrInfo.sessionId);
    }

    @Test
    public void echoOfSentTextIsDroppedOnceWithinThreeSeconds() {
        startCall();
        engine.sendTextToAIAgent("hi");
        // The first echo of sent text is dropped and the second comes through; moving lastSendTime
        // back 3001 ms lets the echo of yo through.
        agentSays("[Q]:hi", "[Q]:hi");
        engine.sendTextToAIAgent("yo");
        engine.rtcAgent.messageHandler.lastSendTime -= 3001;
        agentSays("[Q]:yo");
        assertEquals(Arrays.asList("asr hi", "asr yo"), asrOnly());
    }

    @Test
    public void eventMarkersAndTheImageUploadDroppedInVision() {
        startCall();
        // TTS end gives agent audio 1 and voice-disappear reports nothing. Upload-image becomes an
        // intent only outside preview, and a [DIFY] event becomes ext_message with its prefix as
        // the type.
        agentSays("[E]:[TTS_END_SPEAKING]", "[E]:[VOICE_DISAPPEAR]", "[E]:[UPLOAD_IMAGE]", "[E]:[DIFY]:[A]:{}");
        engine.startCameraPreview();
        agentSays("[E]:[UPLOAD_IMAGE]");
        assertEquals(Arrays.asList("agent audio 1", "intent image_upload", "intent ext_message"), heard);
        assertEquals("[E]:[DIFY]:[A]:", lastExtras.getString("type"));
    }

    @Test
    public void messagesWithoutTheirPayloadOrFromOthersAreDropped() {
        startCall();
        // A function call without session_id, a non-JSON [F]:, an empty [P]: and a message from a
        // uid other than the agent are all dropped.
        agentSays("[F]:{\"name\":\"weather\"}", "[F]:not json", "[P]:");
        engine.eventHandler.onUserMessage(CLOUD_RENDER, "[P]:from another user");
        assertTrue(heard.isEmpty());
    }

    @Test
    public void touchPointersUpAndDownAreSentAsUpAndDown() throws Exception {
        FrameLayout cloud = new FrameLayout(RuntimeEnvironment.getApplication());
        startCall();
        engine.setCloudRenderDisplay(cloud, new ViewGroup.LayoutParams(1, 1), RTCVideoView.ScalingType.SCALE_ASPECT_FIT);
        engine.eventHandler.onRemoteUserJoinRoom(CLOUD_RENDER, "render");
        ShadowLog.clear();
        // Puts pointer index 1 into the action's index bits.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(cloud, MotionEvent.ACTION_POINTER_DOWN | second);
        touch(cloud, MotionEvent.ACTION_MOVE);
        touch(cloud, MotionEvent.ACTION_POINTER_UP | second);
        List<String> calls = roomCalls();
        // Pointer down and up for the second pointer are sent as plain DOWN and UP with index and
        // id 1, and the move sends one message per pointer, four calls in all.
        assertEquals(4, calls.size());
        int[][] eventIndexId = {{MotionEvent.ACTION_DOWN, 1, 1}, {MotionEvent.ACTION_MOVE, 0, 0},
                {MotionEvent.ACTION_MOVE, 0, 1}, {MotionEvent.ACTION_UP, 1, 1}};
        for (int i = 0; i < calls.size(); i++) {
            JSONObject touch = new JSONObject(calls.get(i).substring(("sendMessageToUser " + CLOUD_RENDER + " ").length()));
            assertEquals(eventIndexId[i][0], touch.getInt("event"));
            assertEquals(eventIndexId[i][1], touch.getInt("pointIndex"));
            assertEquals(eventIndexId[i][2], touch.getInt("pointId"));
        }
    }

    /**
     * Dispatches a two-pointer event with ids 0 and 1 at (0,0) and (10,20) to the container's
     * first child.
     */
    static void touch(FrameLayout container, int action) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * i;
            coords[i].y = 20 * i;
        }
        long now = SystemClock.uptimeMillis();
        container.getChildAt(0).dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pushAudioFrameIsDroppedWhileTheUplinkIsDown() {
        init().call("token", INSTANCE);
        // Frames are dropped with only one direction up, and again after a media-lost warning even
        // though both directions came up.
        engine.eventHandler.onMediaStateChanged(false, 3);
        engine.pushAudioFrame(new byte[4], 0, 16000, 1);
        engine.eventHandler.onMediaStateChanged(true, 3);
        engine.eventHandler.onWarning(700, "media lost", null);
        engine.pushAudioFrame(ByteBuffer.allocate(4), 0, 16000, 1);
        for (String call : roomCalls()) {
            assertFalse(call, call.startsWith("pushExternalAudioFrame"));
        }
    }

    @Test
    public void unexpectedEndsCarryTheirErrorType() {
        startCall();
        // Disband reports ROOM_DISBAND with the room id. The disband, the agent's kick-off and a
        // render join together give only connection 1, call 2 and error 500. A kick-off of the
        // local uid is USER_KICK_OFF, and an unknown uid joining is USER_TOO_MANY.
        engine.eventHandler.onRoomDisbanded(7);
        assertEquals(Constants.ErrorType.ROOM_DISBAND, lastExtras.getInt("type"));
        assertEquals(7, lastExtras.getLong("room_id"));
        engine.eventHandler.onUserKickOff(AGENT);
        engine.eventHandler.onRemoteUserJoinRoom(CLOUD_RENDER, "render");
        assertEquals(Arrays.asList("connection 1", "call 2", "error 500"), heard);
        engine.eventHandler.onUserKickOff(INSTANCE);
        assertEquals(Constants.ErrorType.USER_KICK_OFF, lastExtras.getInt("type"));
        engine.eventHandler.onRemoteUserJoinRoom(2000, "third");
        assertEquals(Constants.ErrorType.USER_TOO_MANY, lastExtras.getInt("type"));
    }

    @Test
    public void licenceWithoutAKeyOrWithAnUnreadableResultIsAnError() {
        startCall();
        // With no key, [MUST] sends nothing and reports 402; an unreadable result reports licence
        // -1 and then 402 again.
        agentSays("[E]:[LIC]:[MUST]:", "[E]:[LIC]:[RES]:refused");
        assertTrue(sentToAgent().isEmpty());
        assertEquals(Arrays.asList("error 402", "license -1", "error 402"), heard);
    }

    @Test
    public void uploadOfAMissingFileFailsAndOtherRoomDataIsDropped() {
        startCall();
        // A missing file fails before any room call, and room data that is not JSON is dropped
        // without a callback.
        assertFalse(engine.uploadFile("/no/such/file", 1));
        engine.eventHandler.onRoomDataMessage(ByteBuffer.wrap("hello".getBytes(StandardCharsets.UTF_8)));
        assertTrue(roomCalls().isEmpty());
        assertTrue(heard.isEmpty());
    }
}
