/*
 * Runs one agent call from start to end under Robolectric, which supplies the Application and
 * android.util.Log. The engine is set up and given a callback that prints every event, and then
 * the call is placed. After that, the remote side's events are fed straight into the engine's RTC
 * listener, and the call is hung up. Nothing is asserted: the printed callbacks and the room's
 * debug logs are the only output to read.
 */
package example;

import android.os.Bundle;

import app.agent.AgentEngineImpl;

import com.baidu.rtc.agent.AIAgentEngine;
import com.baidu.rtc.agent.AIAgentEngineCallback;
import com.baidu.rtc.agent.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call with the agent as an app holds it; the room's side, in place of the RTC server, is played through
 * AgentEngineImpl.eventHandler. Each callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    @Test
    public void run() {
        AIAgentEngine.AIAgentEngineParams params = new AIAgentEngine.AIAgentEngineParams();
        params.appId = "example-app";
        AgentEngineImpl engine = AIAgentEngine.init(RuntimeEnvironment.getApplication(), params);
        // The callback is registered before call so that it receives events raised during the call
        // itself, such as the connection states the stub room reports while logging in.
        engine.setCallback(new AIAgentEngineCallback() {
            @Override
            public void onError(int code, String message, Bundle extras) {
                System.out.println("onError " + code + " " + message);
            }

            @Override
            public void onCallStateChange(int onCall) {
                System.out.println("onCallStateChange " + onCall);
            }

            @Override
            public void onConnectionStateChange(int state) {
                System.out.println("onConnectionStateChange " + state);
            }

            @Override
            public void onUserAsrSubtitle(String text, boolean isFinish, Constants.ASRExtInfo info) {
                System.out.println("onUserAsrSubtitle " + text + " finish:" + isFinish);
            }

            @Override
            public void onAIAgentSubtitle(String text, boolean isFinish) {
                System.out.println("onAIAgentSubtitle " + text + " finish:" + isFinish);
            }

            @Override
            public void onUserAudioStateChange(int userAudioState) {
                System.out.println("onUserAudioStateChange " + userAudioState);
            }
        });

        long instanceId = 1000;
        engine.call("example-token", instanceId);
        // Events are pushed into this listener directly, in the order a room would deliver them,
        // so the engine reacts as if the RTC server had sent them.
        AgentEngineImpl.RtcEventListener room = engine.eventHandler;
        // The agent takes uid 1001, one above the instance id of 1000, and every later
        // onUserMessage comes from that uid.
        long agent = instanceId + 1;
        room.onRemoteUserJoinRoom(agent, "agent");
        // The uplink media state is reported first, then the downlink, both with state 3.
        room.onMediaStateChanged(true, 3);
        room.onMediaStateChanged(false, 3);

        engine.sendTextToAIAgent("what is the weather");
        room.onUserMessage(agent, "[Q]:what is the weather");
        room.onUserMessage(agent, "[Q]:[M]:is it");
        room.onUserMessage(agent, "[Q]:is it sunny|||[finish]:true");
        room.onUserMessage(agent, "[A]:Sunny all day.");

        // hangup comes before destroy. In the stub room, logoutRtcRoom reports state 1 only while
        // a handler is still set, and the room's destroy clears it.
        engine.hangup();
        engine.destroy();
    }
}
