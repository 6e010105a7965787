/*
 * Exercises each public job of the engine through AgentEngineImpl under Robolectric: calls, room
 * events, agent messages, outgoing wire text, terminal TTS, remote and local video, audio controls
 * and dumps, file upload, licences and hangup. Each test drives events into engine.eventHandler
 * and then checks two records kept by EngineTestBase: the lines the callback heard and the calls
 * the room logged.
 */
package app.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.rtc.RTCVideoView;
import com.baidu.rtc.agent.AIAgentEngine;
import com.baidu.rtc.agent.Constants;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** One test for each job of the engine, as an app uses it. */
public class AgentEngineJobsTest extends EngineTestBase {
    /**
     * Records terminal TTS starts and stops in order, for the terminal TTS test.
     */
    final List<String> tts = new ArrayList<>();

    final Constants.TTSService ttsService = new Constants.TTSService() {
        public void onStart(String data) {
            tts.add("start " + data);
        }

        public void onStop() {
            tts.add("stop");
        }
    };

    @Test
    public void initGivesAnEngineOnlyForGoodParams() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(AIAgentEngine.init(context, params));
        assertNull(AIAgentEngine.init(null, params));
        assertNull(AIAgentEngine.init(context, null));
        params.appId = "app";
        assertNotNull(AIAgentEngine.init(context, params));
    }

    @Test
    public void callSetsTheRoomUpAndLogsIn() {
        Context context = RuntimeEnvironment.getApplication();
        // Marks the device as low-RAM so DeviceProfile reports it.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        params.regionServer = Constants.AgentRegionType.europeAmerica;
        params.inputAudioSource = 6;
        params.enableExternalAudioInput = true;
        params.forceSoftEchoCancellation = true;
        init().call("token", INSTANCE);

        // The room is set up for audio and data without video, at 16000 and 5 fps, with the chosen
        // audio source and the region's wss server URL.
        assertFalse(engine.room.settings.HasVideo);
        assertTrue(engine.room.settings.HasData);
        assertEquals(16000, engine.room.settings.AudioFrequency);
        assertEquals(5, engine.room.settings.VideoFps);
        assertEquals(6, engine.room.settings.AudioSource);
        assertEquals(AgentEngineImpl.SERVER_URL_US, engine.room.signalServerUrl);
        assertTrue(engine.room.signalServerUrl.startsWith("wss://"));
        assertTrue(roomCalls().containsAll(Arrays.asList("enableAec true", "enableExternalAudioRecord true")));
        // The room name is the instance uid as text, login uses the same uid, and two connection
        // states are heard during login.
        assertEquals("1000", engine.room.roomName);
        assertEquals(INSTANCE, engine.room.loginUid);
        assertEquals(Arrays.asList("connection 2", "connection 3"), heard);
    }

    @Test
    public void roomEventsReachTheCallback() {
        init().call("token", INSTANCE);
        // Call state 1 is heard only after both media directions reach 3. The warning and the
        // error together give call state 2 twice and then error 501, after which mei.oq() is
        // false.
        engine.eventHandler.onMediaStateChanged(true, 3);
        assertFalse(heard.contains("call 1"));
        engine.eventHandler.onMediaStateChanged(false, 3);
        assertTrue(heard.contains("call 1"));
        heard.clear();
        engine.eventHandler.onWarning(700, "media lost", null);
        engine.eventHandler.onError(501, "io", null);
        assertEquals(Arrays.asList("call 2", "call 2", "error 501"), heard);
        assertFalse(engine.rtcAgent.mei.oq());
    }

    @Test
    public void agentMessagesReachTheCallback() {
        startCall();
        // Each prefix maps to a callback: a [M]: partial marks the user as speaking (user audio 2)
        // and a finish flag makes the text final (user audio 1). [A]: gives a subtitle, events
        // give agent audio and intents, [F]: JSON gives a function call and [P]: a message, while
        // [N]: is not reported.
        agentSays("[Q]:[M]:hel", "[Q]:hello|||[finish]:true", "[A]:[M]:hi", "[A]:hi there",
                "[E]:[TTS_BEGIN_SPEAKING]", "[E]:[PLAY_AUDIO]:http://audio", "[F]:{\"session_id\":\"s1\"}",
                "[P]:private", "[N]:not handled");
        assertEquals(Arrays.asList("user audio 2", "asr hel", "user audio 1", "asr hello final",
                "subtitle hi", "subtitle hi there final", "agent audio 2", "intent audio_play",
                "function s1", "message private"), heard);
        assertEquals("http://audio", lastExtras.getString("url"));
    }

    @Test
    public void textGoesToTheAgentInTheWireFormat() throws Exception {
        startCall();
        // Expected wire text: [T]: for text, [B]: then [T]: for an interrupting send, [TTS]:, [P]:
        // and [E]:[CMD]:, then JSON for the function result and the enhance query; interrupt alone
        // sends [B]:.
        engine.sendTextToAIAgent("a");
        engine.sendTextToAIAgentAndInterrupt("b");
        engine.sendTextToTTS("c");
        engine.sendMessage("d");
        engine.sendCommand("e");
        engine.sendFunctionCallResult("s1", "done");
        engine.updateEnhanceQuery("flow", "r1", "ctx");
        engine.interrupt();
        List<String> sent = sentToAgent();
        assertEquals(Arrays.asList("[T]:a", "[B]:", "[T]:b", "[TTS]:c", "[P]:d", "[E]:[CMD]:e"), sent.subList(0, 6));
        // A function result carries session_id and message as JSON after the [F]: prefix.
        JSONObject result = new JSONObject(sent.get(6).substring("[F]:".length()));
        assertEquals("s1", result.getString("session_id"));
        assertEquals("done", result.getString("message"));
        JSONObject query = new JSONObject(sent.get(7).substring("[SET]:[ENHANCE_QUERY]:".length()));
        assertEquals("r1", query.getString("request_id"));
        assertEquals("[B]:", sent.get(8));
    }

    @Test
    public void terminalTtsSpeaksFinalAnswersUntilStopped() {
        params.enableTerminalTTS = true;
        init().registerExternalTTS(ttsService);
        engine.call("token", INSTANCE);
        // Only the final answer is spoken. Interrupt and voice-coming each add a stop, and muted
        // playback suppresses the next answer.
        agentSays("[A]:[M]:partial", "[A]:answer");
        engine.interrupt();
        agentSays("[E]:[VOICE_COMING]");
        engine.mutePlayback(true);
        agentSays("[A]:muted");
        assertEquals(Arrays.asList("start answer", "stop", "stop"), tts);
    }

    @Test
    public void remoteVideoIsBoundWhenItsUserJoins() throws Exception {
        FrameLayout cloud = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout digital = new FrameLayout(RuntimeEnvironment.getApplication());
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(100, 100);
        startCall();
        engine.setCloudRenderDisplay(cloud, layout, RTCVideoView.ScalingType.SCALE_ASPECT_FIT);
        engine.setDigitalDisplay(digital, layout, RTCVideoView.ScalingType.SCALE_ASPECT_FIT);
        // Each join makes the matching container's first child the room's remote display for that
        // uid, and the joins report nothing to the callback.
        engine.eventHandler.onRemoteUserJoinRoom(CLOUD_RENDER, "render");
        engine.eventHandler.onRemoteUserJoinRoom(DIGITAL, "digital");
        assertEquals(cloud.getChildAt(0), engine.room.remoteDisplays.get(CLOUD_RENDER));
        assertEquals(digital.getChildAt(0), engine.room.remoteDisplays.get(DIGITAL));
        assertTrue(heard.isEmpty());

        long now = SystemClock.uptimeMillis();
        // A touch on the cloud view is sent to the cloud-render uid as JSON with type, x and
        // event; the digital view is fixed, so the last room call is still the cloud touch.
        cloud.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 3, 4, 0));
        digital.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 3, 4, 0));
        List<String> calls = roomCalls();
        String prefix = "sendMessageToUser " + CLOUD_RENDER + " ";
        assertTrue(calls.get(calls.size() - 1).startsWith(prefix));
        JSONObject touch = new JSONObject(calls.get(calls.size() - 1).substring(prefix.length()));
        assertEquals("touch", touch.getString("type"));
        assertEquals(3, touch.getInt("x"));
        assertEquals(MotionEvent.ACTION_DOWN, touch.getInt("event"));
    }

    @Test
    public void cameraPreviewShowsTheLocalViewAndSwitchesOnlyWhilePreviewing() {
        RTCVideoView local = new RTCVideoView(RuntimeEnvironment.getApplication());
        startCall();
        engine.setLocalVideoView(local);
        // Switching before preview and after stopping is ignored, so only one switchCamera is
        // logged; starting preview sets camera 0 first.
        engine.switchCamera();
        engine.startCameraPreview();
        assertEquals(View.VISIBLE, local.getVisibility());
        engine.switchCamera();
        engine.stopCameraPreview();
        engine.switchCamera();
        assertEquals(View.GONE, local.getVisibility());
        assertEquals(Arrays.asList("setLocalDisplay", "setCameraID 0", "startPreview", "switchCamera", "stopPreview"),
                roomCalls());
    }

    @Test
    public void audioControlsReachTheRoomAndPushedFramesAreDumped() throws Exception {
        params.dumpAudioInput = true;
        startCall();
        // Mute, speaker and frame calls reach the room in this order, and both byte[] and
        // ByteBuffer frames log their length 4 followed by the given 16000 and 1.
        engine.mutePlayback(true);
        engine.muteMic(true);
        engine.switchToSpeaker(true);
        byte[] frame = {1, 2, 3, 4};
        engine.pushAudioFrame(frame, 0, 16000, 1);
        engine.pushAudioFrame(ByteBuffer.wrap(frame), 0, 16000, 1);
        engine.hangup();
        assertEquals(Arrays.asList("muteSpeaker true", "muteMicphone true", "setEnableSpeakerphone true",
                "pushExternalAudioFrame 4 16000 1", "pushExternalAudioFrame 4 16000 1"), roomCalls().subList(0, 5));
        // After hangup closes it, the dump holds exactly the four bytes of one frame.
        File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dump_1000.pcm");
        assertArrayEquals(frame, Files.readAllBytes(dump.toPath()));
    }

    @Test
    public void uploadFileSendsHeaderAndBytesAndTheAnswerReachesTheCallback() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        startCall();
        // The sent data is the header line and then the raw bytes: type 1, the file's own name,
        // size 3, then abc.
        assertTrue(engine.uploadFile(photo.getPath(), 1));
        String data = roomCalls().get(0);
        assertTrue(data.startsWith("sendData "));
        String[] parts = data.substring("sendData ".length()).split("\n", 2);
        JSONObject header = new JSONObject(parts[0]);
        assertEquals(1, header.getInt("type"));
        assertEquals("photo.jpg", header.getString("name"));
        assertEquals(3, header.getInt("size"));
        assertEquals("abc", parts[1]);

        // An upload answer with status 0 reaches onUploadFileStatus together with its url.
        engine.eventHandler.onRoomDataMessage(ByteBuffer.wrap(
                "{\"status\":0,\"url\":\"http://file\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Arrays.asList("upload 0 http://file"), heard);
    }

    @Test
    public void licenceKeyIsSentWhenAskedAndARefusalIsAnError() {
        params.licenseKey = "key";
        startCall();
        // A [MUST] event sends the key with the activate prefix; a result of 1 is reported as
        // licence status 1 and then as error 402.
        agentSays("[E]:[LIC]:[MUST]:", "[E]:[LIC]:[RES]:1");
        assertEquals(Arrays.asList("[LIC]:[ACTIVE]:key"), sentToAgent());
        assertEquals(Arrays.asList("license 1", "error 402"), heard);
    }

    @Test
    public void hangupEndsTheCallAndDestroyReleasesTheRoom() {
        FrameLayout cloud = new FrameLayout(RuntimeEnvironment.getApplication());
        startCall();
        engine.setCloudRenderDisplay(cloud, new ViewGroup.LayoutParams(1, 1), RTCVideoView.ScalingType.SCALE_ASPECT_FIT);
        engine.eventHandler.onRemoteUserJoinRoom(CLOUD_RENDER, "render");
        // Hangup reports connection 1 and call 2 and logs out (loginUid -1). After destroy the
        // remote view is removed, the room is destroyed and text is no longer sent.
        engine.hangup();
        assertEquals(Arrays.asList("connection 1", "call 2"), heard);
        assertEquals(-1, engine.room.loginUid);
        engine.destroy();
        engine.sendTextToAIAgent("after destroy");
        assertEquals(0, cloud.getChildCount());
        assertTrue(roomCalls().contains("destroy"));
        assertTrue(sentToAgent().isEmpty());
    }
}
